/*
 * Starting at index 7, the last of the eight maps, the exit gives screen 47 with string 0x210,
 * then 48 with 0x1ae, then 22.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void lastLevelShowsTheEndingThenCongratulationsThenTheMenu() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        Phone.set("GameCanvasMada", "currentLevel", 7);
        Phone.reachExit();
        Phone.waitScreen(47);
        assertEquals(Phone.string(0x210), Phone.text());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48);
        assertEquals(Phone.string(0x1ae), Phone.text());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(22);
    }
}
