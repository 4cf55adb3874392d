/*
 * Hides the game canvas behind a Form, as a call would. It checks that play pauses, that returning
 * brings up an overlay only the 5 key dismisses, and that the pause menu then opens with Resume
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest {

    @Test
    public void hiddenGameStopsAndShowsPress5WhenBack() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        // Keep the canvas so it can be made current again after the Form hides it.
        Canvas canvas = Phone.canvas();
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        Phone.waitFor(() -> (Boolean) Phone.get("GameCanvasMada", "isPaused"), 5000);
        Display.getDisplay(Phone.midlet).setCurrent(canvas);
        Phone.waitFor(() -> !(Boolean) Phone.get("GameCanvasMada", "isPaused"), 5000);
        assertTrue((Boolean) Phone.get("GameCanvasMada", "overlayActive"));
        Phone.press(Phone.LEFT);
        // Give the game time to act on LEFT before checking that the overlay is still up.
        Thread.sleep(300);
        assertTrue((Boolean) Phone.get("GameCanvasMada", "overlayActive"));
        Phone.press(Phone.FIVE);
        Phone.waitFor(() -> !(Boolean) Phone.get("GameCanvasMada", "overlayActive"), 5000);
        // play stays stopped: back in the game it opens the pause menu
        Phone.waitScreen(32);
        assertFalse((Boolean) Phone.get("GameCanvasMada", "overlayActive"));
        assertEquals("Resume", Phone.selected());
    }
}
