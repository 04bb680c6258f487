import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the GameCanvas and runs the canvas's loop thread, which
 * calls quitApp once the player exits.
 */
public class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet, which keeps the running game.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(final boolean unconditional) {}

    public void quitApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
