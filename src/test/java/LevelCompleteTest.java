/*
 * Completes level 1 after taking one target and checks the level-complete screen: score 10, all 3
 * lives, rank 3 and one saved record. It also checks that FIRE loads level 2 with the score
 * carried over.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelCompleteTest {

    @Test
    public void exitShowsScoreLivesRankSavesAndNextLoadsLevel2() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        Phone.takeTarget();
        Phone.reachExit();
        Phone.waitScreen(42);
        assertEquals(10, Phone.score());
        assertEquals(3, Phone.lives());
        assertEquals(3, Phone.get("GameCanvasMada", "rankResult"));
        assertEquals(1, Phone.get("GameCanvasMada", "gameDataCount"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(100);
        assertEquals("\013Level 2\n\013Subway Station", Phone.get("GameCanvasMada", "loadingText").toString());
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() == 101, 15000);
        assertEquals(10, Phone.score());
    }
}
