/*
 * Starts with upsell attributes added to the JAD and picks More Games. It checks that the MIDlet
 * is replaced and that the upsell URL shows up in captured standard output.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesAsksTheHostToOpenTheUrlAndEnds() throws Exception {
        Phone.startToMenu(0, "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Capture standard output; the finally block restores it even when the wait times out.
        System.setOut(new PrintStream(out, true));
        try {
            Phone.choose("More Games");
            Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(), out.toString().contains("http://localhost/more"));
    }
}
