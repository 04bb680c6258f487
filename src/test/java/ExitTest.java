/*
 * Choosing Exit, entry 3, must end the MIDlet, so MicroEmulator no longer reports GameMidlet as
 * the current MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit from the main menu ends the MIDlet.
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.choose(3);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertFalse(Phone.canvas.running && MIDletBridge.getCurrentMIDlet() == Phone.midlet);
    }
}
