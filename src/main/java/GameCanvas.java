/*
 * Runs a small top-down action game on a 128-pixel full-screen canvas. A loop in run calls
 * handleInput and update about every 160 ms and then repaints, and paint draws whatever screen
 * gameState selects. Key presses are stored as bits in the static keyMask, which each screen's
 * handler reads and clears. During play, the tile map lives in mapData, the hero in heroX, heroY
 * and actionState, enemy and pickup sprites in enemies, and hostile shots in effects; movement,
 * portal checks, skill timers and level-ups all read and write this shared state. Images load in
 * numbered steps spread over frames and are released when a screen is left, and progress goes to a
 * record store on each stage change and on death.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements GameConstants, Runnable {
    /**
     * Top-left corner of the 128x128 view in map pixels. updateCamera and placeHero set it, and
     * every map-space drawing subtracts it.
     */
    static int cameraX;
    static int cameraY;
    int charSpacing;
    String[] npcNames;
    int attackPower;
    int speedMoveStep;
    int moveStep;
    int baseMoveStep;
    /**
     * Hero position in map pixels. The sprite is 16 wide and 32 tall, and only its lower 16x16
     * half is tested against walls and portals.
     */
    int heroX;
    int heroY;
    /**
     * One flag for each of the 56 tiles in the sheet. loadGameStep cuts only the tiles flagged 1
     * into tileImages, so the entry for a tile flagged 0 stays null.
     */
    int[] tileVisible;
    int pickupDuration;
    int mapRows;
    int mapCols;
    public static byte soundOn;
    public static byte vibrateOn;
    int powerBonus;
    public static TextField nameField;
    int[][] burstPoses;
    int regenRate;
    int shopIndex;
    /**
     * Source rectangles in projectileImage, given as x, y, width and height, one for each effect
     * direction 0 to 3. drawEffects picks the rectangle that matches a projectile's direction.
     */
    private static final int[][] effectRects;
    /**
     * Fixed pool of 50 slots. updateEffects and drawEffects walk every slot and skip the nulls,
     * and an effect leaves the pool when its slot is set back to null.
     */
    int[][] effects;
    /**
     * A single age counter shared by every type 1 effect instead of one per entry. It also chooses
     * the fire frame in drawEffects and is zeroed whenever the hero is hit.
     */
    int effectTimer;
    int lives;
    static int unusedStatic;
    int heroDamage;
    int attackKind;
    /**
     * -1 when no knockback is pending. Otherwise it holds the direction taken from the effect that
     * hit the hero, coded as in tryMove: 0 down, 1 left, 2 right, 3 up.
     */
    int knockbackDirection;
    /**
     * Counts ticks of contact with a non-projectile effect. While it is non-zero a fresh hit
     * cannot restart the hurt state, and once it passes 6 it is cleared and the effect is removed.
     */
    int blinkCount;
    /**
     * heroDamage for each level, read at index level - 1, so the table covers levels 1 to 30.
     */
    int[] levelDamageTable;
    int idleTicks;
    public static boolean debugMode;
    int heroMaxHp;
    boolean movingForward;
    boolean musicOn;
    int scrollIndex;
    /**
     * maxHp gained on leaving a level, read at the old level. Going from level 1 to 2 adds
     * levelHpTable[1], which is 25.
     */
    int[] levelHpTable;
    /**
     * bossAlive, bonusAlive and stageUnlocked each hold one flag per map. spawnEnemies skips kind
     * 7 and kind 8 markers when the matching flag is false, and saveGame stores all three arrays.
     */
    boolean[] bossAlive;
    int[] bossHealth;
    boolean[] stageUnlocked;
    boolean hasSave;
    /**
     * The four movement flags gate walking in handleGameKeys. updateGame sets all of them back to
     * true on every play tick.
     */
    static boolean canMoveDown;
    static boolean canMoveLeft;
    static boolean canMoveRight;
    static boolean canMoveUp;
    int textRight;
    int textLeft;
    int textTop;
    public static Command exitCommand;
    int counter;
    int hp;
    /**
     * Index into GameConstants.DIALOGS for the dialog that openDialog starts. It is saved and
     * loaded with the rest of the progress.
     */
    int savedStage;
    int gold;
    /**
     * The stage the hero is on. It selects the map file, the stageEntries and stageExits
     * rectangles and the stage name, and each portal changes it by one.
     */
    int currentStage;
    String currentLine;
    int charIndex;
    /**
     * Cooling ticks per skill slot. updateStats adds one each tick, and the slot turns ready when
     * the count reaches 800, since 800 / 50 = 16.
     */
    long[] skillCooldowns;
    int tileCamX;
    int tileCamY;
    /**
     * Runs 0 to 19. drawDialog lowers the continue mark by 4 pixels during the second half of the
     * cycle.
     */
    int iconFrame;
    /**
     * Number of skill pickups taken. pickUpItem uses it to choose the next skill, and it is saved.
     */
    int skillsGranted;
    int moveCount;
    int[] skillFrames;
    int nextScreen;
    /**
     * Drives the stage change. State 7 counts it up to widen the stripes; state 8 counts it down
     * from 20, enters the new stage at 18 and resumes play once it drops below 0.
     */
    int fadeTimer;
    /**
     * Graphics for bufferImage, the 128x44 dialog box that drawSpeaker and typeNextChar draw into.
     * Both fields are null outside a dialog.
     */
    Graphics bufferGraphics;
    boolean dialogDone;
    int spawnFacing;
    /**
     * Number of pages in the current dialog line, set by nextLine.
     */
    int lineCount;
    /**
     * Characters that fit in one dialog row. The layout from initTextLayout gives 13.
     */
    int charsPerLine;
    Image bufferImage;
    int[] walkDownFrames;
    int selectedSlot;
    /**
     * Tick counter for the flying icon, which runs 10 ticks, and for the heal animation, which
     * runs 15.
     */
    int animTick;
    /**
     * Hero action: 0 idle, 1 sword skill, 2 icon flying to the skill bar, 3 whirl skill, 4 heal, 5
     * short attack, 6 hurt, 7 burst skill, 9 lightning skill. updateAction advances any non-zero
     * state, and walking is only read while the state is 0.
     */
    int actionState;
    /**
     * Per-tick step of the flying icon, set by flyIconToSlot.
     */
    int slideX;
    int slideY;
    /**
     * Screen position of the icon or label drawn beside the hero in states 2 and 4.
     */
    int heroDrawX;
    int heroDrawY;
    /**
     * loadMap raises it once for each non-zero spawn byte, and updateEnemies lowers it when a
     * sprite is defeated.
     */
    int enemyCount;
    /**
     * Sprites defeated since the last resetProgress. More than 50 ends play with the win screen.
     */
    int killCount;
    int spareCounter;
    boolean textDone;
    /**
     * Portal rectangles for each stage in map pixels, as x, y, width and height. Walking onto a
     * stage's entry goes back a stage and onto its exit goes forward. A zero-sized rectangle, such
     * as the entry of stage 0 or the exit of stage 7, can never be entered.
     */
    int[][] stageEntries;
    /**
     * heroFrame given on arrival, indexed by the stage just entered. forwardFrames applies after
     * going forward and backFrames after going back.
     */
    int[] forwardFrames;
    int[][] stageExits;
    int[] backFrames;
    public static Form inputForm;
    /**
     * Frame counter of the current actionState. It is reset to 0 when a state starts or ends.
     */
    int actionFrame;
    boolean waitingFlag;
    /**
     * Blade rectangles in swordImage. drawSwordSkill uses index 1 for down, 0 for up, 2 for left
     * and 3 for right.
     */
    int[][] swordFrames;
    /**
     * In MIDP terms, Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    boolean introShown;
    int[][] burstFrames;
    static boolean spareFlag;
    /**
     * Runs 0 to 19 and picks the blinking row of ready skill icons. updateStats advances it once
     * for each ready skill on every play tick.
     */
    int skillBlink;
    public static boolean eventFlag;
    boolean[] bonusAlive;
    int level;
    boolean spareBoolean;
    int portraitIndex;
    String speakerName;
    int speakerLength;
    int scrollOffset;
    int textLines;
    int[][] auraFrames;
    int[][] poseFrames;
    public static short screenHeight;
    public static byte optionByte;
    /**
     * A shared counter reused by several screens: splash and end-scene timing, logo time, story
     * scrolling and the 0-to-19 arrow bob on the menus.
     */
    public static int menuTick;
    public static short screenWidth;
    int spareInt;
    /**
     * A sheet holding the mark drawn left of a menu item at x 0, the mark drawn right of it at x
     * 14, and the dialog continue mark at x 28.
     */
    static Image arrowImage;
    public static Image extraImage;
    static Image softKeyImage;
    static Image logoImage;
    static Image dialogImage;
    static Image enemyImage;
    static Image projectileImage;
    static Image enemyAttackImage;
    static Image spareEnemyImage;
    static Image spareEffectImage;
    static Image enemyDeadImage;
    static Image fireImage;
    static Image beamImage;
    static Image spareTileImage;
    static Image sparePanelImage;
    static Image spareIconImage;
    static Image spareFrameImage;
    static Image spareBackImage;
    static Image spareTitleImage;
    static Image spareCursorImage;
    static Image optionsImage;
    static Image optionCursorImage;
    static Image menuExtraImage;
    static Image levelLabelImage;
    static Image portraitImageA;
    static Image portraitImageB;
    static Image portraitImageC;
    static Image menuSideImage;
    static Image heroAttackImage;
    static Image heroInjuredImage;
    static Image heroMoveImage;
    static Image spareHeroImage;
    static Image mainMenuImage;
    static Image mainMenuWordImage;
    static Image digitsImage;
    static Image soundTextImage;
    public static Image spareMenuImage;
    /**
     * Sheet of 16-pixel icons. Skill icons sit at x = slot * 16, in rows 0 and 16 when ready and
     * row 16 when cooling. The bar background is at y 32, and the pickup icons form the column at
     * x 64.
     */
    static Image skillIconImage;
    static Image swordImage;
    static Image whirlImage;
    static Image lightningImage;
    static Image burstImage;
    static Image auraImage;
    static Image poseImage;
    public static Image splashImage;
    boolean bossFlag;
    boolean autoAttack;
    boolean typing;
    /**
     * Event flags per map, one row per map holding one to four entries. spawnEnemies reads [1][3]
     * and [7][2], and saveGame writes every entry in row order.
     */
    boolean[][] stageEvents;
    /**
     * A skill slot is ready (blinking on the bar), cooling, or neither while not yet granted.
     * finishSkill and updateStats move a slot between ready and cooling.
     */
    boolean[] skillReady;
    boolean codeOneEntered;
    boolean[] skillCooling;
    /**
     * hideNotify clears it and showNotify sets it. While it is false, run still repaints but skips
     * input and updates.
     */
    boolean running;
    boolean itemPending;
    boolean codeTwoEntered;
    boolean spareSwitch;
    /**
     * Set by the exit menu items or by state 39. run then leaves its loop and calls
     * midlet.quitApp.
     */
    private boolean exitRequested;
    int unusedCounter;
    /**
     * Bit set of held keys built by keyPressed. Digit key n sets bit 1 << n; codes -6, -7, -3, -1,
     * -4, -2 and -5 set 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000 and 0x10000. Handlers clear
     * the bits they act on, so one press acts only once.
     */
    public static int keyMask;
    int[] walkLeftFrames;
    int skillLevel;
    int spareIndex;
    int[] autoAttackDelays;
    /**
     * Tile set used by each map: 0 reads solidTilesA, 1 reads solidTilesB, 2 reads solidTilesC.
     * Maps 0 to 2 use set 0, maps 3 and 5 use set 1, and maps 4, 6 and 7 use set 2.
     */
    int[] tileTypeFor;
    /**
     * Step counter for loaders spread over frames. loadMenuStep and loadGameStep act on the step
     * number, and the splash, end scenes and loading screens also count it.
     */
    int loadStep;
    /**
     * Timed pickup running: 0 none, 1 move step changed, 2 heroDamage raised. Only one runs at a
     * time.
     */
    int pickupState;
    long pickupTimer;
    /**
     * Lines of the running dialog. Each one begins with a speaker name ending in the full-width
     * colon.
     */
    String[] lineTexts;
    int lineIndex;
    /**
     * 56 prebuilt 16x16 tiles cut from the screen0 sheet. A map value t draws tileImages[t - 1],
     * so 0 means no tile.
     */
    static Image[] tileImages = new Image[56];
    /**
     * Behaviour of each tile, indexed by tile number: 1 blocks movement in isBlocked, 2 is drawn
     * over the hero by drawForeground, and 0 is open floor. Tile numbers past the end of the array
     * count as open.
     */
    int[] solidTilesA;
    int[] solidTilesB;
    int[] solidTilesC;
    int selectedMenu;
    /**
     * Selected row, 0 to 3, shared by the main, pause and help menus. Each menu resets it when
     * switching screens.
     */
    int menuCursor;
    /**
     * Vertical offset and height of each main menu word in mainMenuWordImage, indexed by
     * menuCursor.
     */
    int[][] menuWordFrames;
    private GameMidlet midlet;
    int lastSlot;
    boolean mapLoaded;
    int lastStage;
    int lineLength;
    int spareIntB;
    int lineHeight;
    /**
     * 46 when help or sound was opened from the main menu. Any other value makes the back key
     * return to the pause menu, state 47.
     */
    private int returnScreen;
    /**
     * Set right after arriving on a portal so that the portal does not fire at once.
     * checkStagePortals clears it once the hero is off the rectangle.
     */
    boolean onExitPortal;
    boolean onEntryPortal;
    int[] pngHeader;
    int textOffset;
    /**
     * Ten screen points, each with a start delay. initBurstPositions builds them when the burst is
     * cast, and they are cleared when the burst ends.
     */
    int[][] burstPositions;
    int lastCamX;
    int lastCamY;
    int[] walkRightFrames;
    public static Random random;
    int randomSeed;
    static int spareStatic;
    /**
     * 1-based hero frame from 1 to 12, three per facing: 1-3 down, 4-6 left, 7-9 right, 10-12 up,
     * with the first of each group as the standing pose. (heroFrame - 1) / 3 gives the facing 0 to
     * 3 that skills and attacks use.
     */
    static int heroFrame = 1;
    /**
     * Hero position minus the camera, refreshed by moveHero and placeHero. Skill drawings are
     * anchored to it.
     */
    int heroScreenX;
    int heroScreenY;
    static boolean lightningActive;
    int[][] lightningFrames;
    /**
     * One int per cell, row-major with mapCols cells per row, holding ground + object * 100 +
     * spawn * 10000. spawnEnemies subtracts the spawn part once it has created the sprite.
     */
    static int[] mapData;
    int sceneTick;
    public static int[] spawnOffsets;
    public static String[] stageTexts;
    public static int[] expTable;
    /**
     * Row and column counts for each of the eight maps.
     */
    static int[] mapRowCounts;
    static int currentMap;
    static int[] mapColCounts;
    static Image mapTileImage;
    static boolean whirlActive;
    int[][] whirlFrames;
    static boolean shownIntro;
    int optionCursor;
    /**
     * 20 sprite slots shared by enemies and pickups. spawnEnemies fills them from slot 0 upward,
     * and defeated or collected entries are set to null.
     */
    Sprite[] enemies;
    int enemySlots;
    public static byte musicOnByte;
    /**
     * Screen selector read by handleInput, update and paint: 1 splash, 7 and 8 stage fade, 10
     * story, 11 logo, 34 play, 35 win, 36 game over, 39 exit, 46 main menu, 47 pause menu, 48
     * help, 49 to 52 help pages, 53 sound options, 54 about, 55 paused play, 56 and 57 loading.
     */
    private int gameState = 1;
    public static byte startupState;
    String[] pauseMenuItems;
    String[] introItems;
    int textLineCount;
    int charColumn;
    int charRow;
    String currentText;
    int pageIndex;
    int charsPerPage;
    int nextSpawnFacing;
    int moveDirection;
    String[] wrappedLines;
    private long frameStart;
    private long frameEnd;
    InputStream assetStream;
    int maxHp;
    /**
     * Gold total that triggers the next level in updateStats. Each level-up raises it by 1000 +
     * 100 * level.
     */
    int nextExp;
    int textCounter;
    int[] walkUpFrames;
    int walkStep;
    boolean menuEnabled;
    static int stageWidthCache;
    static int stageHeightCache;
    static int unusedInt0;
    static int unusedInt1;

    static {
        GameCanvas.spareStatic = 79;
        effectRects = new int[][] { { 0, 0, 6, 21 }, { 6, 0, 22, 8 }, { 6, 12, 22, 9 }, { 27, 0, 8, 21 } };
        GameCanvas.canMoveLeft = true;
        GameCanvas.canMoveRight = true;
        GameCanvas.canMoveUp = true;
        GameCanvas.canMoveDown = true;
    }

    /**
     * Sets the starting stats and lookup tables, fixes the screen at 128x128, lays out the dialog
     * text box and loads the splash and arrow images. The constructor starts no thread itself.
     */
    public GameCanvas(final GameMidlet midlet) {
        this.returnScreen = 1;
        this.effects = null;
        this.effectTimer = 0;
        this.enemies = new Sprite[20];
        this.dialogDone = true;
        this.exitRequested = false;
        this.loadStep = 0;
        this.sceneTick = 0;
        this.optionCursor = 0;
        this.musicOn = true;
        this.pngHeader = new int[] { 137, 80, 78, 71, 13, 10, 26, 10 };
        this.assetStream = null;
        this.tileVisible = new int[] { 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        this.fadeTimer = 0;
        this.nextScreen = 0;
        this.scrollIndex = 0;
        this.wrappedLines = null;
        this.maxHp = 500;
        this.hp = 500;
        this.level = 1;
        this.nextExp = 1000;
        this.gold = 0;
        this.skillCooldowns = new long[] { 0L, 0L, 0L, 0L };
        this.skillReady = new boolean[] { false, false, false, false };
        this.skillCooling = new boolean[] { false, false, false, false };
        this.skillBlink = 0;
        this.levelDamageTable = new int[] { 100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245, 265, 285, 305, 325, 345, 370, 395, 420, 445, 470, 500, 530, 560, 590, 620 };
        this.powerBonus = 50;
        this.attackPower = 2;
        this.baseMoveStep = 6;
        this.speedMoveStep = 6;
        this.moveStep = 6;
        this.pickupDuration = 0;
        this.heroDamage = 100;
        this.levelHpTable = new int[] { 0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70, 85, 85, 85, 85, 85, 90, 90, 90, 90, 90 };
        this.animTick = 0;
        this.selectedSlot = 0;
        this.actionState = 0;
        this.regenRate = 20;
        this.pickupState = 0;
        this.pickupTimer = 0L;
        this.menuWordFrames = new int[][] { { 0, 11 }, { 39, 16 }, { 55, 13 }, { 68, 15 } };
        this.pauseMenuItems = new String[] { "Resume", "Help", "Menu", "Exit" };
        this.introItems = new String[] { "Game Introduction", "Play Introduction", "Key Introduction", "Prop Introduction" };
        this.scrollOffset = 0;
        this.textLines = 0;
        this.bufferImage = null;
        this.bufferGraphics = null;
        this.portraitIndex = 0;
        this.npcNames = new String[] { "\u590f\u955c\u5e73\uff1a", "\u4e09\u516c\u4e3b\uff1a", "\u91d1\u8f6e\u56fd\u58eb\u5175\u5934\u9886\uff1a", "\u6b27\u9633\u5cf0\uff1a" };
        this.iconFrame = 0;
        this.charIndex = 0;
        this.charColumn = 0;
        this.charRow = 0;
        this.savedStage = 0;
        this.typing = true;
        this.charsPerLine = 0;
        this.textLeft = 0;
        this.textTop = 0;
        this.textRight = 0;
        this.charSpacing = 6;
        this.charsPerPage = 0;
        this.hasSave = false;
        this.bossFlag = false;
        // Health given to a kind 7 sprite, indexed by the current map in spawnEnemies.
        this.bossHealth = new int[] { 0, 1500, 0, 0, 1500, 2625, 0, 3000 };
        this.knockbackDirection = -1;
        this.blinkCount = 0;
        this.stageExits = new int[][] { { 384, 336, 16, 16 }, { 336, 16, 16, 16 }, { 384, 32, 16, 16 }, { 464, 112, 16, 16 }, { 464, 384, 16, 16 }, { 192, 64, 16, 16 }, { 256, 464, 16, 16 }, { 0, 0, 0, 0 } };
        this.stageEntries = new int[][] { { 0, 352, 0, 0 }, { 0, 288, 16, 16 }, { 48, 16, 16, 16 }, { 64, 48, 16, 16 }, { 0, 80, 16, 16 }, { 384, 416, 16, 16 }, { 16, 80, 16, 16 }, { 400, 496, 16, 16 } };
        this.forwardFrames = new int[] { 7, 7, 1, 1, 7, 4, 7, 4 };
        this.backFrames = new int[] { 4, 1, 4, 4, 4, 1, 4, 0 };
        this.movingForward = true;
        this.currentStage = 0;
        this.onExitPortal = true;
        this.onEntryPortal = true;
        this.spareCounter = 0;
        this.bonusAlive = new boolean[] { true, true, true, true, true, true, true, true };
        this.bossAlive = new boolean[] { true, true, true, true, true, true, true, true };
        this.stageUnlocked = new boolean[] { true, true, true, true, true, true, true, true };
        this.heroMaxHp = 0;
        this.autoAttack = false;
        this.autoAttackDelays = new int[] { 5, 4, 3, 2, 1, 1 };
        this.skillLevel = 0;
        this.idleTicks = 0;
        this.attackKind = 0;
        this.spareSwitch = true;
        this.killCount = 0;
        this.moveCount = 0;
        this.skillFrames = new int[] { 1, 4, 7, 10 };
        this.skillsGranted = 0;
        this.counter = 0;
        this.lineLength = 0;
        this.lastStage = -1;
        this.shopIndex = 0;
        this.itemPending = false;
        this.lastCamX = 0;
        this.lastCamY = 0;
        this.walkUpFrames = new int[] { 10, 11, 10, 12 };
        this.walkDownFrames = new int[] { 1, 2, 1, 3 };
        this.walkLeftFrames = new int[] { 4, 5, 4, 6 };
        this.walkRightFrames = new int[] { 7, 8, 7, 9 };
        this.walkStep = 0;
        this.selectedMenu = 0;
        this.textCounter = 0;
        this.lineTexts = null;
        this.currentText = null;
        this.currentLine = null;
        this.speakerName = null;
        this.lineIndex = 0;
        this.pageIndex = 0;
        this.speakerLength = 0;
        this.lineCount = 0;
        this.textOffset = 0;
        this.codeOneEntered = false;
        this.codeTwoEntered = false;
        this.lastSlot = -1;
        this.swordFrames = new int[][] { { 0, 0, 16, 34 }, { 16, 0, 16, 34 }, { 32, 0, 34, 16 }, { 32, 16, 34, 17 } };
        this.lightningFrames = new int[][] { { 0, 0, 22, 175 }, { 22, 0, 26, 175 }, { 48, 0, 28, 175 }, { 78, 0, 25, 175 } };
        this.burstFrames = new int[][] { { 0, 0, 52, 43 }, { 54, 0, 45, 43 }, { 0, 46, 53, 43 }, { 54, 46, 43, 43 } };
        this.whirlFrames = new int[][] { { 0, 0, 54, 55 }, { 54, 0, 56, 55 }, { 0, 55, 54, 55 }, { 54, 55, 55, 55 } };
        this.auraFrames = new int[][] { { 0, 0, 17, 41 }, { 18, 0, 19, 41 }, { 37, 0, 20, 41 } };
        this.poseFrames = new int[][] { { 0, 0, 19, 30 }, { 25, 0, 21, 38 }, { 49, 0, 20, 39 }, { 0, 34, 22, 41 }, { 22, 39, 23, 33 }, { 45, 38, 24, 34 }, { 0, 47, 22, 33 }, { 23, 77, 23, 30 } };
        // One entry for each of the burst's first 16 frames: the height above the hero in pixels
        // and the pose to draw. The height rises to 112 and comes back down to 0.
        this.burstPoses = new int[][] { { 0, 0 }, { 8, 1 }, { 32, 2 }, { 48, 2 }, { 64, 2 }, { 80, 2 }, { 96, 2 }, { 112, 3 }, { 112, 3 }, { 96, 3 }, { 80, 3 }, { 64, 3 }, { 48, 3 }, { 32, 3 }, { 8, 4 }, { 0, 5 } };
        // 22 flags in all. That total fixes how many booleans saveGame writes and loadGame reads
        // back.
        this.stageEvents = new boolean[][] { { false, false }, { false, false, false, false }, { false, false }, { false, false, false }, { false, false, false }, { false, false, false, false }, { false }, { false, false, false } };
        this.tileTypeFor = new int[] { 0, 0, 0, 1, 2, 1, 2, 2 };
        this.solidTilesA = new int[] { 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0 };
        this.solidTilesB = new int[] { 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1 };
        this.solidTilesC = new int[] { 0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1 };
        this.burstPositions = null;
        this.running = true;
        this.spareIndex = 0;
        this.midlet = midlet;
        GameCanvas.screenWidth = 128;
        GameCanvas.screenHeight = 128;
        GameCanvas.keyMask = 0;
        GameCanvas.random = new Random();
        GameCanvas.eventFlag = false;
        this.gameState = 1;
        GameCanvas.mapColCounts = new int[] { 25, 30, 25, 30, 30, 25, 30, 32 };
        GameCanvas.mapRowCounts = new int[] { 25, 25, 25, 30, 30, 30, 30, 32 };
        // initTextLayout sets charsPerLine, which nextLine needs before any dialog starts.
        this.initTextLayout();
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = 0;
        // The splash has to be loaded before the first paint of state 1 draws it.
        this.loadCoreImages(0);
        GameCanvas.startupState = 1;
        GameCanvas.menuTick = 0;
        // wrapText stores at most 100 lines here.
        this.wrappedLines = new String[100];
        this.effects = new int[50][];
    }

    // Checks whether any map cell covered by the rectangle is solid for the given tile set.
    private boolean isBlocked(final int x, final int y, final int width, final int height, final int tileSet) {
        // The cell range includes both ends. For example, x = 41 with width 14 covers columns 2 to
        // 3 (41 / 16 and 55 / 16).
        final int left = x / 16;
        final int top = y / 16;
        final int right = (x + width) / 16;
        final int bottom = (y + height) / 16;
        for (int col = left; col <= right; col++) {
            for (int row = top; row <= bottom; row++) {
                final int index = col + row * this.mapCols;
                // Only the upper bound of the index is checked, and cells past the end of mapData
                // count as open.
                if (index < GameCanvas.mapData.length) {
                    if (tileSet == 0) {
                        // The object tile in the hundreds digits decides solidity, and a value of
                        // 1 in the set's table blocks.
                        if (GameCanvas.mapData[index] / 100 % 100 < this.solidTilesA.length && this.solidTilesA[GameCanvas.mapData[index] / 100 % 100] == 1) {
                            return true;
                        }
                    }
                    else if (tileSet == 1) {
                        if (GameCanvas.mapData[index] / 100 % 100 < this.solidTilesB.length && this.solidTilesB[GameCanvas.mapData[index] / 100 % 100] == 1) {
                            return true;
                        }
                    }
                    else if (tileSet == 2) {
                        if (GameCanvas.mapData[index] / 100 % 100 < this.solidTilesC.length && this.solidTilesC[GameCanvas.mapData[index] / 100 % 100] == 1) {
                            return true;
                        }
                        // On map 7 the ground tile is tested as well, so walls there can sit in
                        // the ground layer.
                        if (GameCanvas.currentMap == 7 && GameCanvas.mapData[index] % 100 < this.solidTilesC.length && this.solidTilesC[GameCanvas.mapData[index] % 100] == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles the about screen. Back (0x800) returns to the main menu; up or digit 2 and down or
     * digit 8 scroll one line, keeping five lines on screen.
     */
    public void handleAboutKeys() {
        if ((GameCanvas.keyMask & 0x800) != 0) {
            this.scrollOffset = 0;
            this.textLines = 0;
            this.gameState = 46;
            GameCanvas.keyMask &= ~0x800;
        }
        if ((GameCanvas.keyMask & 0x2000) != 0 || (GameCanvas.keyMask & 4) != 0) {
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            }
            // Clearing the whole mask means the down test that follows sees nothing this tick, and
            // a held key scrolls only once.
            GameCanvas.keyMask = 0;
        }
        if ((GameCanvas.keyMask & 0x8000) != 0 || (GameCanvas.keyMask & 0x100) != 0) {
            if (this.scrollOffset < this.textLines - 5) {
                ++this.scrollOffset;
            }
            GameCanvas.keyMask = 0;
        }
    }

    // Effect entries hold x, y, direction, speed, type and age.
    public void updateEffects() {
        for (int i = 0; i < 50; i++) {
            if (this.effects[i] != null) {
                // Non-beam effects use the narrow hitsHero box, while beams (type 3) use the
                // 144-pixel-wide hitsHeroByBeam box.
                if (this.effects[i][4] != 3 && this.hitsHero(this.effects[i][0], this.effects[i][1])) {
                    // A hit only starts the hurt state from idle (0) or short attack (5), and only
                    // while blinkCount is 0. knockbackDirection takes the effect's direction, which
                    // updateInjured uses for knockback.
                    if ((this.actionState == 0 || this.actionState == 5) && this.blinkCount == 0) {
                        this.actionState = 6;
                        this.knockbackDirection = this.effects[i][2];
                        this.actionFrame = 0;
                        this.effectTimer = 0;
                        this.attackKind = 0;
                    }
                    // A projectile (type 0) vanishes on its first contact. The return ends the
                    // scan for this tick, so later slots neither move nor age until the next tick.
                    if (this.effects[i][4] == 0) {
                        this.effects[i] = null;
                        return;
                    }
                    // Fire types stay while the hero touches them. On the seventh tick of contact
                    // the effect is removed and blinkCount is reset, so the next hit can land.
                    ++this.blinkCount;
                    if (this.blinkCount > 6) {
                        this.blinkCount = 0;
                        this.effects[i] = null;
                    }
                }
                else if (this.effects[i][4] == 3 && this.hitsHeroByBeam(this.effects[i][0], this.effects[i][1])) {
                    // Beam contact restarts actionFrame on every tick, so the hurt state cannot
                    // time out while the hero stays in the beam. The shared effectTimer is reset
                    // too.
                    if ((this.actionState == 0 || this.actionState == 5) && this.actionState != 6) {
                        this.actionState = 6;
                        this.knockbackDirection = this.effects[i][2];
                        this.attackKind = 71;
                    }
                    this.actionFrame = 0;
                    this.effectTimer = 0;
                }
                else {
                    if (this.effects[i][4] == 0) {
                        // Projectiles speed up by 2 each tick and are dropped once speed passes
                        // 20. A shot starting at speed 4 is dropped on its ninth tick.
                        this.effects[i][3] += 2;
                        if (this.effects[i][3] > 20) {
                            this.effects[i] = null;
                        }
                    }
                    else if (this.effects[i][4] == 1) {
                        // Type 1 ages through the shared effectTimer, which advances once for each
                        // type 1 effect per tick. Several of them together therefore reach 30
                        // sooner, and each removal resets the timer for the rest.
                        this.effects[i][3] = 3;
                        ++this.effectTimer;
                        if (this.effectTimer > 30) {
                            this.effects[i] = null;
                            this.effectTimer = 0;
                        }
                    }
                    else if (this.effects[i][4] == 2) {
                        // Types 2 and 3 age in their own sixth field and are removed when the age
                        // reaches 41.
                        this.effects[i][3] = 3;
                        this.effects[i][5]++;
                        if (this.effects[i][5] > 40) {
                            this.effects[i] = null;
                        }
                    }
                    else if (this.effects[i][4] == 3) {
                        this.effects[i][3] = 3;
                        this.effects[i][5]++;
                        if (this.effects[i][5] > 40) {
                            this.effects[i] = null;
                        }
                    }
                    // Movement adds the speed along the direction: 0 adds to y, 1 subtracts from
                    // x, 2 adds to x, 3 subtracts from y. Types 2 and 3 stop moving at age 30 but
                    // stay until age 40.
                    if (this.effects[i] != null
                            && (this.effects[i][4] <= 1 || this.effects[i][4] == 2 && this.effects[i][5] < 30 || this.effects[i][4] == 3 && this.effects[i][5] < 30)) {
                        switch (this.effects[i][2]) {
                            case 0: {
                                this.effects[i][1] += this.effects[i][3];
                                break;
                            }
                            case 1: {
                                this.effects[i][0] -= this.effects[i][3];
                                break;
                            }
                            case 2: {
                                this.effects[i][0] += this.effects[i][3];
                                break;
                            }
                            case 3: {
                                this.effects[i][1] -= this.effects[i][3];
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the attack frame for the facing, numbered 1 to 4, from the 30x32 sheet. The up frame
     * (4) is nudged 2 pixels left and 1 pixel up.
     */
    public void drawHeroAttack(final Graphics graphics, final int frame) {
        int x = this.heroScreenX;
        int y = this.heroScreenY;
        if (frame == 4) {
            --y;
            x = this.heroScreenX - 2;
        }
        this.drawFrame(graphics, GameCanvas.heroAttackImage, x, y, frame, 30, 32);
    }

    /**
     * While autoAttack is set, counts idle ticks and turns them into a short attack (state 5).
     */
    private void updateAutoAttack() {
        if (this.autoAttack && this.actionState == 0) {
            ++this.idleTicks;
            // Idle ticks before an automatic short attack, taken from autoAttackDelays by
            // skillLevel. skillLevel must stay in 0..5.
            if (this.idleTicks > this.autoAttackDelays[this.skillLevel]) {
                this.idleTicks = 0;
                this.actionState = 5;
            }
        }
    }

    /**
     * One fade-in frame. It redraws the map, then paints eleven vertical bars 16 pixels apart,
     * each width pixels wide in the current colour; as width shrinks from 15 to 0 the map shows
     * through.
     */
    public void drawStripes(final Graphics graphics, final int width) {
        this.drawMap(graphics);
        for (int col = 0; col < 11; col++) {
            graphics.fillRect(col * 16, 0, width, 208);
        }
    }

    /**
     * One fade-out frame. The map is drawn only when width is 1 or less, and the bars then widen
     * over it; at width 16 they join and cover all 176 pixels.
     */
    public void drawStripesOut(final Graphics graphics, final int width) {
        if (width <= 1) {
            this.drawMap(graphics);
        }
        for (int col = 0; col < 11; col++) {
            graphics.fillRect(col * 16, 0, width, 208);
        }
    }

    // Splits the text into lines of at most the given pixel width, stored in wrappedLines.
    public int wrapText(final String text, final int width) {
        int charsInLine = 0;
        int lines = 0;
        int lineWidth = 0;
        int row = 0;
        int start = 0;
        // Breaks lines greedily: characters are added while the running width still fits, and the
        // first character that does not fit starts the next line. With width 108 and 6-pixel
        // characters, each line holds 18 characters.
        for (int i = 0; i < text.length(); i++) {
            final int charWidth = GameCanvas.smallFont.charWidth(text.charAt(i));
            // The last character is appended to the current line without a width test, and only
            // this path records textLineCount. Empty text returns 0 and stores nothing.
            if (i == text.length() - 1) {
                this.wrappedLines[row] = text.substring(start);
                ++lines;
                this.textLineCount = lines;
                return lines;
            }
            if (lineWidth >= 0 && lineWidth + charWidth <= width) {
                lineWidth += charWidth;
                ++charsInLine;
            }
            else {
                // The line is cut just before the overflowing character, which becomes the first
                // of the next line with its width already counted.
                this.wrappedLines[row] = text.substring(start, start + charsInLine);
                start += charsInLine;
                charsInLine = 1;
                lineWidth = charWidth;
                ++row;
                ++lines;
            }
        }
        return lines;
    }

    // Images are stored without the PNG signature, which is prepended here.
    public Image readPng(final InputStream stream, final int length) throws IOException {
        final byte[] data = new byte[length + 8];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) this.pngHeader[i];
        }
        // readFully waits for all the bytes or throws EOFException, so a short stream fails rather
        // than producing a truncated image.
        new DataInputStream(stream).readFully(data, 8, data.length - 8);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Works like readPng, but first reads the length as a big-endian four-byte prefix with
     * readInt. menu.bin and dialog.bin are sequences of such prefixed images.
     */
    public Image readSizedPng(final InputStream stream) throws IOException {
        final byte[] data = new byte[this.readInt(stream) + 8];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) this.pngHeader[i];
        }
        new DataInputStream(stream).readFully(data, 8, data.length - 8);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Loads menu.bin one image per call, driven by loadStep during state 57. Step 0 opens the
     * file, steps 1 to 7 read the images in the order they are stored, and step 8 drops the
     * stream. Running the steps out of order would put images into the wrong fields.
     */
    public void loadMenuStep() throws IOException {
        switch (this.loadStep) {
            case 0: {
                this.assetStream = this.openResource("/images/menu.bin");
                break;
            }
            case 1: {
                GameCanvas.mainMenuImage = this.readSizedPng(this.assetStream);
                break;
            }
            case 2: {
                GameCanvas.mainMenuWordImage = this.readSizedPng(this.assetStream);
                break;
            }
            case 3: {
                GameCanvas.optionsImage = this.readSizedPng(this.assetStream);
                break;
            }
            case 4: {
                GameCanvas.menuExtraImage = this.readSizedPng(this.assetStream);
                break;
            }
            case 5: {
                GameCanvas.optionCursorImage = this.readSizedPng(this.assetStream);
                break;
            }
            case 6: {
                GameCanvas.menuSideImage = this.readSizedPng(this.assetStream);
                break;
            }
            case 7: {
                GameCanvas.soundTextImage = this.readSizedPng(this.assetStream);
                break;
            }
            case 8: {
                this.assetStream = null;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Loads the play images one per call, driven by loadStep during state 56. Step 0 builds the
     * tile cache, steps 1 to 12 each load one sprite sheet, and any later step does nothing.
     */
    private void loadGameStep() throws IOException {
        switch (this.loadStep) {
            case 0: {
                GameCanvas.mapTileImage = this.loadImage(GameCanvas.mapTileImage, "screen0");
                // The sheet is seven tiles wide, so tile i is cut from column i % 7 and row i / 7;
                // tile 9 comes from x 32, y 16. Each copy goes into a transparent 16x16 image
                // (ARGB 0), and the full sheet is dropped afterwards.
                for (int i = 0; i < 56; i++) {
                    if (this.tileVisible[i] == 1) {
                        GameCanvas.tileImages[i] = DirectUtils.createImage(16, 16, 0);
                        this.drawClipped(GameCanvas.tileImages[i].getGraphics(), GameCanvas.mapTileImage, 0, 0, i % 7 << 4, i / 7 << 4, 16, 16, 0);
                    }
                }
                GameCanvas.mapTileImage = null;
                break;
            }
            case 1: {
                GameCanvas.heroMoveImage = this.loadImage(GameCanvas.heroMoveImage, "heromove");
                break;
            }
            case 2: {
                GameCanvas.heroAttackImage = this.loadImage(GameCanvas.heroAttackImage, "heroattack");
                break;
            }
            case 3: {
                GameCanvas.heroInjuredImage = this.loadImage(GameCanvas.heroInjuredImage, "heroinjured");
                break;
            }
            case 4: {
                GameCanvas.enemyImage = this.loadImage(GameCanvas.enemyImage, "enemy1");
                break;
            }
            case 5: {
                GameCanvas.enemyAttackImage = this.loadImage(GameCanvas.enemyAttackImage, "enemyattack1");
                break;
            }
            case 6: {
                GameCanvas.enemyDeadImage = this.loadImage(GameCanvas.enemyDeadImage, "enemydead");
                break;
            }
            case 7: {
                GameCanvas.skillIconImage = this.loadImage(GameCanvas.skillIconImage, "skillicon");
                break;
            }
            case 8: {
                GameCanvas.levelLabelImage = this.loadImage(GameCanvas.levelLabelImage, "levellabel");
                break;
            }
            case 9: {
                GameCanvas.digitsImage = this.loadImage(GameCanvas.digitsImage, "digits");
                break;
            }
            case 10: {
                GameCanvas.projectileImage = this.loadImage(GameCanvas.projectileImage, "projectile");
                break;
            }
            case 11: {
                GameCanvas.fireImage = this.loadImage(GameCanvas.fireImage, "fire");
                break;
            }
            case 12: {
                GameCanvas.beamImage = this.loadImage(GameCanvas.beamImage, "beam");
                break;
            }
            default: {
                break;
            }
        }
    }

    // Places ten burst points around the hero; the third value is the start delay.
    public void initBurstPositions() {
        this.burstPositions = new int[10][3];
        // The points lie around (heroScreenX - 20, heroScreenY - 20) at a radius of about 50
        // pixels. Delays 0 to 3 make the bursts go off in four waves as drawBurstSkill steps
        // through them.
        final int radius = 50;
        final int baseX = this.heroScreenX - 20;
        final int baseY = this.heroScreenY - 20;
        final int inset = 10;
        this.burstPositions[0][0] = baseX + radius - 10;
        this.burstPositions[0][1] = baseY + radius - inset;
        this.burstPositions[0][2] = 0;
        this.burstPositions[8][0] = baseX + radius + inset + 10;
        this.burstPositions[8][1] = baseY + 15;
        this.burstPositions[8][2] = 0;
        this.burstPositions[1][0] = baseX + radius + inset + 10;
        this.burstPositions[1][1] = baseY - 15;
        this.burstPositions[1][2] = 1;
        this.burstPositions[3][0] = baseX + radius - 10;
        this.burstPositions[3][1] = baseY - radius + inset;
        this.burstPositions[3][2] = 1;
        this.burstPositions[6][0] = baseX;
        this.burstPositions[6][1] = baseY - radius;
        this.burstPositions[6][2] = 2;
        this.burstPositions[7][0] = baseX - radius + 10;
        this.burstPositions[7][1] = baseY - radius + inset;
        this.burstPositions[7][2] = 2;
        this.burstPositions[5][0] = baseX - radius - inset - 10;
        this.burstPositions[5][1] = baseY - 15;
        this.burstPositions[5][2] = 2;
        this.burstPositions[9][0] = baseX - radius - inset - 10;
        this.burstPositions[9][1] = baseY + 15;
        this.burstPositions[9][2] = 3;
        this.burstPositions[4][0] = baseX - radius + 10;
        this.burstPositions[4][1] = baseY + radius - inset;
        this.burstPositions[4][2] = 3;
        this.burstPositions[2][0] = baseX;
        this.burstPositions[2][1] = baseY + radius;
        this.burstPositions[2][2] = 3;
    }

    /**
     * Any key advances the dialog once, and the mask is cleared so the same press is not seen
     * again.
     */
    public void handleDialogKeys() {
        if (GameCanvas.keyMask != 0) {
            this.advanceDialog();
            GameCanvas.keyMask = 0;
        }
    }

    /**
     * Shows five lines of GameConstants.ABOUT_LINES starting at scrollOffset, so that array needs
     * at least five entries past the offset. Each arrow appears only when more lines lie below or
     * above.
     */
    public void drawAbout(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 5; i++) {
            graphics.setFont(GameCanvas.smallFont);
            graphics.setColor(16777215);
            graphics.drawString(GameConstants.ABOUT_LINES[i + this.scrollOffset], 15, 16 + i * 18, 20);
        }
        if (this.scrollOffset < this.textLines - 5) {
            this.drawDownArrow(graphics, 50, 115, 65280);
        }
        if (this.scrollOffset > 0) {
            this.drawUpArrow(graphics, 70, 115, 65280);
        }
    }

    /**
     * Draws each live effect at its map position shifted by the camera. Projectiles use the
     * rectangle for their direction, fire cycles three 16-pixel frames drawn 20 pixels higher, and
     * the beam picks a 20-pixel row by age / 10, rows 0 to 4.
     */
    public void drawEffects(final Graphics graphics) {
        for (int i = 0; i < 50; i++) {
            if (this.effects[i] != null) {
                if (this.effects[i][4] == 0) {
                    this.drawRegion(graphics, GameCanvas.projectileImage, this.effects[i][0] - GameCanvas.cameraX, this.effects[i][1] - GameCanvas.cameraY, GameCanvas.effectRects[this.effects[i][2]]);
                }
                else if (this.effects[i][4] == 1) {
                    this.drawClipped(graphics, GameCanvas.fireImage, this.effects[i][0] - GameCanvas.cameraX, this.effects[i][1] - GameCanvas.cameraY - 20, (this.effectTimer + this.blinkCount) % 3 * 16, 0, 16, 33, 20);
                }
                else if (this.effects[i][4] == 2) {
                    this.drawClipped(graphics, GameCanvas.fireImage, this.effects[i][0] - GameCanvas.cameraX, this.effects[i][1] - GameCanvas.cameraY - 20, (this.effects[i][5] + this.blinkCount) % 3 * 16, 0, 16, 33, 20);
                }
                else if (this.effects[i][4] == 3) {
                    this.drawClipped(graphics, GameCanvas.beamImage, this.effects[i][0] - GameCanvas.cameraX, this.effects[i][1] - GameCanvas.cameraY, 0, this.effects[i][5] / 10 * 20, 144, 20, 20);
                }
            }
        }
    }

    /**
     * Draws the hit points in the top-left corner, with the label in red and the value in white.
     */
    private void drawBlood(final Graphics graphics) {
        graphics.setColor(16711680);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString("Blood:", 0, 1, 20);
        graphics.setColor(16777215);
        graphics.setFont(GameCanvas.smallFont);
        graphics.drawString("" + this.hp, 26, 1, 20);
    }

    // Draws one of four vertically stacked frames at a map position.
    public void drawStrip(final Graphics graphics, final Image image, final int x, final int y, final int row) {
        final int width = image.getWidth();
        final int height = image.getHeight() / 4;
        // The clip shows one frame, and shifting the image up by row * height brings that frame
        // into it. For a 64-pixel-tall image each frame is 16 high, and row 2 draws the image 32
        // pixels higher.
        graphics.setClip(x - GameCanvas.cameraX, y - GameCanvas.cameraY, width, height);
        final int columns = image.getWidth() / width;
        final int rows = image.getHeight() / height;
        graphics.drawImage(image, x - GameCanvas.cameraX, y - row * height - GameCanvas.cameraY, 20);
        graphics.setClip(0, 0, 128, 128);
    }

    // Draws the 1-based frame of a sheet of equally sized frames.
    public void drawFrame(final Graphics graphics, final Image image, final int x, final int y, final int frame, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        final int columns = image.getWidth() / width;
        final int rows = image.getHeight() / height;
        // Frames run left to right, then down. With three columns, frame 5 is column 1 of row 1,
        // so the image is drawn one frame width left and one frame height up.
        graphics.drawImage(image, x - (frame - 1) % columns * width, y - (frame - 1) / columns * height, 20);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the part of the image given by rect (x, y, width, height) at (x, y), anchored
     * top-left.
     */
    public void drawRegion(final Graphics graphics, final Image image, final int x, final int y, final int[] rect) {
        this.drawClipped(graphics, image, x, y, rect[0], rect[1], rect[2], rect[3], 20);
    }

    /**
     * Draws the width-by-height region at (srcX, srcY) of the image at screen (x, y). The clip
     * limits drawing to the target rectangle, and the image is offset so the source corner lands
     * on it. Anchor 20 is TOP | LEFT. The clip is then reset to 176x208, not the 128x128 used by
     * drawFrame.
     */
    public void drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int anchor) {
        graphics.getClipWidth();
        graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, anchor);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * The portrait is looked up only on the first page of each line; pageIndex is 1 right after
     * the first nextPage. Portraits A and B sit at the left, C at x 65, and the text box buffer is
     * drawn at y 83.
     */
    public void drawDialog(final Graphics graphics) {
        if (this.pageIndex == 1) {
            this.portraitIndex = this.portraitFor(this.speakerName);
        }
        if (this.portraitIndex == 0) {
            graphics.drawImage(GameCanvas.portraitImageA, 0, 25, 20);
        }
        else if (this.portraitIndex == 1) {
            graphics.drawImage(GameCanvas.portraitImageB, 0, 25, 20);
        }
        else {
            graphics.drawImage(GameCanvas.portraitImageC, 65, 25, 20);
        }
        graphics.drawImage(this.bufferImage, 0, 83, 20);
        if (!this.typing) {
            this.drawClipped(graphics, GameCanvas.arrowImage, 102, 100 + this.iconFrame / 10 * 4, 28, 0, 14, 14, 20);
            this.iconFrame = (this.iconFrame + 1) % 20;
        }
    }

    // Types the next character of the current dialog page into the text buffer.
    public void typeNextChar() {
        if (this.typing) {
            this.bufferGraphics.setColor(107, 23, 1);
            this.bufferGraphics.setFont(GameCanvas.smallFont);
            // Characters go into 6-pixel columns from textLeft and 16-pixel rows. The first row
            // continues after the speaker name because drawSpeaker has already advanced
            // charColumn.
            this.bufferGraphics.drawString(String.valueOf(this.currentLine.charAt(this.charIndex)), this.textLeft + this.charSpacing * this.charColumn, this.charRow * 16 + 8, 20);
            ++this.charIndex;
            ++this.charColumn;
            // With textLeft 15 and textRight 92, column 13 would sit at x 93, so 13 columns fit in
            // a row. Moving onto row 2 ends the page after two rows.
            if (this.textLeft + this.charSpacing * this.charColumn > this.textRight) {
                ++this.charRow;
                this.charColumn = 0;
                if (this.charRow == 2) {
                    this.typing = false;
                    this.charRow = 0;
                    this.charColumn = 0;
                    this.charIndex = 0;
                }
            }
            // A page shorter than two rows ends when its text runs out, and the counters are reset
            // for the next page.
            if (this.charIndex == this.currentLine.length()) {
                this.typing = false;
                this.charRow = 0;
                this.charColumn = 0;
                this.charIndex = 0;
            }
        }
    }

    /**
     * Draws three blades that leave the hero in turn for the given facing (0 down, 1 left, 2
     * right, 3 up). The first shows on frames 0-11 at 16 pixels out, the second on 5-15 at 48, and
     * the third on 9-19 at 80. Each one wobbles a further 0 to 24 pixels by actionFrame % 4.
     */
    public void drawSwordSkill(final Graphics graphics, final int direction) {
        if (direction == 0) {
            if (this.actionFrame < 12) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX, this.heroScreenY + 16 + 8 * (this.actionFrame % 4), this.swordFrames[1]);
            }
            if (this.actionFrame > 4 && this.actionFrame < 16) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX, this.heroScreenY + 48 + 8 * (this.actionFrame % 4), this.swordFrames[1]);
            }
            if (this.actionFrame > 8 && this.actionFrame < 20) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX, this.heroScreenY + 80 + 8 * (this.actionFrame % 4), this.swordFrames[1]);
            }
        }
        else if (direction == 3) {
            if (this.actionFrame < 12) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX, this.heroScreenY - 16 - 8 * (this.actionFrame % 4), this.swordFrames[0]);
            }
            if (this.actionFrame > 4 && this.actionFrame < 16) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX, this.heroScreenY - 48 - 8 * (this.actionFrame % 4), this.swordFrames[0]);
            }
            if (this.actionFrame > 8 && this.actionFrame < 20) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX, this.heroScreenY - 80 - 8 * (this.actionFrame % 4), this.swordFrames[0]);
            }
        }
        else if (direction == 1) {
            if (this.actionFrame < 12) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX - 16 - 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordFrames[2]);
            }
            if (this.actionFrame > 4 && this.actionFrame < 16) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX - 48 - 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordFrames[2]);
            }
            if (this.actionFrame > 8 && this.actionFrame < 20) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX - 80 - 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordFrames[2]);
            }
        }
        else if (direction == 2) {
            if (this.actionFrame < 12) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX + 16 + 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordFrames[3]);
            }
            if (this.actionFrame > 4 && this.actionFrame < 16) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX + 48 + 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordFrames[3]);
            }
            if (this.actionFrame > 8 && this.actionFrame < 20) {
                this.drawRegion(graphics, GameCanvas.swordImage, this.heroScreenX + 80 + 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordFrames[3]);
            }
        }
    }

    /**
     * Draws the selectedSlot icon from row 0 of skillIconImage at the moving heroDraw position.
     */
    public void drawFlyingIcon(final Graphics graphics) {
        this.drawClipped(graphics, GameCanvas.skillIconImage, this.heroDrawX, this.heroDrawY, this.selectedSlot * 16, 0, 16, 16, 20);
    }

    /**
     * The aura alternates frames 1 and 2 over the hero, and the whirl cycles its four frames
     * around it, offset 16 pixels up and left.
     */
    public void drawWhirlSkill(final Graphics graphics, final int direction) {
        final int frame = this.actionFrame % 2 + 1;
        this.drawRegion(graphics, GameCanvas.auraImage, this.heroScreenX, this.heroScreenY - 8, this.auraFrames[frame]);
        this.drawRegion(graphics, GameCanvas.whirlImage, this.heroScreenX - 16, this.heroScreenY - 16, this.whirlFrames[this.actionFrame % 4]);
    }

    /**
     * Draws a label, a symbol from the digits sheet and the regenRate value beside the hero.
     */
    public void drawRegenInfo(final Graphics graphics) {
        this.drawClipped(graphics, GameCanvas.levelLabelImage, this.heroDrawX, this.heroDrawY, 21, 0, 21, 11, 20);
        this.drawClipped(graphics, GameCanvas.digitsImage, this.heroDrawX + 22, this.heroDrawY, 84, 0, 7, 7, 20);
        this.drawNumber(graphics, this.heroDrawX + 30, this.heroDrawY, this.regenRate);
    }

    /**
     * Picks the 32-pixel row of the hurt sheet that matches the facing derived from heroFrame.
     */
    public void drawHeroInjured(final Graphics graphics) {
        this.drawClipped(graphics, GameCanvas.heroInjuredImage, this.heroScreenX, this.heroScreenY, 0, (GameCanvas.heroFrame - 1) / 3 * 32, 27, 32, 20);
    }

    /**
     * For the first 16 frames the pose follows burstPoses, drawn that many pixels above the hero.
     * From frame 16 the final pose stays and every two frames advance the bursts. At actionFrame
     * 20 the step is 2, so delay-0 points show frame 2, delay-1 points frame 1, delay-2 points
     * frame 0, and delay-3 points are not drawn yet.
     */
    public void drawBurstSkill(final Graphics graphics) {
        if (this.actionFrame >= 16) {
            this.drawBossPose(graphics, this.burstPoses[15][1], this.heroScreenX, this.heroScreenY);
            for (int i = 0; i < this.burstPositions.length; i++) {
                final int step = (this.actionFrame - 16) / 2;
                final int delay = this.burstPositions[i][2];
                final int end = delay + 4;
                final int frame = step - delay;
                if (step >= delay && step < end) {
                    this.drawRegion(graphics, GameCanvas.burstImage, this.burstPositions[i][0], this.burstPositions[i][1], this.burstFrames[frame]);
                }
            }
            return;
        }
        this.drawBossPose(graphics, this.burstPoses[this.actionFrame][1], this.heroScreenX, this.heroScreenY - this.burstPoses[this.actionFrame][0]);
    }

    /**
     * Three bolts at x 20, 80 and 140, shifted by heroScreenX % 20 - 10, each play frames 0 to 3
     * within the 8-tick cycle: the first on cycle ticks 0-3, the second on 2-5, the third on 4-7.
     * At actionFrame 11 (cycle tick 3), the first bolt shows frame 3 and the second frame 1.
     */
    public void drawLightningSkill(final Graphics graphics, final int direction) {
        final int frame = this.actionFrame % 2 + 1;
        this.drawRegion(graphics, GameCanvas.auraImage, this.heroScreenX, this.heroScreenY, this.auraFrames[frame]);
        final int shift = this.heroScreenX % 20 - 10;
        if (this.actionFrame % 8 < 4) {
            this.drawRegion(graphics, GameCanvas.lightningImage, 20 + shift, 0, this.lightningFrames[this.actionFrame % 8]);
        }
        if (this.actionFrame % 8 > 1 && this.actionFrame % 8 < 6) {
            this.drawRegion(graphics, GameCanvas.lightningImage, 80 + shift, 0, this.lightningFrames[this.actionFrame % 8 - 2]);
        }
        if (this.actionFrame % 8 > 3) {
            this.drawRegion(graphics, GameCanvas.lightningImage, 140 + shift, 0, this.lightningFrames[this.actionFrame % 8 - 4]);
        }
    }

    private void drawMarker(final Graphics graphics, final int x, final int y) {}

    /**
     * Asks each sprite inside isOnScreen's margin to draw itself.
     */
    public void drawEnemies(final Graphics graphics) {
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i] != null && this.isOnScreen(this.enemies[i].x, this.enemies[i].y)) {
                this.enemies[i].draw(graphics);
            }
        }
    }

    /**
     * Lists the four pause items, with the one at menuCursor in green.
     */
    public void drawPauseMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = 0; i < this.pauseMenuItems.length; i++) {
            if (this.menuCursor == i) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(65280);
                graphics.drawString(this.pauseMenuItems[i], 40, 30 + i * 16, 20);
            }
            else {
                graphics.setColor(16777215);
                graphics.setFont(GameCanvas.smallFont);
                graphics.drawString(this.pauseMenuItems[i], 40, 30 + i * 16, 20);
            }
        }
    }

    /**
     * Draws the level, then nextExp followed by gold, joined by a glyph from the digits sheet
     * placed using the digit count that drawNumber returns. A nextExp of 1000 has 4 digits, so the
     * glyph goes at x 32 and gold starts at x 38.
     */
    private void drawStatus(final Graphics graphics) {
        this.drawClipped(graphics, GameCanvas.levelLabelImage, 2, 94, 0, 0, 21, 11, 20);
        this.drawNumber(graphics, 28, 97, this.level);
        final int digits = this.drawNumber(graphics, 3, 108, this.nextExp);
        this.drawClipped(graphics, GameCanvas.digitsImage, 4 + digits * 7, 108, 77, 0, 7, 7, 20);
        this.drawNumber(graphics, 6 + digits * 8, 108, this.gold);
    }

    /**
     * Shows up to five wrapped lines from scrollOffset. When the text has fewer than five, only
     * textLines lines are drawn.
     */
    public void drawGameIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        if (this.textLines >= 5) {
            for (int i = 0; i < 5; i++) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(this.wrappedLines[i + this.scrollOffset], 10, 16 + i * 18, 20);
            }
        }
        else {
            for (int i = 0; i < this.textLines; i++) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(this.wrappedLines[i + this.scrollOffset], 10, 16 + i * 18, 20);
            }
        }
        if (this.scrollOffset < this.textLines - 5) {
            this.drawDownArrow(graphics, 50, 115, 65280);
        }
        if (this.scrollOffset > 0) {
            this.drawUpArrow(graphics, 70, 115, 65280);
        }
    }

    /**
     * Uses the same layout as drawGameIntro, for the play page.
     */
    public void drawPlayIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        if (this.textLines >= 5) {
            for (int i = 0; i < 5; i++) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(this.wrappedLines[i + this.scrollOffset], 10, 16 + i * 18, 20);
            }
        }
        else {
            for (int i = 0; i < this.textLines; i++) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(this.wrappedLines[i + this.scrollOffset], 10, 16 + i * 18, 20);
            }
        }
        if (this.scrollOffset < this.textLines - 5) {
            this.drawDownArrow(graphics, 50, 115, 65280);
        }
        if (this.scrollOffset > 0) {
            this.drawUpArrow(graphics, 70, 115, 65280);
        }
    }

    /**
     * Always draws five lines of KEY_LINES, so that array needs at least scrollOffset + 5 entries.
     */
    public void drawKeyIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 5; i++) {
            graphics.setFont(GameCanvas.smallFont);
            graphics.setColor(16777215);
            graphics.drawString(GameConstants.KEY_LINES[i + this.scrollOffset], 20, 16 + i * 18, 20);
        }
        if (this.scrollOffset < this.textLines - 5) {
            this.drawDownArrow(graphics, 50, 115, 65280);
        }
        if (this.scrollOffset > 0) {
            this.drawUpArrow(graphics, 70, 115, 65280);
        }
    }

    /**
     * Uses the same layout as drawGameIntro, for the items page.
     */
    public void drawPropIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        if (this.textLines >= 5) {
            for (int i = 0; i < 5; i++) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(this.wrappedLines[i + this.scrollOffset], 10, 16 + i * 18, 20);
            }
        }
        else {
            for (int i = 0; i < this.textLines; i++) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(16777215);
                graphics.drawString(this.wrappedLines[i + this.scrollOffset], 10, 16 + i * 18, 20);
            }
        }
        if (this.scrollOffset < this.textLines - 5) {
            this.drawDownArrow(graphics, 50, 115, 65280);
        }
        if (this.scrollOffset > 0) {
            this.drawUpArrow(graphics, 70, 115, 65280);
        }
    }

    /**
     * Lists the four help topics, highlighting the one at menuCursor.
     */
    public void drawHelpMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = 0; i < this.introItems.length; i++) {
            if (this.menuCursor == i) {
                graphics.setFont(GameCanvas.smallFont);
                graphics.setColor(65280);
                graphics.drawString(this.introItems[i], 20, 30 + i * 16, 20);
            }
            else {
                graphics.setColor(16777215);
                graphics.setFont(GameCanvas.smallFont);
                graphics.drawString(this.introItems[i], 20, 30 + i * 16, 20);
            }
        }
    }

    public void drawHero(final Graphics graphics) {
        // States 3, 7 and 9 draw their skill instead of the hero sprite.
        if (this.actionState == 0) {
            this.drawFrame(graphics, GameCanvas.heroMoveImage, this.heroScreenX, this.heroScreenY, GameCanvas.heroFrame, 21, 32);
        }
        else if (this.actionState == 1) {
            // During the sword skill the attack pose shows on frames 0-1, 4-5 and 8-9 and the walk
            // pose otherwise, which makes the hero flicker for the first 12 frames.
            if (this.actionFrame < 12 && this.actionFrame % 4 < 2) {
                this.drawFrame(graphics, GameCanvas.heroAttackImage, this.heroScreenX, this.heroScreenY, (GameCanvas.heroFrame - 1) / 3 + 1, 30, 32);
            }
            else {
                this.drawFrame(graphics, GameCanvas.heroMoveImage, this.heroScreenX, this.heroScreenY, GameCanvas.heroFrame, 21, 32);
            }
            this.drawSwordSkill(graphics, (GameCanvas.heroFrame - 1) / 3);
        }
        else if (this.actionState == 2) {
            this.drawFrame(graphics, GameCanvas.heroMoveImage, this.heroScreenX, this.heroScreenY, GameCanvas.heroFrame, 21, 32);
            this.drawFlyingIcon(graphics);
        }
        else if (this.actionState == 3) {
            this.drawWhirlSkill(graphics, (GameCanvas.heroFrame - 1) / 3);
        }
        else if (this.actionState == 4) {
            this.drawFrame(graphics, GameCanvas.heroMoveImage, this.heroScreenX, this.heroScreenY, GameCanvas.heroFrame, 21, 32);
            this.drawRegenInfo(graphics);
        }
        else if (this.actionState == 6) {
            this.drawHeroInjured(graphics);
        }
        else if (this.actionState == 5) {
            this.drawHeroAttack(graphics, (GameCanvas.heroFrame - 1) / 3 + 1);
        }
        else if (this.actionState == 7) {
            this.drawBurstSkill(graphics);
        }
        else if (this.actionState == 9) {
            this.drawLightningSkill(graphics, (GameCanvas.heroFrame - 1) / 3);
        }
    }

    /**
     * Redraws object tiles that their tile set marks 2, so they appear over the hero, sprites and
     * effects. It uses the same 9x9 window as drawMap.
     */
    public void drawForeground(final Graphics graphics) {
        final int offsetX = GameCanvas.cameraX % 16;
        final int offsetY = GameCanvas.cameraY % 16;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                final int index = GameCanvas.cameraX / 16 + col + (GameCanvas.cameraY / 16 + row) * this.mapCols;
                final int tile = GameCanvas.mapData[index] / 100 % 100;
                if (this.isForegroundTile(GameCanvas.currentMap, tile)) {
                    graphics.drawImage(GameCanvas.tileImages[tile - 1], -offsetX + col * 16, -offsetY + row * 16, 20);
                }
            }
        }
    }

    /**
     * Shows the icon for the running timed pickup in the corner of the HUD.
     */
    private void drawPotionIcon(final Graphics graphics) {
        if (this.pickupState != 0) {
            this.drawClipped(graphics, GameCanvas.skillIconImage, 108, 98, 64, (this.pickupState - 1) * 16, 16, 16, 20);
        }
    }

    /**
     * The selected word is cut from mainMenuWordImage using menuWordFrames, and the two arrows
     * move 2 pixels outward while menuTick is 10 to 19.
     */
    public void drawMainMenu(final Graphics graphics) {
        graphics.drawImage(GameCanvas.mainMenuImage, 0, 0, 20);
        this.drawClipped(graphics, GameCanvas.mainMenuWordImage, 51, 110, 0, this.menuWordFrames[this.menuCursor][0], 61, this.menuWordFrames[this.menuCursor][1], 20);
        this.drawClipped(graphics, GameCanvas.arrowImage, 35 - GameCanvas.menuTick / 10 * 2, 110, 0, 0, 13, 14, 20);
        this.drawClipped(graphics, GameCanvas.arrowImage, 115 + GameCanvas.menuTick / 10 * 2, 110, 14, 0, 15, 14, 20);
    }

    // Map cells keep the ground tile in the last two digits and the object tile in the next two.
    public void drawMap(final Graphics graphics) {
        final int offsetX = GameCanvas.cameraX % 16;
        final int offsetY = GameCanvas.cameraY % 16;
        // A 9x9 block of 16-pixel cells spans 144 pixels, enough for the 128-pixel view at any
        // sub-tile offset. With cameraX 37, drawing starts at column 2 and shifts 5 pixels left.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                final int index = GameCanvas.cameraX / 16 + col + (GameCanvas.cameraY / 16 + row) * this.mapCols;
                // The ground layer is drawn first and the object layer on top of it. A zero in
                // either layer draws nothing.
                if (GameCanvas.mapData[index] % 100 != 0) {
                    graphics.drawImage(GameCanvas.tileImages[GameCanvas.mapData[index] % 100 - 1], col * 16 - offsetX, row * 16 - offsetY, 20);
                }
                final int tile = GameCanvas.mapData[index] / 100 % 100;
                if (tile != 0) {
                    graphics.drawImage(GameCanvas.tileImages[tile - 1], col * 16 - offsetX, row * 16 - offsetY, 20);
                }
            }
        }
    }

    /**
     * Two options, with the cursor and the arrows moved 18 pixels per row by optionCursor.
     */
    public void drawSoundMenu(final Graphics graphics) {
        graphics.drawImage(GameCanvas.optionsImage, 0, 0, 20);
        graphics.drawImage(GameCanvas.optionCursorImage, 15, 55 + this.optionCursor * 18, 20);
        graphics.drawImage(GameCanvas.soundTextImage, 35, 60, 20);
        this.drawClipped(graphics, GameCanvas.arrowImage, 15 - GameCanvas.menuTick / 10 * 2, 60 + this.optionCursor * 18, 0, 0, 13, 14, 20);
        this.drawClipped(graphics, GameCanvas.arrowImage, 95 + GameCanvas.menuTick / 10 * 2, 60 + this.optionCursor * 18, 14, 0, 15, 14, 20);
        this.drawSoftKeys(graphics, 0);
    }

    /**
     * Shows five wrapped lines starting at scrollIndex, which update advances every six ticks.
     * "Skip" is anchored by its bottom-right corner (BOTTOM | RIGHT = 40) at the corner of the
     * screen.
     */
    public void drawStory(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(GameCanvas.smallFont);
        for (int i = 0; i < 5; i++) {
            graphics.setFont(GameCanvas.smallFont);
            graphics.setColor(16777215);
            graphics.drawString(this.wrappedLines[i + this.scrollIndex], 10, 16 + 18 * i, 20);
            graphics.setClip(0, 0, 128, 128);
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.drawString("Skip", 128, 128, 40);
    }

    /**
     * Draws the soft key marks in the bottom corners: the left mark for mode 0, the right mark for
     * modes 1 and 5, and both for modes 2 to 4.
     */
    private void drawSoftKeys(final Graphics graphics, final int mode) {
        switch (mode) {
            case 0: {
                this.drawClipped(graphics, GameCanvas.softKeyImage, 0, 116, 0, 0, 12, 12, 20);
                break;
            }
            case 1: {
                this.drawClipped(graphics, GameCanvas.softKeyImage, 116, 116, 12, 0, 12, 12, 20);
                break;
            }
            case 2: {
                this.drawClipped(graphics, GameCanvas.softKeyImage, 0, 116, 0, 0, 12, 12, 20);
                this.drawClipped(graphics, GameCanvas.softKeyImage, 116, 116, 12, 0, 12, 12, 20);
                break;
            }
            case 3: {
                this.drawClipped(graphics, GameCanvas.softKeyImage, 0, 116, 0, 0, 12, 12, 20);
                this.drawClipped(graphics, GameCanvas.softKeyImage, 116, 116, 12, 0, 12, 12, 20);
                break;
            }
            case 4: {
                this.drawClipped(graphics, GameCanvas.softKeyImage, 0, 116, 0, 0, 12, 12, 20);
                this.drawClipped(graphics, GameCanvas.softKeyImage, 116, 116, 12, 0, 12, 12, 20);
                break;
            }
            case 5: {
                this.drawClipped(graphics, GameCanvas.softKeyImage, 116, 116, 12, 0, 12, 12, 20);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws one of six hero poses from poseImage. Poses 2 and 3 stack three frames 4 pixels apart
     * to leave a trail below or above the main frame.
     */
    public void drawBossPose(final Graphics graphics, final int pose, final int x, final int y) {
        switch (pose) {
            case 0: {
                this.drawPoseFrame(graphics, x, y, 0);
                break;
            }
            case 1: {
                this.drawPoseFrame(graphics, x, y, 1);
                break;
            }
            case 2: {
                this.drawPoseFrame(graphics, x, y + 8, 3);
                this.drawPoseFrame(graphics, x, y + 4, 2);
                this.drawPoseFrame(graphics, x, y, 1);
                break;
            }
            case 3: {
                this.drawPoseFrame(graphics, x, y - 8, 6);
                this.drawPoseFrame(graphics, x, y - 4, 5);
                this.drawPoseFrame(graphics, x, y, 4);
                break;
            }
            case 4: {
                this.drawPoseFrame(graphics, x, y, 4);
                break;
            }
            case 5: {
                this.drawPoseFrame(graphics, x, y, 7);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the bar background, then each slot's icon: blinking when ready and growing when
     * cooling. Slots not yet granted show only the background.
     */
    private void drawSkillBar(final Graphics graphics) {
        this.drawClipped(graphics, GameCanvas.skillIconImage, 64, 0, 0, 32, 64, 16, 20);
        for (int i = 0; i < 4; i++) {
            if (this.skillReady[i]) {
                this.drawClipped(graphics, GameCanvas.skillIconImage, i * 16 + 64, 0, i * 16, this.skillBlink / 10 * 16, 16, 16, 20);
            }
            else if (this.skillCooling[i]) {
                // The cooling icon width is skillCooldowns / 50, growing from 0 to 16 px. For
                // example, 400 ticks shows 8 px.
                this.drawClipped(graphics, GameCanvas.skillIconImage, i * 16 + 64, 0, i * 16, 16, (int) (this.skillCooldowns[i] / 50L), 16, 20);
            }
        }
    }

    public void drawPoseFrame(final Graphics graphics, final int x, final int y, final int frame) {
        this.drawClipped(graphics, GameCanvas.poseImage, x, y, this.poseFrames[frame][0], this.poseFrames[frame][1], this.poseFrames[frame][2], this.poseFrames[frame][3], 20);
    }

    /**
     * Draws the decimal digits of value as 7-pixel glyphs, with digit d taken from x d * 7 of the
     * digits sheet. It returns the number of characters, so callers can place what comes next.
     */
    private int drawNumber(final Graphics graphics, final int x, final int y, final int value) {
        final String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            final int digit = text.charAt(i) - '0';
            this.drawClipped(graphics, GameCanvas.digitsImage, x + i * 7, y, digit * 7, 0, 7, 7, 20);
        }
        return text.length();
    }

    /**
     * A downward triangle 9 pixels wide and five rows tall, built from shrinking lines.
     */
    public void drawDownArrow(final Graphics graphics, final int x, final int y, final int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + 8, y);
        graphics.drawLine(x + 1, y + 1, x + 7, y + 1);
        graphics.drawLine(x + 2, y + 2, x + 6, y + 2);
        graphics.drawLine(x + 3, y + 3, x + 5, y + 3);
        graphics.drawLine(x + 4, y + 4, x + 4, y + 4);
    }

    public void drawUpArrow(final Graphics graphics, final int x, final int y, final int color) {
        graphics.setColor(color);
        graphics.drawLine(x + 4, y, x + 4, y);
        graphics.drawLine(x + 3, y + 1, x + 5, y + 1);
        graphics.drawLine(x + 2, y + 2, x + 6, y + 2);
        graphics.drawLine(x + 1, y + 3, x + 7, y + 3);
        graphics.drawLine(x, y + 4, x + 8, y + 4);
    }

    /**
     * Drawing order: hit points, level and gold, skill bar, then the pickup icon.
     */
    private void drawHud(final Graphics graphics) {
        this.drawBlood(graphics);
        this.drawStatus(graphics);
        this.drawSkillBar(graphics);
        this.drawPotionIcon(graphics);
    }

    public void drawSplash(final Graphics graphics) {
        graphics.drawImage(GameCanvas.splashImage, 0, 0, 20);
    }

    /**
     * Runs 20 frames, then finishSkill(0) either starts the cooldown or sends the new icon to the
     * bar.
     */
    private void updateSwordSkill() {
        ++this.actionFrame;
        if (this.actionFrame == 20) {
            this.actionFrame = 0;
            this.waitingFlag = false;
            this.finishSkill(0);
        }
    }

    /**
     * After 10 ticks the icon has reached its slot, so the skill becomes ready and the hero goes
     * back to idle.
     */
    private void updateFlyingIcon() {
        this.heroDrawX += this.slideX;
        this.heroDrawY += this.slideY;
        ++this.animTick;
        if (this.animTick == 10) {
            this.actionState = 0;
            this.skillReady[this.selectedSlot] = true;
            this.selectedSlot = 0;
            this.animTick = 0;
            this.heroDrawX = 0;
            this.heroDrawY = 0;
            this.slideX = 0;
            this.slideY = 0;
        }
    }

    /**
     * Ends after frame 12, lowering lives and clearing whirlActive before calling finishSkill(1).
     */
    private void updateWhirlSkill() {
        ++this.actionFrame;
        if (this.actionFrame > 12) {
            this.actionFrame = 0;
            --this.lives;
            GameCanvas.whirlActive = false;
            this.finishSkill(1);
        }
    }

    /**
     * Floats the label up 4 pixels a tick, and on the 15th tick heals 30% of maxHp, capped at
     * maxHp. With maxHp 500 and hp 420, hp becomes 570 and is cut back to 500.
     */
    private void updateHealItem() {
        this.heroDrawY -= 4;
        ++this.animTick;
        if (this.animTick == 15) {
            this.heroDrawX = 0;
            this.heroDrawY = 0;
            this.animTick = 0;
            this.actionState = 0;
            this.hp += this.maxHp * 3 / 10;
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
        }
    }

    /**
     * The short attack lasts two ticks.
     */
    private void updateShortAttack() {
        ++this.actionFrame;
        if (this.actionFrame == 2) {
            this.actionFrame = 0;
            this.waitingFlag = false;
            this.actionState = 0;
        }
    }

    // Attack kinds 42 and 71 push the hero back for a longer time.
    private void updateInjured() {
        ++this.actionFrame;
        // Ordinary hits end after 4 ticks, and kinds 42 and 71 after 6. Leaving the state always
        // sets moveStep to 4.
        if (this.attackKind != 42 && this.attackKind != 71 && this.actionFrame > 3 || (this.attackKind == 42 || this.attackKind == 71) && this.actionFrame > 5) {
            this.actionFrame = 0;
            this.actionState = 0;
            this.moveStep = 4;
            this.knockbackDirection = -1;
            return;
        }
        if (this.attackKind == 42 || this.attackKind == 71) {
            // The push grows every tick: from moveStep 6 the hero is moved 8, 10, 12, 14 and 16
            // pixels. The moves go through tryMove, so walls still stop the hero.
            this.moveStep += 2;
            this.moveHero(this.knockbackDirection);
        }
    }

    /**
     * Ends after frame 30 and drops the burst points.
     */
    private void updateBurstSkill() {
        ++this.actionFrame;
        if (this.actionFrame > 30) {
            this.actionFrame = 0;
            this.burstPositions = null;
            this.finishSkill(3);
        }
    }

    /**
     * Ends after frame 24, lowering lives and clearing lightningActive.
     */
    private void updateLightningSkill() {
        ++this.actionFrame;
        if (this.actionFrame > 24) {
            this.actionFrame = 0;
            --this.lives;
            GameCanvas.lightningActive = false;
            this.finishSkill(2);
        }
    }

    /**
     * Advances the running action by one step. handleInput calls it only while actionState is
     * non-zero during play, so actions advance every frame whether or not keys are held.
     */
    private void updateAction(final int state) {
        switch (state) {
            case 1: {
                this.updateSwordSkill();
                break;
            }
            case 2: {
                this.updateFlyingIcon();
                break;
            }
            case 3: {
                this.updateWhirlSkill();
                break;
            }
            case 4: {
                this.updateHealItem();
                break;
            }
            case 5: {
                this.updateShortAttack();
                break;
            }
            case 6: {
                this.updateInjured();
                break;
            }
            case 7: {
                this.updateBurstSkill();
                break;
            }
            case 9: {
                this.updateLightningSkill();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A slot that was ready moves to cooling and its images are released. Otherwise the icon flies
     * to the bar and the images stay loaded.
     */
    private void finishSkill(final int slot) {
        if (this.skillReady[slot]) {
            this.skillReady[slot] = false;
            this.skillCooling[slot] = true;
            this.releaseSkillImages(slot);
            this.actionState = 0;
        }
        else {
            this.flyIconToSlot(slot);
        }
    }

    /**
     * Collects the pickup sprite in enemies[index]. Kind 0 or 1 starts a timed boost, kind 2
     * starts the heal animation and kind 3 grants a skill; the sprite's exp is then added to gold
     * and its slot is cleared.
     */
    void pickUpItem(final int index) {
        // Kinds 0 and 1 map to pickupState 2 and 1. They start only when no timed pickup is
        // running and no skill (states 1, 3, 7, 9) is playing. Otherwise the pickup is still
        // consumed and its reward still paid.
        if (this.enemies[index].kind < 2) {
            if (this.actionState != 1 && this.actionState != 3 && this.actionState != 7 && this.actionState != 9 && this.pickupState == 0) {
                this.pickupState = 1 - this.enemies[index].kind + 1;
                if (this.pickupState == 1) {
                    this.moveStep = this.speedMoveStep;
                    // pickupDuration is the effect's duration in ticks, counted by pickupTimer in
                    // updateStats. That is 100 ticks for state 1 and 1000 for state 2.
                    this.pickupDuration = 100;
                }
                else if (this.pickupState == 2) {
                    this.heroDamage += this.powerBonus;
                    this.pickupDuration = 1000;
                }
            }
        }
        else if (this.enemies[index].kind == 2) {
            if (this.actionState != 1 && this.actionState != 3 && this.actionState != 7 && this.actionState != 9) {
                this.heroDrawX = this.heroX - GameCanvas.cameraX - 8;
                this.heroDrawY = this.heroY - GameCanvas.cameraY;
                this.actionState = 4;
            }
        }
        else if (this.enemies[index].kind == 3) {
            // A skill pickup taken while the hero is busy is used up without granting anything,
            // and skillsGranted stays the same.
            this.itemPending = false;
            if (this.actionState == 0) {
                this.heroDrawX = this.enemies[index].x - GameCanvas.cameraX + 8;
                this.heroDrawY = this.enemies[index].y - GameCanvas.cameraY + 16;
                // Skills are granted in the order 0, 1, 3, 2. For example, skillsGranted 2 gives
                // castSkill(5 - 2) = castSkill(3).
                if (this.skillsGranted > 1) {
                    this.castSkill(5 - this.skillsGranted);
                }
                else {
                    this.castSkill(this.skillsGranted);
                }
                ++this.skillsGranted;
            }
        }
        // Gold also acts as experience, since updateStats levels up once it passes nextExp.
        this.gold += this.enemies[index].exp;
        this.enemies[index] = null;
    }

    // State 15 marks a defeated enemy.
    public void updateEnemies() {
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i] != null && this.enemies[i].state != 15) {
                // Each live sprite is given the hero's current map position.
                this.enemies[i].update(this.heroX, this.heroY);
            }
            if (this.enemies[i] != null && this.enemies[i].state == 15) {
                --this.enemyCount;
                ++this.killCount;
                this.enemies[i] = null;
                // The 51st defeat switches to the win screen and ends the scan for this tick.
                if (this.killCount > 50) {
                    this.gameState = 35;
                    return;
                }
            }
        }
    }

    /**
     * Drops the dialog buffer and images so they can be collected. drawDialog and typeNextChar
     * need loadDialogImages again before they can run.
     */
    public void releaseDialog() {
        this.bufferImage = null;
        this.bufferGraphics = null;
        GameCanvas.dialogImage = null;
        GameCanvas.portraitImageA = null;
        GameCanvas.portraitImageB = null;
        GameCanvas.portraitImageC = null;
    }

    /**
     * Frees the images of the screen being left (1 splash, 34 play, 46 main menu) and then asks
     * for a garbage collection.
     */
    private void releaseImages(final int screen) {
        switch (screen) {
            case 1: {
                GameCanvas.splashImage = null;
                break;
            }
            case 34: {
                GameCanvas.mapTileImage = null;
                GameCanvas.heroMoveImage = null;
                GameCanvas.heroAttackImage = null;
                GameCanvas.heroInjuredImage = null;
                GameCanvas.enemyImage = null;
                GameCanvas.enemyAttackImage = null;
                GameCanvas.enemyDeadImage = null;
                break;
            }
            case 46: {
                GameCanvas.mainMenuImage = null;
                GameCanvas.mainMenuWordImage = null;
                GameCanvas.arrowImage = null;
                break;
            }
            default: {
                break;
            }
        }
        System.gc();
    }

    /**
     * Drops the sheets that loadSkillImages read for a skill. Skills 1 and 2 share the aura, so
     * releasing either one clears it.
     */
    public void releaseSkillImages(final int skill) {
        switch (skill) {
            case 0: {
                GameCanvas.swordImage = null;
                break;
            }
            case 1: {
                GameCanvas.whirlImage = null;
                GameCanvas.auraImage = null;
                break;
            }
            case 2: {
                GameCanvas.auraImage = null;
                GameCanvas.lightningImage = null;
                break;
            }
            case 3: {
                GameCanvas.burstImage = null;
                GameCanvas.poseImage = null;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Per-tick logic for the timed screens. Play runs its systems here, while its keys and actions
     * are handled in handleInput.
     */
    public void update() {
        switch (this.gameState) {
            case 1: {
                ++GameCanvas.menuTick;
                // On the splash, after 10 ticks loadStep counts up to 9. The menu images then
                // load, the splash is released and the logo screen (11) follows.
                if (GameCanvas.menuTick > 10) {
                    ++GameCanvas.menuTick;
                    ++this.loadStep;
                    if (this.loadStep > 8) {
                        GameCanvas.mainMenuImage = this.loadImage(GameCanvas.mainMenuImage, "mainmenu");
                        GameCanvas.mainMenuWordImage = this.loadImage(GameCanvas.mainMenuWordImage, "mainmenuword");
                        GameCanvas.menuTick = 0;
                        this.loadStep = 0;
                        this.releaseImages(1);
                        this.gameState = 11;
                    }
                }
                break;
            }
            case 10: {
                ++GameCanvas.menuTick;
                // The story scrolls one line every six ticks and moves to game loading once
                // scrollIndex + 8 passes the line count.
                if (GameCanvas.menuTick > 5) {
                    GameCanvas.menuTick = 0;
                    ++this.scrollIndex;
                }
                if (this.scrollIndex + 8 > this.textLineCount) {
                    this.scrollIndex = 0;
                    this.releaseImages(46);
                    this.gameState = 56;
                }
                break;
            }
            case 11: {
                ++GameCanvas.menuTick;
                // The logo shows for 41 ticks, then the main menu opens.
                if (GameCanvas.menuTick > 40) {
                    GameCanvas.menuTick = 0;
                    GameCanvas.logoImage = null;
                    this.gameState = 46;
                }
                break;
            }
            case 34: {
                // Play waits while the intro dialog is open.
                if (this.dialogDone) {
                    this.updateGame();
                    this.updateEnemies();
                    this.updateStats();
                    this.updateEffects();
                }
                break;
            }
            case 35:
            case 36: {
                ++this.sceneTick;
                // End scenes hold for 60 ticks. The play images are released at the 10th tick
                // after that, and loadStep then counts to 9 before the menu images load and the
                // main menu opens.
                if (this.sceneTick > 60) {
                    ++GameCanvas.menuTick;
                    if (GameCanvas.menuTick == 10) {
                        this.releaseImages(34);
                    }
                    if (GameCanvas.menuTick > 10) {
                        ++GameCanvas.menuTick;
                        ++this.loadStep;
                        if (this.loadStep > 8) {
                            GameCanvas.menuTick = 0;
                            this.loadStep = 0;
                            GameCanvas.mainMenuImage = this.loadImage(GameCanvas.mainMenuImage, "mainmenu");
                            GameCanvas.mainMenuWordImage = this.loadImage(GameCanvas.mainMenuWordImage, "mainmenuword");
                            GameCanvas.arrowImage = this.loadImage(GameCanvas.arrowImage, "arrow");
                            this.gameState = 46;
                            this.menuCursor = 0;
                            this.sceneTick = 0;
                        }
                    }
                }
                break;
            }
            case 46: {
                ++GameCanvas.menuTick;
                // Menu screens cycle menuTick from 0 to 19 to animate the arrows.
                GameCanvas.menuTick %= 20;
                break;
            }
            case 47: {
                ++GameCanvas.menuTick;
                GameCanvas.menuTick %= 20;
                break;
            }
            case 48: {
                ++GameCanvas.menuTick;
                GameCanvas.menuTick %= 20;
                break;
            }
            case 53: {
                ++GameCanvas.menuTick;
                GameCanvas.menuTick %= 20;
                break;
            }
            case 56: {
                // The loading screen runs 25 ticks, but loadGameStep only acts on steps 0-12. paint
                // shows the progress marks up to step 14.
                this.loadResources(34);
                ++this.loadStep;
                if (this.loadStep > 24) {
                    // selectedMenu 0 starts a new game. Values 1 and 2 go through the stage name
                    // screen (8) with fadeTimer at 20.
                    if (this.selectedMenu == 0) {
                        this.resetProgress();
                        this.startNewGame();
                        this.gameState = 34;
                    }
                    else if (this.selectedMenu == 1) {
                        this.gameState = 8;
                        this.fadeTimer = 20;
                    }
                    else if (this.selectedMenu == 2) {
                        this.gameState = 8;
                        this.fadeTimer = 20;
                    }
                    this.loadStep = 0;
                }
                break;
            }
            case 57: {
                this.loadResources(46);
                ++this.loadStep;
                // Menu loading runs 16 steps, of which loadMenuStep acts on 0 to 8, then opens the
                // pause menu.
                if (this.loadStep > 15) {
                    this.loadStep = 0;
                    this.gameState = 47;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Up (0x2000) and down (0x8000) wrap the cursor over four items, and 0x10000, 0x400 or 0x20
     * activates the selected item.
     */
    private void handlePauseMenuKeys() {
        if ((GameCanvas.keyMask & 0x2000) != 0) {
            this.menuCursor = this.menuCursor == 0 ? 3 : this.menuCursor - 1;
            GameCanvas.keyMask &= ~0x2000;
        }
        else if ((GameCanvas.keyMask & 0x8000) != 0) {
            this.menuCursor = this.menuCursor == 3 ? 0 : this.menuCursor + 1;
            GameCanvas.keyMask &= ~0x8000;
        }
        else if ((GameCanvas.keyMask & 0x10000) != 0 || (GameCanvas.keyMask & 0x400) != 0 || (GameCanvas.keyMask & 0x20) != 0) {
            switch (this.menuCursor) {
                case 0: {
                    // Resume checks the cheat digits, which also clears keyMask, and returns to
                    // play with selectedMenu set to 2.
                    this.checkCheatCodes();
                    this.gameState = 34;
                    this.selectedMenu = 2;
                    break;
                }
                case 1: {
                    this.menuCursor = 0;
                    this.returnScreen = 47;
                    this.gameState = 48;
                    break;
                }
                case 2: {
                    this.menuCursor = 0;
                    // Going back to the main menu frees the play images and reloads the menu
                    // images at once, with no loading screen.
                    this.releaseImages(34);
                    GameCanvas.mainMenuImage = this.loadImage(GameCanvas.mainMenuImage, "mainmenu");
                    GameCanvas.mainMenuWordImage = this.loadImage(GameCanvas.mainMenuWordImage, "mainmenuword");
                    GameCanvas.arrowImage = this.loadImage(GameCanvas.arrowImage, "arrow");
                    this.gameState = 46;
                    break;
                }
                case 3: {
                    this.exitRequested = true;
                    break;
                }
                default: {
                    break;
                }
            }
            GameCanvas.keyMask &= ~0x10000;
            GameCanvas.keyMask &= ~0x400;
            GameCanvas.keyMask &= ~0x20;
        }
    }

    /**
     * Returns an x, y offset, each value between -15 and 15.
     */
    public int[] randomOffset() {
        final int[] offset = new int[2];
        offset[0] = this.randomRange(0, 30) - 15;
        offset[1] = this.randomRange(0, 30) - 15;
        return offset;
    }

    // Returns the first count values of a shuffled 0..range-1 sequence.
    public int[] randomPick(final int count, final int range) {
        final int[] values = new int[range];
        final int[] picked = new int[count];
        for (int i = 0; i < range; i++) {
            values[i] = i;
        }
        // Fisher-Yates shuffle from the top: each position swaps with a random index at or below
        // it. count must not be larger than range.
        for (int i = range - 1; i > 0; i--) {
            final int swapIndex = this.randomRange(0, i);
            final int swap = values[i];
            values[i] = values[swapIndex];
            values[swapIndex] = swap;
        }
        for (int i = 0; i < count; i++) {
            picked[i] = values[i];
        }
        return picked;
    }

    /**
     * The >>> 1 makes the value non-negative before the remainder, so the result runs from min to
     * max inclusive. randomRange(0, 30) takes a remainder by 31, giving 0 to 30.
     */
    public int randomRange(final int min, final int max) {
        return (GameCanvas.random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * For a positive bound, Math.abs of the remainder gives 0 to bound - 1.
     */
    public static int randomBelow(final int bound) {
        return Math.abs(GameCanvas.random.nextInt() % bound);
    }

    private void idleStep() {}

    // The speaker's name ends with a full-width colon.
    private int findSpeakerEnd(final String line) {
        int end;
        // Returns the colon's index, and speakerName keeps the colon.
        for (end = 0; line.charAt(end) != '\uff1a'; end++) {}
        this.speakerName = line.substring(0, end + 1);
        return end;
    }

    /**
     * Back (0x800) leaves to the main menu or the pause menu according to returnScreen. The select
     * bits open a page: topics 0, 1 and 3 wrap their text to 108 pixels to set textLines, and
     * topic 2 uses the length of KEY_LINES.
     */
    private void handleHelpKeys() {
        if ((GameCanvas.keyMask & 0x2000) != 0) {
            this.menuCursor = this.menuCursor == 0 ? 3 : this.menuCursor - 1;
            GameCanvas.keyMask &= ~0x2000;
        }
        else if ((GameCanvas.keyMask & 0x8000) != 0) {
            this.menuCursor = this.menuCursor == 3 ? 0 : this.menuCursor + 1;
            GameCanvas.keyMask &= ~0x8000;
        }
        else if ((GameCanvas.keyMask & 0x10000) == 0 && (GameCanvas.keyMask & 0x20) == 0 && (GameCanvas.keyMask & 0x400) == 0) {
            if ((GameCanvas.keyMask & 0x800) != 0) {
                if (this.returnScreen == 46) {
                    this.menuCursor = 0;
                    this.gameState = 46;
                }
                else {
                    this.menuCursor = 0;
                    this.gameState = 47;
                }
                GameCanvas.keyMask &= ~0x800;
            }
        }
        else {
            switch (this.menuCursor) {
                case 0: {
                    this.gameState = 49;
                    this.textLines = this.wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
                            108);
                    break;
                }
                case 1: {
                    this.textLines = this.wrapText("This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player\u2019s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.",
                            108);
                    this.gameState = 50;
                    break;
                }
                case 2: {
                    this.textLines = GameConstants.KEY_LINES.length;
                    this.gameState = 51;
                    break;
                }
                case 3: {
                    this.textLines = this.wrapText("The player has four magic skills: monomer attack\u3001colony attack\u3001closing attack\u3001full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.",
                            108);
                    this.gameState = 52;
                    break;
                }
                default: {
                    break;
                }
            }
            GameCanvas.keyMask &= ~0x10000;
            GameCanvas.keyMask &= ~0x400;
        }
    }

    /**
     * One play step. When hp is 0 or less, it switches to game over, reloads the last save and
     * writes it back. Otherwise it checks the portals and reopens all four movement flags for the
     * next tick.
     */
    public void updateGame() {
        if (this.hp <= 0) {
            this.gameState = 36;
            this.loadGame();
            this.saveGame();
            return;
        }
        this.checkStagePortals();
        this.autoAttack = false;
        GameCanvas.canMoveLeft = true;
        GameCanvas.canMoveRight = true;
        GameCanvas.canMoveUp = true;
        GameCanvas.canMoveDown = true;
    }

    /**
     * Called by the platform when the canvas is hidden. Play pauses into state 55, and the 0x800
     * key is needed to resume.
     */
    public void hideNotify() {
        this.running = false;
        if (this.gameState == 34) {
            this.gameState = 55;
        }
    }

    /**
     * Half-open test: the point must lie in [rectX, rectX + width) by [rectY, rectY + height), so
     * an empty rectangle contains no point.
     */
    public boolean contains(final int x, final int y, final int rectX, final int rectY, final int width, final int height) {
        if (x >= rectX && y >= rectY) {
            return x < rectX + width && y < rectY + height;
        }
        return false;
    }

    /**
     * Starts the first line of DIALOGS[index]: it lays out the first page, paints the box and
     * speaker, and turns on typing for typeNextChar.
     */
    private void startDialog(final int index) {
        this.lineTexts = GameConstants.DIALOGS[index];
        this.nextLine();
        this.nextPage();
        this.drawSpeaker();
        this.typing = true;
    }

    /**
     * The text box spans x 15 to 92, and with 6-pixel characters charsPerLine is 77 / 6 + 1 = 13.
     */
    private void initTextLayout() {
        this.textLeft = 15;
        this.textTop = 90;
        this.textRight = 92;
        this.charsPerLine = (this.textRight - this.textLeft) / this.charSpacing + 1;
    }

    /**
     * Creates the 128x44 box buffer, then reads the box image and three portraits from dialog.bin
     * in their stored order. An exception is printed and leaves any fields not yet read as they
     * were.
     */
    public void loadDialogImages() {
        try {
            this.bufferImage = Image.createImage(128, 44);
            this.bufferGraphics = this.bufferImage.getGraphics();
            final InputStream stream = this.openResource("/images/dialog.bin");
            GameCanvas.dialogImage = this.readSizedPng(stream);
            GameCanvas.portraitImageA = this.readSizedPng(stream);
            GameCanvas.portraitImageB = this.readSizedPng(stream);
            GameCanvas.portraitImageC = this.readSizedPng(stream);
            stream.close();
            // The story dropped the arrow, which drawDialog shows when a page is typed.
            GameCanvas.arrowImage = this.loadImage(GameCanvas.arrowImage, "arrow");
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the skill's sheets, then maps skill 0 to state 1, 1 to state 3, 2 to state 9 and 3 to
     * state 7. The burst also fixes its ten points at this moment.
     */
    private void castSkill(final int skill) {
        this.loadSkillImages(skill);
        this.actionFrame = 0;
        switch (skill) {
            case 0: {
                this.actionState = 1;
                break;
            }
            case 1: {
                this.actionState = 3;
                break;
            }
            case 2: {
                this.actionState = 9;
                break;
            }
            case 3: {
                this.actionState = 7;
                this.initBurstPositions();
                break;
            }
            default: {
                break;
            }
        }
    }

    // Moves the skill icon to its slot in the skill bar over ten frames.
    private void flyIconToSlot(final int slot) {
        // Steps are whole pixels. From heroDrawX 50 to slot 1 at x 80 the step is 3, so the icon
        // lands at 80 after 10 ticks; a gap not divisible by 10 falls short by the remainder.
        this.slideX = (64 + slot * 16 - this.heroDrawX) / 10;
        this.slideY = (0 - this.heroDrawY) / 10;
        this.selectedSlot = slot;
        this.actionState = 2;
    }

    // Creates sprites for the spawn markers stored above 10000 in each map cell.
    public void spawnEnemies() {
        // All 20 enemy slots are cleared, and new sprites fill slots from 0 upward. A map can take
        // at most 20 spawning markers.
        for (int i = 0; i < 20; i++) {
            this.enemies[i] = null;
        }
        this.hasSave = false;
        this.bossFlag = false;
        this.enemySlots = 0;
        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                final int index = col + row * this.mapCols;
                final int kind = GameCanvas.mapData[index] / 10000;
                int spawn = 1;
                if (kind != 0 && kind < 10) {
                    // Facing runs 0, 1, 2, 3, then repeats 3 once while the counter resets, giving
                    // 0, 1, 2, 3, 3, 0, 1 and so on. The counter carries over between maps.
                    if (this.nextSpawnFacing < 4) {
                        this.spawnFacing = this.nextSpawnFacing++ % 4;
                    }
                    else {
                        this.nextSpawnFacing = 0;
                    }
                    int enemyLevel = 0;
                    // The level comes from STAGE_ENEMY_LEVELS by map and kind; the table is
                    // 1-based and the value is clamped at 0. Kinds 7 to 9 keep level 0.
                    if (kind < 7) {
                        enemyLevel = GameConstants.STAGE_ENEMY_LEVELS[GameCanvas.currentMap][kind - 1] - 1;
                        if (enemyLevel < 0) {
                            enemyLevel = 0;
                        }
                    }
                    int health = 0;
                    int attack = 0;
                    int reward = 0;
                    if (kind == 1) {
                        // Each stat table holds rows of health, attack and reward by level. Health
                        // and attack are divided by 10, and reward is used as it is. Kinds 8 and 9
                        // get zero stats here.
                        health = GameConstants.ENEMY1_STATS[0][enemyLevel] / 10;
                        attack = GameConstants.ENEMY1_STATS[1][enemyLevel] / 10;
                        reward = GameConstants.ENEMY1_STATS[2][enemyLevel];
                    }
                    else if (kind == 2) {
                        health = GameConstants.ENEMY2_STATS[0][enemyLevel] / 10;
                        attack = GameConstants.ENEMY2_STATS[1][enemyLevel] / 10;
                        reward = GameConstants.ENEMY2_STATS[2][enemyLevel];
                    }
                    else if (kind < 5) {
                        health = GameConstants.ENEMY3_STATS[0][enemyLevel] / 10;
                        attack = GameConstants.ENEMY3_STATS[1][enemyLevel] / 10;
                        reward = GameConstants.ENEMY3_STATS[2][enemyLevel];
                    }
                    else if (kind < 7) {
                        health = GameConstants.ENEMY4_STATS[0][enemyLevel] / 10;
                        attack = GameConstants.ENEMY4_STATS[1][enemyLevel] / 10;
                        reward = GameConstants.ENEMY4_STATS[2][enemyLevel];
                    }
                    else if (kind == 7) {
                        // Kind 7 health comes from bossHealth for the current map, and its attack
                        // and reward are fixed. Set events on maps 1 and 7 stop it from spawning
                        // again.
                        health = this.bossHealth[GameCanvas.currentMap];
                        attack = 100;
                        reward = 300;
                        if (GameCanvas.currentMap == 1 && this.stageEvents[1][3] || GameCanvas.currentMap == 7 && this.stageEvents[7][2]) {
                            spawn = 0;
                        }
                    }
                    if (kind == 8) {
                        if (!this.bonusAlive[GameCanvas.currentMap]) {
                            spawn = 0;
                        }
                    }
                    else if (kind == 7 && !this.bossAlive[GameCanvas.currentMap]) {
                        spawn = 0;
                    }
                    if (spawn != 0) {
                        this.enemies[this.enemySlots] = new Sprite(this, kind, col * 16, row * 16, this.spawnFacing, health, attack, reward, this.enemySlots);
                        ++this.enemySlots;
                        // The marker is removed from mapData, so running spawnEnemies again on the
                        // same data creates nothing; loadMap rebuilds the data.
                        GameCanvas.mapData[index] -= kind * 10000;
                    }
                }
            }
        }
    }

    /**
     * Restores new-game progress: stage locks from STAGE_OPEN, every boss and bonus back, events
     * cleared, level 1 with 100 of 500 hit points, no gold, and every skill slot neither ready nor
     * cooling.
     */
    public void resetProgress() {
        for (int i = 0; i < 8; i++) {
            this.stageUnlocked[i] = GameConstants.STAGE_OPEN[i];
            this.bossAlive[i] = true;
            this.bonusAlive[i] = true;
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < this.stageEvents[i].length; j++) {
                this.stageEvents[i][j] = false;
            }
        }
        this.level = 1;
        this.maxHp = 500;
        this.hp = 100;
        this.nextExp = 1000;
        this.gold = 0;
        this.savedStage = 0;
        this.currentStage = 0;
        this.actionState = 0;
        this.killCount = 0;
        for (int i = 0; i < 4; i++) {
            this.skillCooldowns[i] = 0L;
            this.skillReady[i] = false;
            this.skillCooling[i] = false;
        }
        this.heroDamage = this.levelDamageTable[this.level - 1];
    }

    /**
     * Inclusive overlap of an 8x32 box at (x, y) with the hero's 8x32 box at (heroX, heroY).
     */
    public boolean hitsHero(final int x, final int y) {
        return this.heroX <= x + 8 && this.heroX + 8 >= x && this.heroY <= y + 32 && this.heroY + 32 >= y;
    }

    /**
     * The same test, with the effect box widened to 144x20 for the beam.
     */
    public boolean hitsHeroByBeam(final int x, final int y) {
        return this.heroX <= x + 144 && this.heroX + 8 >= x && this.heroY <= y + 20 && this.heroY + 32 >= y;
    }

    private void openDialog() {
        // The dialog only starts while dialogDone is false. The constructor sets it true, and
        // finishing a dialog sets it true again.
        if (!this.dialogDone) {
            this.loadDialogImages();
            this.startDialog(this.savedStage);
        }
    }

    /**
     * Tests the point (x + 8, y + 24), the middle of the hero's lower half, against the stage's
     * entry rectangle.
     */
    public boolean atStageEntry(final int x, final int y, final int stage) {
        if (this.contains(x + 8, y + 16 + 8, this.stageEntries[stage][0], this.stageEntries[stage][1], this.stageEntries[stage][2], this.stageEntries[stage][3])) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same foot point as atStageEntry, tested against the exit rectangle.
     */
    public boolean atStageExit(final int x, final int y, final int stage) {
        if (this.contains(x + 8, y + 16 + 8, this.stageExits[stage][0], this.stageExits[stage][1], this.stageExits[stage][2], this.stageExits[stage][3])) {
            return true;
        }
        return false;
    }

    /**
     * True from 32 pixels left of and above the view up to its right and bottom edges, so sprites
     * entering from the top or left still draw.
     */
    public boolean isOnScreen(final int x, final int y) {
        if (x >= GameCanvas.cameraX - 32 && y >= GameCanvas.cameraY - 32) {
            return x < GameCanvas.cameraX + 128 && y < GameCanvas.cameraY + 128;
        }
        return false;
    }

    /**
     * Tests whether a 14x14 box one step ahead at foot level is open. The step is applied only if
     * the position passes the edge test for that direction; otherwise the target stays (0, 0) and
     * that cell is the one tested.
     */
    public boolean canMove(final int x, final int y, final int direction, final int step) {
        boolean free = false;
        this.moveDirection = 0;
        int targetX = 0;
        int targetY = 0;
        switch (direction) {
            case 0: {
                if (y <= this.mapRows * 16 - 32) {
                    targetX = x;
                    targetY = y + 16 + step;
                }
                break;
            }
            case 1: {
                if (x >= 16 && y >= 16) {
                    targetX = x - step;
                    targetY = y + 16;
                }
                break;
            }
            case 2: {
                if (x <= this.mapCols * 16 - 16 && y >= 16) {
                    targetX = x + step;
                    targetY = y + 16;
                }
                break;
            }
            case 3: {
                if (y >= 16) {
                    targetX = x;
                    targetY = y + 16 - step;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (!this.isBlocked(targetX + 1, targetY + 1, 14, 14, this.tileTypeFor[GameCanvas.currentMap])) {
            free = true;
        }
        return free;
    }

    public void checkStagePortals() {
        if (this.atStageExit(this.heroX, this.heroY, this.currentStage)) {
            // The flags stop a portal firing while the hero still stands on it after arriving.
            // They clear only once the hero steps off. Moving forward is allowed from stage 0 and
            // from any unlocked stage.
            if (!this.onExitPortal && (this.currentStage == 0 || this.stageUnlocked[this.currentStage])) {
                ++this.currentStage;
                GameCanvas.heroFrame = this.forwardFrames[this.currentStage];
                this.movingForward = true;
                this.actionState = 0;
                this.gameState = 7;
            }
        }
        else {
            this.onExitPortal = false;
        }
        if (this.atStageEntry(this.heroX, this.heroY, this.currentStage)) {
            // Going back needs only a stage above 0; stageUnlocked is not checked in this
            // direction.
            if (!this.onEntryPortal && this.currentStage > 0) {
                --this.currentStage;
                GameCanvas.heroFrame = this.backFrames[this.currentStage];
                this.movingForward = false;
                this.actionState = 0;
                System.gc();
                this.gameState = 7;
            }
        }
        else {
            this.onEntryPortal = false;
        }
    }

    // Tiles marked 2 in the tile set are drawn above the hero.
    public boolean isForegroundTile(final int map, final int tile) {
        final int tileSet = this.tileTypeFor[map];
        if (tileSet == 0) {
            if (tile < this.solidTilesA.length && this.solidTilesA[tile] == 2) {
                return true;
            }
        }
        else if (tileSet == 1) {
            if (tile < this.solidTilesB.length && this.solidTilesB[tile] == 2) {
                return true;
            }
        }
        else if (tileSet == 2 && (tile < this.solidTilesC.length && this.solidTilesC[tile] == 2)) {
            return true;
        }
        return false;
    }

    private void advanceDialog() {
        // Keys are ignored while a page is still typing. After the last page of the last line,
        // dialogDone is set so openDialog does not start again, and the dialog images are
        // released.
        if (!this.typing) {
            // pageIndex is already one past the page on screen, so equality with lineCount means
            // the line's last page is showing.
            if (this.pageIndex == this.lineCount) {
                ++this.lineIndex;
                if (this.lineIndex == this.lineTexts.length) {
                    this.dialogDone = true;
                    this.typing = false;
                    this.textDone = true;
                    this.lineTexts = null;
                    this.currentText = null;
                    this.lineIndex = 0;
                    this.pageIndex = 0;
                    this.textOffset = 0;
                    this.releaseDialog();
                    return;
                }
                this.pageIndex = 0;
                this.nextLine();
                this.nextPage();
                this.drawSpeaker();
                this.typing = true;
            }
            else {
                this.nextPage();
                this.drawSpeaker();
                this.typing = true;
            }
        }
    }

    /**
     * Sets the bit for the pressed key. Codes 48 to 57 are the digit keys and set bit 1 << digit,
     * the negative codes set the bits listed at keyMask, and any other code is ignored.
     */
    public void keyPressed(final int keyCode) {
        switch (keyCode) {
            case -7: {
                GameCanvas.keyMask |= 0x800;
                break;
            }
            case -6: {
                GameCanvas.keyMask |= 0x400;
                break;
            }
            case -5: {
                GameCanvas.keyMask |= 0x10000;
                break;
            }
            case -4: {
                GameCanvas.keyMask |= 0x4000;
                break;
            }
            case -3: {
                GameCanvas.keyMask |= 0x1000;
                break;
            }
            case -2: {
                GameCanvas.keyMask |= 0x8000;
                break;
            }
            case -1: {
                GameCanvas.keyMask |= 0x2000;
                break;
            }
            case 48: {
                GameCanvas.keyMask |= 1;
                break;
            }
            case 49: {
                GameCanvas.keyMask |= 2;
                break;
            }
            case 50: {
                GameCanvas.keyMask |= 4;
                break;
            }
            case 51: {
                GameCanvas.keyMask |= 8;
                break;
            }
            case 52: {
                GameCanvas.keyMask |= 0x10;
                break;
            }
            case 53: {
                GameCanvas.keyMask |= 0x20;
                break;
            }
            case 54: {
                GameCanvas.keyMask |= 0x40;
                break;
            }
            case 55: {
                GameCanvas.keyMask |= 0x80;
                break;
            }
            case 56: {
                GameCanvas.keyMask |= 0x100;
                break;
            }
            case 57: {
                GameCanvas.keyMask |= 0x200;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Dispatches key handling by gameState. In play, keys go to an open dialog first. Otherwise
     * 0x400 opens the pause menu and 0x800 pauses in place, and the hero either reads movement
     * keys when idle or advances its current action.
     */
    public void handleInput() {
        switch (this.gameState) {
            case 10: {
                if ((GameCanvas.keyMask & 0x800) != 0) {
                    this.releaseImages(46);
                    this.scrollIndex = 0;
                    this.gameState = 56;
                    GameCanvas.keyMask &= ~0x800;
                }
                break;
            }
            case 34: {
                if (!this.dialogDone) {
                    this.handleDialogKeys();
                    break;
                }
                if ((GameCanvas.keyMask & 0x400) != 0) {
                    this.gameState = 47;
                    GameCanvas.keyMask &= ~0x400;
                    break;
                }
                if ((GameCanvas.keyMask & 0x800) != 0) {
                    this.gameState = 55;
                    GameCanvas.keyMask &= ~0x800;
                    break;
                }
                if (this.actionState == 0) {
                    this.handleGameKeys();
                    break;
                }
                this.updateAction(this.actionState);
                break;
            }
            case 46: {
                this.handleMainMenuKeys();
                break;
            }
            case 47: {
                this.handlePauseMenuKeys();
                break;
            }
            case 48: {
                this.handleHelpKeys();
                break;
            }
            case 49:
            case 50:
            case 51:
            case 52: {
                this.handleIntroKeys();
                break;
            }
            case 53: {
                this.handleSoundMenuKeys();
                break;
            }
            case 54: {
                this.handleAboutKeys();
                break;
            }
            case 55: {
                if ((GameCanvas.keyMask & 0x800) != 0) {
                    this.gameState = 34;
                    GameCanvas.keyMask &= ~0x800;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Releasing any key clears every held bit, except on the main menu (46). There the digit bits
     * build up until a choice clears them, which lets checkCheatCodes see several digits held
     * together.
     */
    public void keyReleased(final int keyCode) {
        if (this.gameState != 46) {
            GameCanvas.keyMask = 0;
        }
    }

    /**
     * Loads /images/name.png. On failure it prints the name and returns the image it was given, so
     * the field keeps its old value.
     */
    private Image loadImage(Image image, final String name) {
        try {
            image = Image.createImage("/images/" + name + ".png");
        }
        catch (final Exception e) {
            System.err.println("load image error,image::" + name + ".png");
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Runs one loader step for the target screen (34 play, 46 menu). An exception is printed and
     * that step is lost.
     */
    private void loadResources(final int screen) {
        try {
            switch (screen) {
                case 34: {
                    this.loadGameStep();
                    break;
                }
                case 46: {
                    this.loadMenuStep();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // skill.bin starts with an entry count and the entry sizes, followed by the image data.
    public void loadSkillImages(final int skill) {
        try {
            final InputStream stream = this.openResource("/images/skill.bin");
            // The entry count is a single byte, and each size is a big-endian int read with
            // readInt. ends[i] is the running total, so ends[i] - sizes[i] is where image i starts
            // after the header.
            final int count = stream.read();
            final int[] sizes = new int[count];
            final int[] ends = new int[count];
            int total = 0;
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = this.readInt(stream);
                total += sizes[i];
                ends[i] = total;
            }
            switch (skill) {
                case 0: {
                    GameCanvas.swordImage = this.readPng(stream, sizes[0]);
                    break;
                }
                case 1: {
                    // Skill 1 skips to image 1 and reads images 1 and 2, skill 2 skips to image 2
                    // and reads 2 and 3, and skill 3 skips to image 4 and reads 4 and 5. With
                    // sizes 10, 20 and 30, skill 2 skips 30 bytes.
                    this.skipBytes(stream, ends[1] - sizes[1]);
                    GameCanvas.whirlImage = this.readPng(stream, sizes[1]);
                    GameCanvas.auraImage = this.readPng(stream, sizes[2]);
                    break;
                }
                case 2: {
                    this.skipBytes(stream, ends[2] - sizes[2]);
                    GameCanvas.auraImage = this.readPng(stream, sizes[2]);
                    GameCanvas.lightningImage = this.readPng(stream, sizes[3]);
                    break;
                }
                case 3: {
                    this.skipBytes(stream, ends[4] - sizes[4]);
                    GameCanvas.burstImage = this.readPng(stream, sizes[4]);
                    GameCanvas.poseImage = this.readPng(stream, sizes[5]);
                    break;
                }
                default: {
                    break;
                }
            }
            stream.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group 0 loads the splash and arrow images during construction.
     */
    public void loadCoreImages(final int group) {
        switch (group) {
            case 0: {
                GameCanvas.splashImage = this.loadImage(GameCanvas.splashImage, "cp");
                GameCanvas.arrowImage = this.loadImage(GameCanvas.arrowImage, "arrow");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Matches the speaker name, colon included, against npcNames. Names 0 and 1 get their own
     * portrait, and any later or unmatched name uses portrait 2.
     */
    private int portraitFor(final String name) {
        int index;
        for (index = 0; index < this.npcNames.length && !name.equals(this.npcNames[index]); index++) {}
        if (index > 2) {
            index = 2;
        }
        return index;
    }

    /**
     * Left (0x1000) and right (0x4000) wrap the cursor, and 0x10000, 0x20 or 0x400 chooses. Start
     * (item 0) checks the cheat digits, wraps the story for the scrolling screen and sets
     * selectedMenu 0 so that loading ends in a new game.
     */
    private void handleMainMenuKeys() {
        if ((GameCanvas.keyMask & 0x1000) != 0) {
            this.menuCursor = this.menuCursor == 0 ? 3 : this.menuCursor - 1;
            GameCanvas.keyMask &= ~0x1000;
        }
        else if ((GameCanvas.keyMask & 0x4000) != 0) {
            this.menuCursor = this.menuCursor == 3 ? 0 : this.menuCursor + 1;
            GameCanvas.keyMask &= ~0x4000;
        }
        else if ((GameCanvas.keyMask & 0x10000) != 0 || (GameCanvas.keyMask & 0x20) != 0 || (GameCanvas.keyMask & 0x400) != 0) {
            switch (this.menuCursor) {
                case 0: {
                    this.currentStage = 0;
                    this.gameState = 10;
                    this.checkCheatCodes();
                    this.textLineCount = this.wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
                            108);
                    this.selectedMenu = 0;
                    break;
                }
                case 1: {
                    this.returnScreen = 46;
                    this.menuCursor = 0;
                    this.gameState = 48;
                    break;
                }
                case 2: {
                    this.menuCursor = 0;
                    this.scrollOffset = 0;
                    this.textLines = GameConstants.ABOUT_LINES.length;
                    this.gameState = 54;
                    break;
                }
                case 3: {
                    this.exitRequested = true;
                    break;
                }
                default: {
                    break;
                }
            }
            GameCanvas.keyMask &= ~0x10000;
            GameCanvas.keyMask &= ~0x20;
            GameCanvas.keyMask &= ~0x400;
        }
    }

    // Up, down, left and right (arrow or 2/8/4/6) move the hero and cycle the walk frames.
    public void handleGameKeys() {
        // Handles one direction per tick, with priority up, down, left, right. With none held,
        // heroFrame drops back to the standing frame of its facing, so 8 becomes 7.
        if ((GameCanvas.keyMask & 0x2000) == 0 && (GameCanvas.keyMask & 4) == 0) {
            if ((GameCanvas.keyMask & 0x8000) == 0 && (GameCanvas.keyMask & 0x100) == 0) {
                if ((GameCanvas.keyMask & 0x1000) == 0 && (GameCanvas.keyMask & 0x10) == 0) {
                    if ((GameCanvas.keyMask & 0x4000) == 0 && (GameCanvas.keyMask & 0x40) == 0) {
                        GameCanvas.heroFrame -= (GameCanvas.heroFrame - 1) % 3;
                    }
                    else {
                        if (GameCanvas.canMoveRight && this.actionState == 0) {
                            this.moveHero(2);
                        }
                        if (this.actionState == 0) {
                            // walkStep steps through a four-entry table per facing. For
                            // example, down gives frames 1, 2, 1, 3.
                            this.walkStep = (this.walkStep + 1) % 4;
                            GameCanvas.heroFrame = this.walkRightFrames[this.walkStep];
                        }
                    }
                }
                else {
                    if (GameCanvas.canMoveLeft && this.actionState == 0) {
                        this.moveHero(1);
                    }
                    if (this.actionState == 0) {
                        this.walkStep = (this.walkStep + 1) % 4;
                        GameCanvas.heroFrame = this.walkLeftFrames[this.walkStep];
                    }
                }
            }
            else {
                if (GameCanvas.canMoveDown && this.actionState == 0) {
                    this.moveHero(0);
                }
                if (this.actionState == 0) {
                    this.walkStep = (this.walkStep + 1) % 4;
                    GameCanvas.heroFrame = this.walkDownFrames[this.walkStep];
                }
            }
        }
        else {
            if (GameCanvas.canMoveUp && this.actionState == 0) {
                this.moveHero(3);
            }
            if (this.actionState == 0) {
                this.walkStep = (this.walkStep + 1) % 4;
                GameCanvas.heroFrame = this.walkUpFrames[this.walkStep];
            }
        }
        // Fire or 5 starts the short attack (state 5), which updateShortAttack ends after 2 ticks.
        if (((GameCanvas.keyMask & 0x10000) != 0 || (GameCanvas.keyMask & 0x20) != 0) && this.actionState == 0) {
            this.actionState = 5;
            this.actionFrame = 0;
            GameCanvas.keyMask &= ~0x10000;
            GameCanvas.keyMask &= ~0x20;
        }
    }

    /**
     * Moves the hero through tryMove, then recentres the camera and recomputes the screen
     * position.
     */
    public void moveHero(final int direction) {
        final int[] result = this.tryMove(this.heroX, this.heroY, direction, this.moveStep);
        this.heroX = result[0];
        this.heroY = result[1];
        this.updateCamera();
        this.heroScreenX = this.heroX - GameCanvas.cameraX;
        this.heroScreenY = this.heroY - GameCanvas.cameraY;
    }

    // Returns the new position and whether the move was stopped by the map edge or a wall.
    public int[] tryMove(int x, int y, final int direction, final int step) {
        int blocked = 0;
        switch (direction) {
            case 0: {
                y += step;
                break;
            }
            case 1: {
                x -= step;
                break;
            }
            case 2: {
                x += step;
                break;
            }
            case 3: {
                y -= step;
                break;
            }
            default: {
                break;
            }
        }
        // Clamps the position so the 16x32 sprite stays inside the map.
        if (y < 0) {
            y = 0;
            blocked = 1;
        }
        else if (y > this.mapRows * 16 - 32) {
            y = this.mapRows * 16 - 32;
            blocked = 1;
        }
        if (x < 0) {
            x = 0;
            blocked = 1;
        }
        else if (x > this.mapCols * 16 - 16) {
            x = this.mapCols * 16 - 16;
            blocked = 1;
        }
        final int col = x / 16;
        final int row = y / 16;
        // On hitting a wall the hero snaps to the edge of the cell that holds its new position.
        // Moving right from x 40 by 6 to 46 into a wall gives x = 2 * 16 = 32; moving down snaps y
        // to row * 16.
        if (this.isBlocked(x + 1, y + 16 + 1, 14, 14, this.tileTypeFor[GameCanvas.currentMap])) {
            switch (direction) {
                case 0: {
                    y = row * 16;
                    break;
                }
                case 1: {
                    x = (col + 1) * 16;
                    break;
                }
                case 2: {
                    x = col * 16;
                    break;
                }
                case 3: {
                    y = (row + 1) * 16;
                    break;
                }
                default: {
                    break;
                }
            }
            blocked = 1;
        }
        final int[] result = new int[3];
        result[0] = x;
        result[1] = y;
        result[2] = blocked;
        return result;
    }

    public static void log(final String message) {
        System.out.println(message);
    }

    // Holding 2, 4, 6 and 8 or 1, 3, 7 and 9 together sets one of two flags.
    private void checkCheatCodes() {
        if ((GameCanvas.keyMask & 4) != 0 && (GameCanvas.keyMask & 0x10) != 0 && (GameCanvas.keyMask & 0x40) != 0 && (GameCanvas.keyMask & 0x100) != 0
                && ((GameCanvas.keyMask & 2) == 0 && (GameCanvas.keyMask & 8) == 0 && (GameCanvas.keyMask & 0x80) == 0 && (GameCanvas.keyMask & 0x200) == 0)) {
            this.codeOneEntered = true;
        }
        if ((GameCanvas.keyMask & 2) != 0 && (GameCanvas.keyMask & 8) != 0 && (GameCanvas.keyMask & 0x80) != 0 && (GameCanvas.keyMask & 0x200) != 0
                && ((GameCanvas.keyMask & 4) == 0 && (GameCanvas.keyMask & 0x10) == 0 && (GameCanvas.keyMask & 0x40) == 0 && (GameCanvas.keyMask & 0x100) == 0)) {
            this.codeTwoEntered = true;
        }
        // The mask is cleared even when no code matched.
        GameCanvas.keyMask = 0;
    }

    /**
     * A two-entry cursor. Confirming sets musicOn only for entry 0 and returns to the screen given
     * by returnScreen.
     */
    public void handleSoundMenuKeys() {
        if ((GameCanvas.keyMask & 0x2000) != 0) {
            this.optionCursor = this.optionCursor == 0 ? 1 : this.optionCursor - 1;
            GameCanvas.keyMask &= ~0x2000;
        }
        else if ((GameCanvas.keyMask & 0x8000) != 0) {
            this.optionCursor = this.optionCursor == 1 ? 0 : this.optionCursor + 1;
            GameCanvas.keyMask &= ~0x8000;
        }
        else if ((GameCanvas.keyMask & 0x10000) != 0 || (GameCanvas.keyMask & 0x400) != 0) {
            this.musicOn = this.optionCursor == 0;
            if (this.returnScreen == 46) {
                this.menuCursor = 0;
                this.gameState = 46;
            }
            else {
                this.menuCursor = 0;
                this.gameState = 47;
            }
            GameCanvas.keyMask &= ~0x10000;
            GameCanvas.keyMask &= ~0x400;
        }
    }

    /**
     * Draws the screen for gameState. States 7 and 8 also advance fadeTimer here, and state 8
     * saves and loads the next stage, so the stage change is paced by repaints.
     */
    public void paint(final Graphics g) {
        switch (this.gameState) {
            case 1: {
                this.drawSplash(g);
                break;
            }
            case 7: {
                ++this.fadeTimer;
                // The first 16 frames widen the stripes; frames 17 to 20 draw nothing, and frame
                // 21 moves on to the stage name.
                if (this.fadeTimer < 17) {
                    this.drawStripesOut(g, this.fadeTimer);
                    break;
                }
                if (this.fadeTimer > 20) {
                    this.gameState = 8;
                    this.fadeTimer = 20;
                }
                break;
            }
            case 8: {
                --this.fadeTimer;
                if (this.fadeTimer >= 16) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setFont(GameCanvas.smallFont);
                    g.setColor(65280);
                    g.drawString(GameConstants.STAGE_NAMES[this.currentStage], 64 - GameConstants.STAGE_NAMES[this.currentStage].length() / 2 * (this.charSpacing - 2), 54, 20);
                    // At fadeTimer 18, while the stage name is showing, progress is saved, the new
                    // map is loaded and the hero is placed.
                    if (this.fadeTimer == 18) {
                        this.saveGame();
                        System.out.println("GS_CHANGEDOWN" + this.currentStage);
                        this.enterStage(this.currentStage);
                        this.selectedMenu = 0;
                    }
                }
                if (this.fadeTimer < 16 && this.fadeTimer >= 0) {
                    this.drawStripes(g, this.fadeTimer);
                    break;
                }
                // Below 0 the fade is over, and play resumes with the hero idle.
                if (this.fadeTimer < 0) {
                    this.fadeTimer = 0;
                    this.nextScreen = 0;
                    this.shopIndex = 0;
                    this.actionState = 0;
                    this.counter = 0;
                    this.lastStage = -1;
                    this.gameState = 34;
                }
                break;
            }
            case 10: {
                this.drawStory(g);
                break;
            }
            case 11: {
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                // Centres the logo by halving the spare width and height.
                g.drawImage(GameCanvas.logoImage, 128 - GameCanvas.logoImage.getWidth() >> 1, 128 - GameCanvas.logoImage.getHeight() >> 1, 20);
                break;
            }
            case 34: {
                this.drawMap(g);
                this.drawHero(g);
                this.drawEnemies(g);
                this.drawEffects(g);
                this.drawForeground(g);
                this.drawHud(g);
                // The intro dialog types one character a frame over play.
                if (!this.dialogDone) {
                    this.typeNextChar();
                    this.drawDialog(g);
                }
                break;
            }
            case 35: {
                // Black bars close in from the top and bottom by 4 pixels a tick and meet after 16
                // ticks. From tick 30 the message shows instead.
                if (this.sceneTick < 30) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, this.sceneTick * 4);
                    g.fillRect(0, 128 - this.sceneTick * 4, 128, this.sceneTick * 4);
                    break;
                }
                g.setFont(GameCanvas.smallFont);
                g.setColor(65280);
                g.drawString("Game Win\uff01", 30, 60, 20);
                break;
            }
            case 36: {
                if (this.sceneTick < 30) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, this.sceneTick * 4);
                    g.fillRect(0, 128 - this.sceneTick * 4, 128, this.sceneTick * 4);
                    break;
                }
                g.setFont(GameCanvas.smallFont);
                g.setColor(65280);
                g.drawString("Game Over\uff01", 30, 60, 20);
                break;
            }
            case 39: {
                this.exitRequested = true;
                break;
            }
            case 46: {
                this.drawMainMenu(g);
                break;
            }
            case 47: {
                this.drawPauseMenu(g);
                break;
            }
            case 48: {
                this.drawHelpMenu(g);
                break;
            }
            case 49: {
                this.drawGameIntro(g);
                break;
            }
            case 50: {
                this.drawPlayIntro(g);
                break;
            }
            case 51: {
                this.drawKeyIntro(g);
                break;
            }
            case 52: {
                this.drawPropIntro(g);
                break;
            }
            case 53: {
                this.drawSoundMenu(g);
                break;
            }
            case 54: {
                this.drawAbout(g);
                break;
            }
            case 55: {
                this.drawMap(g);
                this.drawHero(g);
                this.drawEnemies(g);
                this.drawEffects(g);
                this.drawForeground(g);
                this.drawHud(g);
                g.setFont(GameCanvas.smallFont);
                g.setColor(65280);
                g.drawString("Pause", 50, 60, 20);
                break;
            }
            case 56: {
                if (this.loadStep < 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                }
                if (this.loadStep < 15) {
                    g.setColor(255);
                    // The loading marks slide right 4 pixels per step.
                    g.drawString(">>>>", 4 + this.loadStep * 4, 100, 20);
                    break;
                }
                if (this.selectedMenu == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(65280);
                    g.setFont(GameCanvas.smallFont);
                    // Roughly centres the name by half its length times charSpacing.
                    g.drawString(GameConstants.STAGE_NAMES[this.currentStage], 64 - GameConstants.STAGE_NAMES[this.currentStage].length() / 2 * this.charSpacing, 54, 20);
                }
                break;
            }
            case 57: {
                if (this.loadStep < 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                }
                g.setColor(255);
                // The menu loading marks slide left 5 pixels per step.
                g.drawString("<<<<<", 140 - this.loadStep * 5, 100, 20);
                break;
            }
            default: {
                break;
            }
        }
    }

    // Prepares the next dialog line; two text rows per page, minus the speaker's name.
    private void nextLine() {
        ++this.textCounter;
        this.currentText = this.lineTexts[this.lineIndex];
        // A 4-character name, colon included, on a 50-character line gives 26 - 4 = 22 characters
        // per page and (50 - 4 - 1) / 22 + 1 = 3 pages.
        this.speakerLength = this.findSpeakerEnd(this.currentText) + 1;
        this.charsPerPage = this.charsPerLine * 2 - this.speakerLength;
        this.lineCount = (this.currentText.length() - this.speakerLength - 1) / this.charsPerPage + 1;
        this.textOffset = this.speakerLength;
        this.pageIndex = 0;
    }

    /**
     * Reads record 1 in the exact order saveGame writes it, then derives maxHp, nextExp and
     * heroDamage from the level. Returns false when the store cannot be opened or read.
     */
    public boolean loadGame() {
        boolean loaded = true;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("dbname", false);
            final ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            final DataInputStream input = new DataInputStream(bytes);
            for (int i = 0; i < 8; i++) {
                this.stageUnlocked[i] = input.readBoolean();
                this.bossAlive[i] = input.readBoolean();
                this.bonusAlive[i] = input.readBoolean();
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < this.stageEvents[i].length; j++) {
                    this.stageEvents[i][j] = input.readBoolean();
                }
            }
            for (int i = 0; i < 4; i++) {
                this.skillCooling[i] = input.readBoolean();
            }
            this.level = input.readInt();
            this.hp = input.readInt();
            this.gold = input.readInt();
            this.savedStage = input.readInt();
            this.currentStage = input.readInt();
            this.skillsGranted = input.readInt();
            this.hasSave = input.readBoolean();
            // The level gains are added onto the current maxHp and nextExp, step by step as in
            // updateStats. Starting from 500 and 1000, level 3 gives 550 and 3300, and maxHp is
            // capped at 999.
            for (int i = 1; i < this.level; i++) {
                this.maxHp += this.levelHpTable[i];
                if (this.maxHp >= 1000) {
                    this.maxHp = 999;
                }
                this.nextExp += 1000 + 100 * i;
            }
            for (int i = 0; i < 4; i++) {
                this.skillCooldowns[i] = 0L;
                this.skillReady[i] = false;
            }
            this.heroDamage = this.levelDamageTable[this.level - 1];
            this.movingForward = true;
            this.shopIndex = 0;
            this.counter = 0;
            this.lineLength = 0;
            this.lastStage = -1;
        }
        catch (final Exception e) {
            loaded = false;
            store = null;
        }
        if (store == null) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Builds a big-endian int from four single-byte reads.
     */
    public int readInt(final InputStream stream) throws IOException {
        return (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8
                | stream.read() & 0xff;
    }

    // Each map cell is stored as three bytes: ground tile, object tile and spawn marker.
    public void loadMap(final int map) {
        GameCanvas.currentMap = map;
        this.mapCols = GameCanvas.mapColCounts[map];
        this.mapRows = GameCanvas.mapRowCounts[map];
        try {
            // The file name uses currentStage while the size tables use map; the callers shown
            // pass the current stage for both.
            final InputStream stream = this.getClass().getResourceAsStream("/images/map" + this.currentStage + ".bin");
            int col = 0;
            int row = 0;
            // Sized with one spare row and one spare column of cells.
            GameCanvas.mapData = new int[(this.mapCols + 1) * (this.mapRows + 1)];
            int bytesRead = 0;
            int ground;
            while ((ground = stream.read()) != -1) {
                bytesRead += 3;
                final int tile = ground + stream.read() * 100;
                int spawn;
                if ((spawn = stream.read()) != 0) {
                    ++this.enemyCount;
                }
                // Cells fill row by row, wrapping to the next row after mapCols.
                GameCanvas.mapData[row * this.mapCols + col++] = tile + spawn * 10000;
                if (col == this.mapCols) {
                    col = 0;
                    ++row;
                }
            }
            stream.close();
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void emptyStep() {}

    public void drawExtra(final Graphics graphics) {}

    /**
     * Game loop. Each pass times input, update and a synchronous repaint, then sleeps for the rest
     * of 160 ms, so frames run at most about six per second; a slower pass starts the next one at
     * once.
     */
    public void run() {
        GameCanvas.logoImage = this.loadImage(GameCanvas.logoImage, "cp");
        while (!this.exitRequested) {
            this.frameStart = System.currentTimeMillis();
            if (this.running) {
                this.handleInput();
                this.update();
            }
            this.repaint();
            this.serviceRepaints();
            this.frameEnd = System.currentTimeMillis();
            if (this.frameEnd - this.frameStart < 160L) {
                try {
                    Thread.sleep(160L - (this.frameEnd - this.frameStart));
                }
                catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        this.midlet.quitApp();
    }

    public void saveGame() {
        // Layout: 24 stage flags, the 22 event flags, 4 cooling flags, six ints and the save flag,
        // 75 bytes in all.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 8; i++) {
                output.writeBoolean(this.stageUnlocked[i]);
                output.writeBoolean(this.bossAlive[i]);
                output.writeBoolean(this.bonusAlive[i]);
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < this.stageEvents[i].length; j++) {
                    output.writeBoolean(this.stageEvents[i][j]);
                }
            }
            for (int i = 0; i < 4; i++) {
                output.writeBoolean(this.skillCooling[i]);
            }
            output.writeInt(this.level);
            output.writeInt(this.hp);
            output.writeInt(this.gold);
            output.writeInt(this.savedStage);
            output.writeInt(this.currentStage);
            output.writeInt(this.skillsGranted);
            output.writeBoolean(this.hasSave);
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("dbname", true);
            // The first save adds the record, which becomes id 1. Later saves overwrite id 1,
            // which is the only id loadGame reads. A failure is printed and the save is lost.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps the hero centred on the 128x128 view while staying inside the map.
    private void updateCamera() {
        // On a 25-column (400-pixel) map, heroX 300 gives cameraX 244. heroX 350 is within 64
        // pixels of the right edge, so cameraX is clamped at 272.
        if (this.heroX + 8 < 64) {
            GameCanvas.cameraX = 0;
        }
        else if (this.mapCols * 16 - (this.heroX + 8) < 64) {
            GameCanvas.cameraX = this.mapCols * 16 - 128;
            // tileCamX counts changes of the camera's tile column only in the clamped branch,
            // wrapping at 9.
            if (this.lastCamX / 16 != GameCanvas.cameraX / 16) {
                this.tileCamX = (this.tileCamX + 1) % 9;
            }
            this.lastCamX = GameCanvas.cameraX;
        }
        else {
            GameCanvas.cameraX = this.heroX + 8 - 64;
            this.lastCamX = GameCanvas.cameraX;
        }
        if (this.heroY + 8 < 64) {
            GameCanvas.cameraY = 0;
        }
        else if (this.mapRows * 16 - (this.heroY + 8) < 64) {
            GameCanvas.cameraY = this.mapRows * 16 - 128;
            if (this.lastCamY / 16 != GameCanvas.cameraY / 16) {
                this.tileCamY = (this.tileCamY + 1) % 9;
            }
            this.lastCamY = GameCanvas.cameraY;
        }
        else {
            GameCanvas.cameraY = this.heroY + 8 - 64;
            this.lastCamY = GameCanvas.cameraY;
        }
    }

    /**
     * Places the hero and camera with the same rules as updateCamera, without the tile counting,
     * and resyncs lastCamX and lastCamY.
     */
    private void placeHero(final int heroX, final int heroY) {
        this.tileCamX = 0;
        this.tileCamY = 0;
        this.heroX = heroX;
        this.heroY = heroY;
        if (this.heroX + 8 < 64) {
            GameCanvas.cameraX = 0;
        }
        else if (this.mapCols * 16 - (this.heroX + 8) < 64) {
            GameCanvas.cameraX = this.mapCols * 16 - 128;
        }
        else {
            GameCanvas.cameraX = this.heroX + 8 - 64;
        }
        if (this.heroY + 8 < 64) {
            GameCanvas.cameraY = 0;
        }
        else if (this.mapRows * 16 - (this.heroY + 8) < 64) {
            GameCanvas.cameraY = this.mapRows * 16 - 128;
        }
        else {
            GameCanvas.cameraY = this.heroY + 8 - 64;
        }
        this.heroScreenX = this.heroX - GameCanvas.cameraX;
        this.heroScreenY = this.heroY - GameCanvas.cameraY;
        this.lastCamX = GameCanvas.cameraX;
        this.lastCamY = GameCanvas.cameraY;
    }

    /**
     * Loads map 0, places the hero 64 pixels in from the right edge and 64 pixels down, spawns the
     * sprites, then opens the first dialog by clearing dialogDone.
     */
    private void startNewGame() {
        this.loadMap(0);
        this.placeHero(this.mapCols * 16 - 64, 64);
        this.spawnEnemies();
        this.dialogDone = false;
        this.openDialog();
    }

    /**
     * Going forward places the hero at the new stage's entry, one cell above its top; going back
     * places it at the exit. The matching on-portal flag is set so that portal does not fire at
     * once.
     */
    private void enterStage(final int stage) {
        this.loadMap(stage);
        if (this.movingForward) {
            this.placeHero(this.stageEntries[stage][0], this.stageEntries[stage][1] - 16);
            this.onEntryPortal = true;
        }
        else {
            this.placeHero(this.stageExits[stage][0], this.stageExits[stage][1] - 16);
            this.onExitPortal = true;
        }
        this.spawnEnemies();
    }

    public void showNotify() {
        this.running = true;
    }

    /**
     * Calls skip repeatedly until count bytes are passed, because skip may pass fewer than it was
     * asked to.
     */
    public void skipBytes(final InputStream stream, int count) throws IOException {
        for (; count != 0; count = (int) (count - stream.skip(count))) {}
    }

    // Retries until the resource stream is available.
    public InputStream openResource(final String path) {
        InputStream stream;
        for (stream = this.getClass().getResourceAsStream(path); stream == null; stream = this.getClass().getResourceAsStream(path)) {}
        return stream;
    }

    /**
     * Scrolls the same way as handleAboutKeys, but back returns to the help menu (48).
     */
    public void handleIntroKeys() {
        if ((GameCanvas.keyMask & 0x800) != 0) {
            this.scrollOffset = 0;
            this.textLines = 0;
            this.gameState = 48;
            GameCanvas.keyMask &= ~0x800;
        }
        if ((GameCanvas.keyMask & 0x2000) != 0 || (GameCanvas.keyMask & 4) != 0) {
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            }
            GameCanvas.keyMask = 0;
        }
        if ((GameCanvas.keyMask & 0x8000) != 0 || (GameCanvas.keyMask & 0x100) != 0) {
            if (this.scrollOffset < this.textLines - 5) {
                ++this.scrollOffset;
            }
            GameCanvas.keyMask = 0;
        }
    }

    /**
     * One play tick: at most one level-up, the optional hit-point floor, skill blink and cooldown,
     * then the timed pickup.
     */
    private void updateStats() {
        // Levels up when gold exceeds nextExp. At level 1, nextExp becomes 2100, maxHp gains 25,
        // level becomes 2 and heroDamage becomes 105; only one level is gained per tick.
        if (this.gold > this.nextExp) {
            this.nextExp += 1000 + 100 * this.level;
            this.maxHp += this.levelHpTable[this.level];
            ++this.level;
            this.heroDamage = this.levelDamageTable[this.level - 1];
        }
        if (this.hp < 0 && this.codeTwoEntered) {
            this.hp = 0;
        }
        for (int i = 0; i < 4; i++) {
            if (this.skillReady[i]) {
                this.skillBlink = this.skillBlink > 18 ? 0 : this.skillBlink + 1;
            }
            else if (this.skillCooling[i]) {
                this.skillCooldowns[i] += 1L;
                // Cooling lasts 800 ticks, and the slot turns ready when the count reaches 16 *
                // 50.
                if (this.skillCooldowns[i] / 50L == 16L) {
                    this.skillCooldowns[i] = 0L;
                    this.skillReady[i] = true;
                    this.skillCooling[i] = false;
                }
            }
        }
        if (this.pickupState != 0) {
            this.pickupTimer += 1L;
            // Once the duration passes, the change is undone: the move step goes back to
            // baseMoveStep, or heroDamage drops by powerBonus again.
            if (this.pickupTimer > this.pickupDuration) {
                this.pickupTimer = 0L;
                this.pickupDuration = 0;
                if (this.pickupState == 1) {
                    this.moveStep = this.baseMoveStep;
                    this.pickupState = 0;
                }
                else if (this.pickupState == 2) {
                    this.heroDamage -= this.powerBonus;
                    this.pickupState = 0;
                }
            }
        }
    }

    /**
     * The last page takes the rest of the text. Earlier pages take charsPerPage + 1 characters
     * from textOffset and move it on by charsPerPage, and pageIndex ends one past the page just
     * prepared.
     */
    private void nextPage() {
        if (this.pageIndex == this.lineCount - 1) {
            this.currentLine = this.currentText.substring(this.textOffset);
        }
        else {
            this.currentLine = this.currentText.substring(this.textOffset, this.textOffset + this.charsPerPage + 1);
            this.textOffset += this.charsPerPage;
        }
        ++this.pageIndex;
    }

    /**
     * Repaints the box background on the buffer, which clears the previous page, then draws the
     * speaker name one character per 6-pixel column. It advances charColumn so the typed text
     * follows the name.
     */
    public void drawSpeaker() {
        this.bufferGraphics.drawImage(GameCanvas.dialogImage, 0, 0, 20);
        this.bufferGraphics.setFont(GameCanvas.smallFont);
        for (int i = 0; i < this.speakerLength; i++) {
            this.bufferGraphics.setColor(107, 23, 1);
            this.bufferGraphics.drawString(String.valueOf(this.speakerName.charAt(i)), this.textLeft + this.charSpacing * i, 8, 20);
            ++this.charColumn;
        }
    }
}
