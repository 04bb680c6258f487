/*
 * Plays a game to both of its ends and checks that each one can be left for the main menu, where
 * the next test in this JVM starts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Game over reads the save back, a 51st kill wins; both lead to the main menu.
public class EndTest {
    @Test
    public void gameOverReadsTheSaveBackAndLeadsToTheMainMenu() {
        final GameCanvas canvas = Phone.play();
        Phone.takeExit();
        final int gold = canvas.gold;
        // Taking the exit saved the game. Gold raised after that save must fall back to the saved
        // sum once hp 0 ends the game.
        Phone.setUp(() -> {
            canvas.gold = gold + 500;
            canvas.hp = 0;
        });
        Phone.waitFor("the save read back", () -> canvas.gold == gold);
        assertEquals(36, Phone.state());
        Phone.mainMenu();
    }

    @Test
    public void theFiftyFirstKillWinsAndLeadsToTheMainMenu() {
        final GameCanvas canvas = Phone.play();
        final Sprite enemy = Phone.enemyBelow(2);
        // The kill of the enemy below makes killCount 51, and the win, state 35, follows.
        Phone.setUp(() -> canvas.killCount = 50);
        Phone.tapUntil(Phone.FIRE, "Game Win", () -> Phone.state() == 35);
        assertEquals(51, canvas.killCount);
        assertEquals(15, enemy.state);
        Phone.mainMenu();
    }
}
