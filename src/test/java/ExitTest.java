/*
 * Moves four entries right on the main menu and presses FIRE, then waits until the emulator has no
 * context left for the MIDlet.
 */
import org.microemu.MIDletBridge;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Host.startToMenu();
        for (int i = 0; i < 4; i++)
            Host.key(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(MainMidlet.instance) == null);
    }
}
