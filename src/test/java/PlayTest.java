/*
 * Starts level 1 and checks that the player cannot move while the intro pages show. After them the
 * player moves, an enemy patrols along its row, and taking a target adds 10 points and lowers the
 * count left by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void introPagesThenThePlayerMovesAndTakesTargets() throws Exception {
        Phone.startToMenu(0);
        Phone.choose("New Game");
        Phone.waitScreen(100);
        Phone.pressUntil(Phone.FIVE, () -> Phone.screen() == 101, 15000);
        Phone.waitFor(() -> (Integer) Phone.get("GameCanvasMada", "menuState") == 30, 5000);
        assertTrue(Phone.text().startsWith("Marty"));
        assertTrue((Boolean) Phone.get("GameState", "pauseDisabled"));
        int start = Phone.player();
        Phone.press(Phone.UP);
        // UP is ignored while the intro dialog is open.
        assertEquals(start, Phone.player());
        Phone.pressUntil(Phone.FIRE, () -> (Integer) Phone.get("GameCanvasMada", "menuState") == 0, 5000);
        assertFalse((Boolean) Phone.get("GameCanvasMada", "menuVisible"));
        // Let the game settle after the dialog closes, before the move is tested.
        Thread.sleep(300);
        Phone.press(Phone.UP);
        // Moving up lowers the cell by 15, one row of the map.
        assertEquals(start - 15, Phone.player());
        int[] enemies = ((int[]) Phone.get("GameState", "enemyCells")).clone();
        Phone.waitFor(() -> enemies[0] != ((int[]) Phone.get("GameState", "enemyCells"))[0], 3000);
        // Dividing by 15 gives the row, so the enemy stayed within its row.
        assertEquals(enemies[0] / 15, ((int[]) Phone.get("GameState", "enemyCells"))[0] / 15);
        int target = Phone.cellBeside('*', -1);
        int left = (Integer) Phone.get("GameState", "targetCount") - (Integer) Phone.get("GameState", "taken");
        int score = Phone.score();
        Phone.place(target - 1);
        Phone.press(Phone.RIGHT);
        assertEquals(target, Phone.player());
        assertEquals(score + 10, Phone.score());
        assertEquals(left - 1, (Integer) Phone.get("GameState", "targetCount") - (Integer) Phone.get("GameState", "taken"));
    }
}
