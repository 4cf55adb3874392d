/*
 * Drives the game through Phone to check that walls stop the player, a target scores once even
 * when stepped on twice, an enemy moving into a wall turns back, and the game's binary search
 * works.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameRulesTest {

    @Test
    public void wallsStopTargetsCountOnceEnemiesTurnAtWalls() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        byte[] map = Phone.map();
        int floor = 16;
        // Find floor with floor on its left and a wall on its right, so pressing RIGHT must leave
        // the player in place.
        while (map[floor] != '.' || map[floor - 1] != '.' || map[floor + 1] != '#') {
            floor++;
        }
        Phone.place(floor);
        Phone.press(Phone.RIGHT);
        assertEquals(floor, Phone.player());

        int target = Phone.takeTarget();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        assertEquals(target, Phone.player());
        assertEquals(10, Phone.score());
        assertEquals(1, Phone.get("GameState", "taken"));

        // A copy of floor, since the lambda below needs a local that never changes and floor was
        // changed by the loop.
        int wall = floor;
        synchronized (Phone.midlet) {
            Phone.set("GameState", "enemyDirs", new int[] {1});
            Phone.set("GameState", "enemyCells", new int[] {floor});
        }
        Phone.waitFor(() -> ((int[]) Phone.get("GameState", "enemyCells"))[0] == wall - 1, 3000);
    }

    @Test
    public void binarySearchOverTheWholeArray() {
        int[] sorted = {2, 4, 6};
        assertEquals(2, GameCanvasMada.binarySearch(sorted, 6, 0, -1));
        assertEquals(-1, GameCanvasMada.binarySearch(sorted, 7, 0, -1));
    }
}
