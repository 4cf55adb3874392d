/*
 * Chooses Exit, confirms it, checks the thanks text, and checks that pressing fire then makes the
 * emulator's current midlet a different one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksThanksAndEndsTheMidlet() throws Exception {
        Phone.startToMenu(0);
        Phone.choose("Exit");
        Phone.waitScreen(33);
        assertEquals("Exit the game?", new String((char[]) Phone.get("GameCanvasMada", "titleText")));
        Phone.choose("Yes");
        Phone.waitScreen(49);
        assertEquals("Thanks for playing!", Phone.text());
        Phone.press(Phone.FIRE);
        // Waits up to 5 s for the bridge to report another midlet.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
