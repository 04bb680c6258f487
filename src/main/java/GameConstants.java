/**
 * Texts and tables that GameCanvas reads. Health and attack in the enemy tables are stored at ten
 * times their value.
 */
public interface GameConstants {
    String[] ABOUT_LINES = { "An action RPG:", "walk the maps,", "beat the enemies,", "gather gold,", "learn the skills", "and beat bosses.", "Up/down or 2/8", "scroll this text;", "right soft key", "goes back." };
    String[] KEY_LINES = { "Arrows or 2/4/6/8:", "walk.", "Fire or 5: strike.", "Left soft key:", "pause menu.", "Right soft key:", "pause, back, skip.", "Any key: go on", "in a dialog." };
    // Dialogs by savedStage. Each line starts with a speaker of npcNames, colon included, and
    // fits one page: 26 characters with the speaker.
    String[][] DIALOGS = { { "\u590f\u955c\u5e73\uff1aMaster, I must go now.", "\u6b27\u9633\u5cf0\uff1aGo, and learn well.", "\u590f\u955c\u5e73\uff1aI will come back." } };
    String[] STAGE_NAMES = { "Stage 1", "Stage 2", "Stage 3", "Stage 4", "Stage 5", "Stage 6", "Stage 7", "Stage 8" };
    // Stages with a boss stay closed until it is beaten.
    boolean[] STAGE_OPEN = { true, false, true, true, false, false, true, false };
    // 1-based level of enemy kinds 1 to 6 on each map.
    int[][] STAGE_ENEMY_LEVELS = { { 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 2, 2 }, { 2, 2, 2, 2, 2, 2 }, { 2, 2, 2, 2, 3, 3 }, { 3, 3, 3, 3, 3, 3 }, { 3, 3, 3, 3, 4, 4 }, { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 } };
    // Rows: health x 10, attack x 10 and reward, a column per level. Kind 1.
    int[][] ENEMY1_STATS = { { 2000, 3000, 4000, 5000 }, { 30, 50, 70, 90 }, { 50, 80, 110, 140 } };
    // Kind 2.
    int[][] ENEMY2_STATS = { { 3000, 4000, 5000, 6000 }, { 50, 70, 90, 110 }, { 70, 100, 130, 160 } };
    // Kinds 3 and 4, which throw projectiles.
    int[][] ENEMY3_STATS = { { 2500, 3500, 4500, 5500 }, { 40, 60, 80, 100 }, { 60, 90, 120, 150 } };
    // Kinds 5 and 6, which throw fire.
    int[][] ENEMY4_STATS = { { 3500, 4500, 5500, 6500 }, { 60, 80, 100, 120 }, { 90, 120, 150, 180 } };
}
