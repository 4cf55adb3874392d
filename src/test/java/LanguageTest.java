/*
 * Picks French (the second language, one DOWN in Phone.toMenu) and checks that menu items, the
 * default high score names and the loading text all come out in French.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void frenchSetsTheLanguageOfEveryLaterText() throws Exception {
        Phone.startToMenu(1);
        assertArrayEquals(new String[] {"Nouvelle partie", "Options", "Aide", "À propos", "Quitter"}, Phone.menu());
        assertEquals("Joueur 1", ((String[]) Phone.get("GameCanvasMada", "highScoreNames"))[0]);
        Phone.choose("Nouvelle partie");
        Phone.waitScreen(100);
        assertEquals("\013Niveau 1\n\013Évasion du zoo", Phone.get("GameCanvasMada", "loadingText").toString());
    }
}
