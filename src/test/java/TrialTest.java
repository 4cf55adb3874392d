/*
 * Starts with demo attributes and a 3-second limit. The menu gains Buy Full Game and Demo Info,
 * Demo Info states the limit, and play ends on a time-up screen. The limit stays used on a second
 * try, and FIRE there prints the buy URL as the MIDlet ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {

    @Test
    public void playStopsWhenTheTimeIsUsedAndBuyOpensTheUrl() throws Exception {
        Phone.startToMenu(0, "Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy", "Glu-Demo-Time-Limit: 3");
        assertArrayEquals(new String[] {"Buy Full Game", "Demo Info", "Settings", "Help", "About", "Exit"}, Phone.menu());
        Phone.choose("Demo Info");
        Phone.waitScreen(46);
        assertTrue(Phone.text(), Phone.text().contains("3 seconds"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(100);
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() == 101, 15000);
        Phone.waitScreen(36);
        // Phone.string reads the same text through the game's getString, so the check does not
        // depend on the wording.
        assertEquals(Phone.string(0x19b), Phone.text());
        // back to the menu and in again: the limit stays used up
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(22);
        Phone.choose("Demo Info");
        Phone.waitScreen(46);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(100);
        // The first run used up the time, so the game may go from screen 100 straight to the
        // time-up screen; wait for any other screen instead.
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() != 100, 15000);
        Phone.waitScreen(36);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(), out.toString().contains("http://localhost/buy"));
    }
}
