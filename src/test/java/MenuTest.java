/*
 * Drives the main menu with Phone's key taps and reads gameState and the canvas's menu fields
 * after each tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start, help and about from the main menu, and the key codes.
public class MenuTest {
    @Test
    public void startShowsSplashThenLogoThenMainMenu() {
        Phone.mainMenu();
        // waitFor notes each state it passes before the main menu (46), so only splash 1 and logo
        // 11 are recorded.
        assertEquals("[1, 11]", Phone.statesSeen.toString());
        Phone.tap(Phone.LEFT);
        assertEquals("left from Start wraps to Exit", 3, Phone.canvas.menuCursor);
        Phone.tap(Phone.RIGHT);
        assertEquals(0, Phone.canvas.menuCursor);
    }

    @Test
    public void helpOpensEachIntroScrollsAndGoesBackToTheMainMenu() {
        final GameCanvas canvas = Phone.mainMenu();
        Phone.choose(1);
        assertEquals(48, Phone.state());
        // Intros 0 to 3 of the help list open states 49 to 52.
        for (int intro = 0; intro < 4; intro++) {
            while (canvas.menuCursor != intro) {
                Phone.tap(Phone.DOWN);
            }
            Phone.tap(Phone.FIRE);
            assertEquals(49 + intro, Phone.state());
            assertTrue(canvas.textLines > 5);
            Phone.tap(Phone.DOWN);
            // Key code 56 is the 8 key. Held for 400 ms it scrolls one more line, just as the DOWN
            // tap before it did.
            Phone.press(56);
            Phone.sleep(400);
            Phone.release(56);
            assertEquals("down and 8 scroll", 2, canvas.scrollOffset);
            Phone.tap(Phone.UP);
            assertEquals(1, canvas.scrollOffset);
            // Going back resets the scroll. From the help list, the right soft key returns to the
            // main menu (46).
            Phone.tap(Phone.RIGHT_SOFT);
            assertEquals(48, Phone.state());
            assertEquals(0, canvas.scrollOffset);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(46, Phone.state());
    }

    @Test
    public void aboutScrollsToItsLastFiveLinesAndGoesBack() {
        final GameCanvas canvas = Phone.mainMenu();
        Phone.choose(2);
        assertEquals(54, Phone.state());
        // Ten DOWN taps go past the end. Scrolling stops where the last five lines show, at offset
        // 5.
        for (int i = 0; i < GameConstants.ABOUT_LINES.length; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(GameConstants.ABOUT_LINES.length - 5, canvas.scrollOffset);
        Phone.tap(Phone.UP);
        assertEquals(GameConstants.ABOUT_LINES.length - 6, canvas.scrollOffset);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(46, Phone.state());
    }

    @Test
    public void keyCodeTwoHeldWhileChoosingStartKeepsHpFromGoingBelowZero() {
        // Key codes 49, 51, 55 and 57 are the 1, 3, 7 and 9 keys, held down while Start is chosen.
        final GameCanvas canvas = Phone.play(49, 51, 55, 57);
        assertTrue(canvas.codeTwoEntered);
        assertFalse(canvas.codeOneEntered);
        Phone.enemyBelow(1);
        // With hp at 1, the enemy's strike must bring Game Over with hp held at 0 rather than
        // below it.
        Phone.setUp(() -> canvas.hp = 1);
        Phone.waitFor("Game Over", () -> Phone.state() == 36);
        assertEquals(0, canvas.hp);
    }
}
