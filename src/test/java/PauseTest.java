/*
 * Walks the pause menu: Resume returns to play, and Restart Level confirmed with Yes resets the
 * score and puts taken targets back. An enemy touch then asks to try again, and Main Menu
 * confirmed with Yes quits, so a new game starts with 3 lives again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseMenuResumesRestartsTheLevelAndQuits() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(32);
        assertArrayEquals(new String[] {"Resume", "Restart Level", "Help", "Sound Off", "Main Menu"}, Phone.menu());
        Phone.choose("Resume");
        Phone.waitScreen(101);
        int target = Phone.takeTarget();
        assertEquals(10, Phone.score());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(32);
        Phone.choose("Restart Level");
        Phone.waitScreen(43);
        Phone.choose("Yes");
        Phone.waitScreen(100);
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() == 101, 15000);
        assertEquals(0, Phone.score());
        // The target taken before the restart is back on the map.
        assertEquals('*', Phone.map()[target]);
        Phone.pressUntil(Phone.FIRE, () -> (Integer) Phone.get("GameCanvasMada", "menuState") == 0, 10000);
        // Touching an enemy opens the try-again prompt; Yes goes back to play.
        Phone.touch();
        Phone.waitScreen(41);
        Phone.choose("Yes");
        Phone.waitScreen(101);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(32);
        Phone.choose("Main Menu");
        Phone.waitScreen(43);
        Phone.choose("Yes");
        Phone.waitScreen(22);
        // a new run after quitting: 3 lives again
        Phone.newGameToPlay();
        assertEquals(3, Phone.lives());
    }
}
