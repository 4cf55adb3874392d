/*
 * Follows New Game through the loading screen: the level title text, progress reaching 100, the
 * Press 5 prompt, then play on level index 0 with 3 lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void loadingShowsLevelAndNameABarThenPress5ThenLevel1() throws Exception {
        Phone.startToMenu(0);
        Phone.choose("New Game");
        Phone.waitScreen(100);
        assertEquals("\013Level 1\n\013Zoo Breakout", Phone.get("GameCanvasMada", "loadingText").toString());
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvasMada", "loadProgress") == 100, 5000);
        Phone.waitFor(() -> "Press 5".equals(title()), 5000);
        Phone.press(Phone.FIVE);
        Phone.waitScreen(101);
        // currentLevel counts from 0, so Level 1 is 0.
        assertEquals(0, Phone.get("GameCanvasMada", "currentLevel"));
        assertEquals(3, Phone.lives());
    }

    /**
     * Returns null while no title is set.
     */
    private static String title() {
        char[] t = (char[]) Phone.get("GameCanvasMada", "titleText");
        return t == null ? null : new String(t);
    }
}
