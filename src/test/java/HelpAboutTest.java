/*
 * Opens Help and About from the main menu, checks the text each one shows, and checks that the
 * right soft key returns to the main menu (screen 22) from both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpScrollsAboutShowsTheVersionAndBackReturns() throws Exception {
        Phone.startToMenu(0);
        Phone.choose("Help");
        Phone.waitScreen(28);
        assertTrue(Phone.text().contains("exit"));
        Phone.press(Phone.DOWN);
        // One DOWN on the help text scrolls it by one line.
        assertEquals(1, Phone.get("GameCanvasMada", "scrollOffset"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(22);
        Phone.choose("About");
        Phone.waitScreen(29);
        assertTrue(Phone.text(), Phone.text().contains("Version 1.0.0"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(22);
    }
}
