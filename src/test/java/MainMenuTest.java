/*
 * Moves the main menu bar, checking that it wraps from the top to Exit and that the cursor arrows
 * animate.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void barMovesArrowsAnimateAndConfirmOpensTheItem() throws Exception {
        Phone.startToMenu(0);
        assertEquals("New Game", Phone.selected());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("Help", Phone.selected());
        Phone.press(Phone.UP);
        assertEquals("Settings", Phone.selected());
        // From Settings, two UPs pass New Game and wrap to the last item, Exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("Exit", Phone.selected());
        // five items in four lines: the bar scrolled, and the arrows show and move
        assertEquals(1, Phone.get("GameCanvasMada", "scrollOffset"));
        java.util.Set<Integer> frames = new java.util.HashSet<>();
        // Sample the arrow frame for at least 400 ms; exactly two distinct values show that it
        // animates.
        for (int i = 0; i < 40; i++) {
            frames.add(arrowFrame());
            Thread.sleep(10);
        }
        assertEquals(2, frames.size());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(33);
    }

    /**
     * Reads one entry of the cursor animation's private sequence table, whose value changes as the
     * arrows move.
     */
    private static int arrowFrame() throws Exception {
        Object arrow = Phone.get("GameCanvasMada", "cursorAnimation");
        java.lang.reflect.Field f = arrow.getClass().getDeclaredField("sequence");
        f.setAccessible(true);
        return ((int[][]) f.get(arrow))[0][8];
    }
}
