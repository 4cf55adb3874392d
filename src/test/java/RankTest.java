import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankTest {

    @Test
    public void rankComesFromTimeTargetsAndReason() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        // Each call finishes a level and plays on into the next, so the levels run in this order.
        assertEquals(1, completeWith(31, 0));        // every target, fast: Gold
        assertEquals(2, completeWith(26, 0));        // more than level 2's 25, not all: Silver
        assertEquals(3, completeWith(8, 0));         // level 3 asks more than 8: Bronze
        assertEquals(2, completeWith(20, 100000));   // every target but slower than 90 s: Silver
    }

    private static int completeWith(int taken, int ms) throws Exception {
        // Both values are set under the MIDlet's lock so the game never sees one new and one old.
        synchronized (Phone.midlet) {
            Phone.set("GameState", "taken", taken);
            // playTime is a long field, so the value is widened before it is set.
            Phone.set("GameState", "playTime", (long) ms);
        }
        Phone.reachExit();
        Phone.waitScreen(42);
        int rank = (Integer) Phone.get("GameCanvasMada", "rankResult");
        Phone.press(Phone.FIRE);
        Phone.waitScreen(100);
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() == 101, 15000);
        Phone.pressUntil(Phone.FIRE, () -> (Integer) Phone.get("GameCanvasMada", "menuState") == 0, 10000);
        return rank;
    }
}
