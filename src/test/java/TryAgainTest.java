/*
 * Takes a target, then touches an enemy. The try-again prompt costs a life, and Yes restarts the
 * level with the score and target reset and no dialog. After a second touch, No returns to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TryAgainTest {

    @Test
    public void enemyCostsALifeYesRestartsNoQuits() throws Exception {
        Phone.startToMenu(0);
        Phone.newGameToPlay();
        int target = Phone.takeTarget();
        Phone.touch();
        Phone.waitScreen(41);
        assertEquals("Try again?", new String((char[]) Phone.get("GameCanvasMada", "titleText")));
        assertEquals(2, Phone.lives());
        Phone.choose("Yes");
        Phone.waitScreen(101);
        assertEquals(0, Phone.score());
        assertEquals('*', Phone.map()[target]);
        assertEquals(0, Phone.get("GameCanvasMada", "menuState"));
        Phone.touch();
        Phone.waitScreen(41);
        assertEquals(1, Phone.lives());
        Phone.choose("No");
        Phone.waitScreen(22);
    }
}
