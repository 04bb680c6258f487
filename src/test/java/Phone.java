import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator without a window, as the emulator does, and plays
 * it with the phone's keys. Each test class runs in a JVM of its own.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameMidlet midlet;
    static GameCanvas canvas;
    static final List<Integer> statesSeen = new ArrayList<Integer>();
    private static DisplayAccess display;

    private Phone() {}

    // Starts the MIDlet once, then waits for the main menu.
    static GameCanvas mainMenu() {
        if (canvas == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            final long end = System.currentTimeMillis() + 10000;
            while (canvas == null && System.currentTimeMillis() < end) {
                sleep(20);
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        else if (state() == 34 || state() == 47) {
            if (state() == 34) {
                tap(LEFT_SOFT);
            }
            while (canvas.menuCursor != 2) {
                tap(DOWN);
            }
            tap(FIRE);
        }
        waitFor("the main menu", () -> state() == 46);
        return canvas;
    }

    // Chooses a main menu entry: 0 Start, 1 Help, 2 About, 3 Exit.
    static void choose(final int entry) {
        mainMenu();
        while (canvas.menuCursor != entry) {
            tap(RIGHT);
        }
        tap(FIRE);
    }

    // Start, chosen with the given keys held, the story skipped, the loading screen and the stage
    // name, up to play on map 0 once the intro dialog is paged through.
    static GameCanvas play(final int... held) {
        mainMenu();
        for (final int key : held) {
            press(key);
        }
        choose(0);
        for (final int key : held) {
            release(key);
        }
        waitFor("the story", () -> state() == 10);
        tap(RIGHT_SOFT);
        waitFor("play", () -> state() == 34);
        tapUntil(FIRE, "the dialog paged through", () -> canvas.dialogDone);
        // A new game keeps the effects, the timed pickup and the move step of the game before it;
        // each test starts from a first game's.
        setUp(() -> {
            for (int i = 0; i < canvas.effects.length; i++) {
                canvas.effects[i] = null;
            }
            canvas.pickupState = 0;
            canvas.moveStep = canvas.baseMoveStep;
        });
        return canvas;
    }

    // Keeps the first walking enemy of the kind, placed just below the hero, who faces down, and
    // clears the other sprites.
    static Sprite enemyBelow(final int kind) {
        final Sprite[] kept = new Sprite[1];
        setUp(() -> {
            for (final Sprite sprite : canvas.enemies) {
                if (kept[0] == null && sprite != null && sprite.kind == kind && sprite.state == 0) {
                    kept[0] = sprite;
                }
            }
            only(kept[0]);
            GameCanvas.heroFrame = 1;
            kept[0].x = canvas.heroX;
            kept[0].y = canvas.heroY + 16;
            // It strikes only after 10 ticks, so that the hero can act first.
            kept[0].strikeDelay = 10;
        });
        return kept[0];
    }

    // Leaves the sprite, or none, alone in the first slot. Called while the loop is held.
    static void only(final Sprite sprite) {
        for (int i = 0; i < canvas.enemies.length; i++) {
            canvas.enemies[i] = i == 0 ? sprite : null;
        }
    }

    // Walks up into the exit area of the current stage from just below it.
    static void walkIntoExit() {
        final int stage = canvas.currentStage;
        setUp(() -> {
            canvas.heroX = canvas.stageExits[stage][0];
            canvas.heroY = canvas.stageExits[stage][1] + 8;
        });
        tap(UP);
        tap(UP);
    }

    // Walks into the exit area, then waits for play on the next stage.
    static void takeExit() {
        final int stage = canvas.currentStage;
        walkIntoExit();
        waitFor("play on the next stage", () -> state() == 34 && canvas.currentStage == stage + 1);
    }

    // Holds the loop so that a test can set up play without racing it.
    static void setUp(final Runnable setUp) {
        canvas.running = false;
        sleep(400);
        setUp.run();
        canvas.running = true;
    }

    // Paints the canvas into a 128x128 image, as the screen shows it.
    static Image screen() {
        final Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // Reads a private field of the canvas.
    static Object read(final String name) {
        try {
            final Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        }
        catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return (Integer) read("gameState");
    }

    static void press(final int key) {
        display.keyPressed(key);
    }

    static void release(final int key) {
        display.keyReleased(key);
    }

    // Holds a key over three loop ticks: a menu acts once on it, play walks three steps.
    static void tap(final int key) {
        press(key);
        sleep(480);
        release(key);
        sleep(100);
    }

    // Taps the key until the condition holds.
    static void tapUntil(final int key, final String what, final BooleanSupplier condition) {
        waitFor(what, () -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            tap(key);
            return false;
        });
    }

    // Polls until the condition holds, noting each screen passed on the way.
    static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            final int state = state();
            if (statesSeen.isEmpty() || statesSeen.get(statesSeen.size() - 1) != state) {
                statesSeen.add(state);
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
