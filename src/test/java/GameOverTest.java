/*
 * Forces a game over with a chosen score and checks where it enters the high-score table, that the
 * table survives a restart, and that a score no higher than the last entry leaves it unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    /**
     * Expected after 35 enters: third place under the name Player, with the entries below it moved
     * down one place.
     */
    private static final String[] NAMES = {"Player 1", "Player 2", "Player", "Player 3", "Player 4"};
    private static final int[] SCORES = {50, 40, 35, 30, 20};

    @Test
    public void scoreEntersTheTableInItsPlaceAndIsKept() throws Exception {
        Phone.startToMenu(0);
        assertArrayEquals(new String[] {"Player 1", "Player 2", "Player 3", "Player 4", "Player 5"}, names());
        gameOverWith(35);
        assertTrue(Phone.text().contains("3. Player"));
        assertArrayEquals(NAMES, names());
        assertArrayEquals(SCORES, (int[]) Phone.get("GameCanvasMada", "highScores"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(22);
        Phone.exit();
        Phone.start();
        Phone.toMenu(0);
        assertArrayEquals(NAMES, names());
        // too low to enter: the table stays as it was
        gameOverWith(20);
        assertArrayEquals(NAMES, names());
        assertArrayEquals(SCORES, (int[]) Phone.get("GameCanvasMada", "highScores"));
    }

    private static void gameOverWith(int score) throws Exception {
        Phone.newGameToPlay();
        assertEquals(0, Phone.score());
        // Both fields are written while holding the midlet's monitor.
        synchronized (Phone.midlet) {
            Phone.set("GameState", "score", score);
            // With one life, the next lost life brings lives to 0, which is checked after screen
            // 24.
            Phone.set("GameState", "lives", 1);
        }
        Phone.touch();
        Phone.waitScreen(24);
        assertEquals(0, Phone.lives());
    }

    private static String[] names() {
        return (String[]) Phone.get("GameCanvasMada", "highScoreNames");
    }
}
