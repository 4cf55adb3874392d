/*
 * Finishes the first level, leaves through the right soft key, exits and restarts the midlet. It
 * then checks that Continue offers both levels reached, that the second level begins with score 0,
 * and that it can be finished.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void reachedLevelIsKeptAcrossRestartsAndPlayable() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        Phone.reachExit();
        Phone.waitScreen(42);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(22);
        Phone.exit();
        Phone.start();
        Phone.toMenu(0);
        assertEquals("Continue", Phone.menu()[0]);
        Phone.choose("Continue");
        Phone.waitScreen(40);
        assertArrayEquals(new String[] {"Level 1", "Level 2"}, Phone.menu());
        Phone.choose("Level 2");
        Phone.waitScreen(100);
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() == 101, 15000);
        // currentLevel is zero-based, so 1 is the second level.
        assertEquals(1, Phone.get("GameCanvasMada", "currentLevel"));
        assertEquals(0, Phone.score());
        // Fire is pressed until menuState is 0 again, so play can run.
        Phone.pressUntil(Phone.FIRE, () -> (Integer) Phone.get("GameCanvasMada", "menuState") == 0, 10000);
        Phone.reachExit();
        Phone.waitScreen(42);
    }
}
