/*
 * Opens Settings and checks that FIRE flips the sound item between Sound Off and Sound On at once,
 * and that the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundTogglesAndShowsAtOnce() throws Exception {
        Phone.startToMenu(0);
        Phone.choose("Settings");
        Phone.waitScreen(27);
        assertEquals("Sound Off", Phone.selected());
        Phone.press(Phone.FIRE);
        assertEquals("Sound On", Phone.selected());
        Phone.press(Phone.FIRE);
        assertEquals("Sound Off", Phone.selected());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(22);
    }
}
