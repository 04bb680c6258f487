/*
 * Plays whole games on the emulated phone: the intro dialog, walking into walls, stage exits with
 * their save and boss lock, timed pickups and the HUD, heals and levels, the four skills and their
 * cooldown, enemy effects and the beam, and pausing. Each test starts from Phone.play, sets up
 * sprites while the loop is held, then waits on the canvas's public fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Play as one whole.
public class PlayTest {
    // Puts an item of the kind at the hero's feet in the last slot, and waits until he has it.
    private static void give(final GameCanvas canvas, final int kind, final int exp) {
        // At heroY + 16 the item's 16x16 cell already holds the hero's pickup point (heroX + 8,
        // heroY + 24), so he takes it without a step.
        final Sprite item = new Sprite(canvas, kind, canvas.heroX, canvas.heroY + 16, 0, 0, 0, exp, 19);
        item.state = 3;
        Phone.setUp(() -> canvas.enemies[19] = item);
        // Picking an item up clears its slot, which ends the wait.
        Phone.waitFor("the pickup", () -> canvas.enemies[19] == null);
    }

    @Test
    public void aNewGameOpensTheIntroDialogThatKeysPageThrough() throws Exception {
        final GameCanvas canvas = Phone.mainMenu();
        Phone.choose(0);
        Phone.waitFor("the story", () -> Phone.state() == 10);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> Phone.state() == 34);
        // waitFor notes the loading screen, state 56, on the way to play.
        assertTrue("the loading screen", Phone.statesSeen.contains(56));
        assertEquals(0, GameCanvas.currentMap);
        assertFalse(canvas.dialogDone);
        final int heroY = canvas.heroY;
        Phone.tap(Phone.DOWN);
        // While the dialog is open, walking keys leave the hero where he is.
        assertEquals("play waits", heroY, canvas.heroY);
        Phone.waitFor("a typed page", () -> !canvas.typing);
        assertEquals(0, canvas.lineIndex);
        // Once a page is fully typed, a gold arrow is drawn at 108, 106.
        assertEquals("the arrow on a typed page", 0xffd700, Phone.pixel(Phone.screen(), 108, 106));
        Phone.tap(Phone.FIRE);
        // FIRE on a typed page moves to the next line and starts typing it.
        assertEquals(1, canvas.lineIndex);
        assertTrue(canvas.typing);
        Phone.tapUntil(Phone.FIRE, "the end of the dialog", () -> canvas.dialogDone);
        assertNull(GameCanvas.dialogImage);
        Phone.tap(Phone.DOWN);
        assertTrue("play goes on", canvas.heroY > heroY);
    }

    @Test
    public void walkingMovesTheHeroAndTheCameraUntilAWallStopsHim() {
        final GameCanvas canvas = Phone.play();
        Phone.setUp(() -> Phone.only(null));
        // The hero starts at x 336, and a wall stands in columns 17 and 18, left of him.
        final int cameraX = GameCanvas.cameraX;
        Phone.tap(Phone.LEFT);
        assertTrue(canvas.heroX < 336);
        // Each walking tick moves moveStep pixels, so the distance walked is a multiple of it.
        assertEquals("steps of moveStep", 0, (336 - canvas.heroX) % canvas.moveStep);
        assertEquals("a left walk frame", 1, (GameCanvas.heroFrame - 1) / 3);
        // Column 18 ends at x 303, so the hero stops at 19 * 16 = 304.
        Phone.tapUntil(Phone.LEFT, "the wall", () -> canvas.heroX == 19 * 16);
        // The camera centres the hero's 16 px body on the 128 px screen: 304 + 8 - 64 = 248.
        assertEquals(canvas.heroX + 8 - 64, GameCanvas.cameraX);
        assertTrue(GameCanvas.cameraX < cameraX);
        Phone.tap(Phone.LEFT);
        assertEquals(19 * 16, canvas.heroX);
    }

    @Test
    public void exitsLeadOnSavingEntriesLeadBackAndABossHoldsItsStage() throws Exception {
        final GameCanvas canvas = Phone.play();
        // An item placed on map 0 shows whether changing maps clears the sprite slots.
        final Sprite item = new Sprite(canvas, 0, 0, 0, 0, 0, 0, 10, 15);
        item.state = 3;
        Phone.setUp(() -> canvas.enemies[15] = item);
        Phone.takeExit();
        assertEquals(1, GameCanvas.currentMap);
        assertNull("map 0's item is gone", canvas.enemies[15]);
        // Taking the exit writes the save as one record in the store dbname.
        final RecordStore store = RecordStore.openRecordStore("dbname", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Phone.setUp(() -> Phone.only(null));
        Phone.tap(Phone.RIGHT);
        // Walking left off stage 1 leaves play, and the hero comes back on stage 0 standing at its
        // exit.
        Phone.tapUntil(Phone.LEFT, "the way back", () -> Phone.state() != 34);
        Phone.waitFor("play on stage 0", () -> Phone.state() == 34 && canvas.currentStage == 0);
        assertTrue(canvas.atStageExit(canvas.heroX, canvas.heroY, 0));
        Phone.takeExit();
        final Sprite boss = Phone.enemyBelow(7);
        Phone.walkIntoExit();
        Phone.sleep(500);
        // Stage 1 stays closed while its boss lives, so standing in the exit keeps play on stage
        // 1.
        assertEquals("the boss holds stage 1", 1, canvas.currentStage);
        assertEquals(34, Phone.state());
        Phone.setUp(() -> {
            boss.x = canvas.heroX;
            boss.y = canvas.heroY + 16;
            // Its strike would knock the hero out of reach.
            boss.strikeDelay = 100;
            boss.health = canvas.heroDamage;
            GameCanvas.heroFrame = 1;
        });
        // The hero still stands in the exit, so once the boss falls and stage 1 opens, play moves
        // on to stage 2 without another step.
        Phone.tapUntil(Phone.FIRE, "the boss beaten", () -> canvas.stageUnlocked[1]);
        Phone.waitFor("play on stage 2", () -> Phone.state() == 34 && canvas.currentStage == 2);
        assertEquals(2, GameCanvas.currentMap);
    }

    @Test
    public void timedPickupsRunOutAndTheHudShowsThem() {
        final GameCanvas canvas = Phone.play();
        Phone.setUp(() -> Phone.only(null));
        // Setting a moveStep other than the base one shows that the speed pickup sets
        // speedMoveStep outright.
        Phone.setUp(() -> canvas.moveStep = 4);
        give(canvas, 1, 30);
        assertEquals(1, canvas.pickupState);
        assertEquals(canvas.speedMoveStep, canvas.moveStep);
        // Each pickup adds the item's reward to gold: 30 here, and 90 after the three pickups in
        // this test.
        assertEquals(30, canvas.gold);
        final Image[] screen = new Image[1];
        Phone.setUp(() -> {
            // One enemy stands on the foreground tile at map cell (22, 2), another is drawn after it.
            canvas.enemies[0] = new Sprite(canvas, 1, 352, 32, 0, 200, 3, 50, 0);
            canvas.enemies[1] = new Sprite(canvas, 1, canvas.heroX - 48, canvas.heroY, 0, 200, 3, 50, 1);
            screen[0] = Phone.screen();
            canvas.enemies[0] = null;
            canvas.enemies[1] = null;
        });
        assertEquals("the pickup icon", 0x40c0c0, Phone.pixel(screen[0], 116, 106));
        assertEquals("the skill bar", 0x40c0c0, Phone.pixel(screen[0], 100, 8));
        assertEquals("the level label", 0xffffff, Phone.pixel(screen[0], 10, 100));
        // The foreground tile at map cell (22, 2), map pixel 352, 32, is painted over the enemy
        // that stands on it.
        assertEquals("the foreground tile above the enemy", 0x1e4e1e, Phone.pixel(screen[0], 352 - GameCanvas.cameraX + 8, 32 - GameCanvas.cameraY + 8));
        // A timer one short of pickupDuration lets the pickup run out without the full wait.
        Phone.setUp(() -> canvas.pickupTimer = canvas.pickupDuration - 1);
        Phone.waitFor("the end of the speed", () -> canvas.pickupState == 0);
        assertEquals(canvas.baseMoveStep, canvas.moveStep);
        final int heroDamage = canvas.heroDamage;
        give(canvas, 0, 30);
        assertEquals(2, canvas.pickupState);
        assertEquals(heroDamage + canvas.powerBonus, canvas.heroDamage);
        give(canvas, 1, 30);
        // A speed item taken while the power pickup runs leaves the power in place but still pays
        // its gold.
        assertEquals("one timed pickup at a time", 2, canvas.pickupState);
        assertEquals(90, canvas.gold);
        Phone.setUp(() -> canvas.pickupTimer = canvas.pickupDuration - 1);
        Phone.waitFor("the end of the power", () -> canvas.pickupState == 0);
        assertEquals(heroDamage, canvas.heroDamage);
    }

    @Test
    public void healsAreCappedAndGoldPastNextExpGivesALevel() {
        final GameCanvas canvas = Phone.play();
        give(canvas, 2, 0);
        Phone.screen();
        Phone.waitFor("the heal", () -> canvas.actionState == 0);
        // A heal adds three tenths of maxHp, here giving 100 + maxHp * 3 / 10.
        assertEquals(100 + canvas.maxHp * 3 / 10, canvas.hp);
        Phone.setUp(() -> canvas.hp = canvas.maxHp - 10);
        give(canvas, 2, 0);
        Phone.waitFor("the heal", () -> canvas.actionState == 0);
        assertEquals(canvas.maxHp, canvas.hp);
        // The reward is chosen to put gold one above nextExp.
        give(canvas, 2, canvas.nextExp + 1 - canvas.gold);
        Phone.waitFor("a level", () -> canvas.level == 2);
        assertEquals(2100, canvas.nextExp);
        assertEquals(525, canvas.maxHp);
        assertEquals(105, canvas.heroDamage);
    }

    @Test
    public void skillsHitPlayTheirIconsFlyToTheBarAndTheyCoolDown() {
        final GameCanvas canvas = Phone.play();
        final Sprite enemy = Phone.enemyBelow(1);
        // Skill items give the sword, the whirl, the burst and the lightning, each in the slot of its
        // skill number (0, 1, 3, 2), with the enemy within reach: 64 px ahead, 32 px aside, 32 px
        // aslant, far off on screen.
        final int[][] skills = { { 1, 0, 64, 0 }, { 3, -32, 0, 1 }, { 7, 32, 32, 3 }, { 9, -60, -40, 2 } };
        // Each row holds the actionState that the skill item starts, the enemy's offset dx and dy
        // from the hero, and the skillReady slot.
        for (final int[] skill : skills) {
            Phone.setUp(() -> {
                // The items the enemy left are cleared: a heal picked up would end the icon flight.
                Phone.only(enemy);
                enemy.state = 0;
                // Health equal to one skill hit, attackPower * heroDamage, lets a single hit beat
                // the enemy.
                enemy.health = canvas.attackPower * canvas.heroDamage;
                // For the sword row, the hero faces down (heroFrame 1) and the enemy stands 64 px
                // ahead, inside the 96 px reach, and 0 px to the side.
                enemy.x = canvas.heroX + skill[1];
                enemy.y = canvas.heroY + skill[2];
                canvas.hp = 500;
            });
            give(canvas, 3, 0);
            assertEquals(skill[0], canvas.actionState);
            Phone.screen();
            Phone.waitFor("the icon flight", () -> canvas.actionState == 2);
            Phone.screen();
            assertTrue("the skill beat the enemy", enemy.state >= 2);
            final int ready = skill[3];
            Phone.waitFor("the skill in the bar", () -> canvas.skillReady[ready] && canvas.actionState == 0);
        }
        // The fifth gives the whirl again, which is then used up and cools down.
        give(canvas, 3, 0);
        Phone.waitFor("the whirl to end", () -> canvas.actionState == 0);
        // Used a second time, the whirl leaves the bar and starts cooling down.
        assertTrue(canvas.skillCooling[1]);
        assertFalse(canvas.skillReady[1]);
        Phone.setUp(() -> canvas.skillCooldowns[1] = 790);
        Phone.waitFor("the cooldown", () -> canvas.skillReady[1]);
        assertFalse(canvas.skillCooling[1]);
    }

    @Test
    public void effectsHurtTheHeroAndTheBeamPushesHimTheLongWay() {
        final GameCanvas canvas = Phone.play();
        final Sprite thrower = Phone.enemyBelow(3);
        // 48 px further down, the thrower is too far to strike (dy 64 is past 20) but inside its
        // 96 px line, so it walks and throws up at the hero.
        Phone.setUp(() -> thrower.y += 48);
        Phone.waitFor("a projectile", () -> canvas.effects[0] != null);
        assertEquals(3, canvas.effects[0][2]);
        Phone.waitFor("the hit", () -> canvas.actionState == 6);
        assertEquals(0, canvas.attackKind);
        // The projectile only starts the hurt state, with attackKind 0, and is removed when it
        // hits.
        assertEquals("effects take no hp", 100, canvas.hp);
        assertNull(canvas.effects[0]);
        Phone.waitFor("the hurt state to end", () -> canvas.actionState == 0);
        final int heroY = canvas.heroY;
        // 40 px below, the boss is not yet next to the hero, so on its first tick it walks and
        // launches the beam, effect type 7 - 4 = 3.
        final Sprite boss = new Sprite(canvas, 7, canvas.heroX, heroY + 40, 0, 1500, 100, 300, 0);
        Phone.setUp(() -> {
            Phone.only(boss);
            for (int i = 0; i < canvas.effects.length; i++) {
                canvas.effects[i] = null;
            }
            canvas.hp = 500;
        });
        Phone.waitFor("the beam", () -> canvas.actionState == 6);
        assertEquals(3, canvas.effects[0][4]);
        // The beam's hit sets attackKind 71, and its knockback pushes the hero more than 20 px up.
        assertEquals(71, canvas.attackKind);
        Phone.waitFor("the knockback to end", () -> canvas.actionState == 0);
        assertTrue("pushed up", canvas.heroY < heroY - 20);
    }

    @Test
    public void pauseInPlaceThePauseMenuAndHidingThePhone() {
        final GameCanvas canvas = Phone.play();
        Phone.setUp(() -> Phone.only(null));
        final int heroY = canvas.heroY;
        Phone.tap(Phone.RIGHT_SOFT);
        // The right soft key in play pauses in place (state 55), and walking keys then do nothing.
        assertEquals(55, Phone.state());
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(34, Phone.state());
        assertEquals("paused in place", heroY, canvas.heroY);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(47, Phone.state());
        Phone.tap(Phone.FIRE);
        assertEquals("Resume", 34, Phone.state());
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals("Help", 48, Phone.state());
        Phone.tap(Phone.RIGHT_SOFT);
        // Help opened from the pause menu returns to the pause menu, not to the main menu.
        assertEquals("back to the pause menu", 47, Phone.state());
        Phone.tap(Phone.FIRE);
        final Display display = Display.getDisplay(Phone.midlet);
        // Showing another displayable hides the canvas: play pauses and the loop stops until the
        // canvas is shown again.
        display.setCurrent(new Form("away"));
        Phone.waitFor("play hidden", () -> Phone.state() == 55 && !canvas.running);
        display.setCurrent(canvas);
        Phone.waitFor("the loop going on", () -> canvas.running);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(34, Phone.state());
        // Leaving through the pause menu to the main menu lets the next test in this JVM start
        // from there.
        Phone.mainMenu();
    }
}
