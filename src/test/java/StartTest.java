/*
 * Starts on empty record stores and follows the first run: the language menu, two screens after
 * choosing, then 5 pressed until the main menu. There the loading thread slot is cleared and the
 * five main items show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
        Phone.deleteTree(new java.io.File(System.getProperty("user.home")));
        Phone.start();
        Phone.waitScreen(4);
        assertArrayEquals(new String[] {"English", "Français"}, Phone.menu());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        Phone.waitScreen(12);
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() == 22, 20000);
        assertNull(((Thread[]) Phone.get("GameCanvasMada", "loadThreads"))[0]);
        assertArrayEquals(new String[] {"New Game", "Settings", "Help", "About", "Exit"}, Phone.menu());
    }
}
