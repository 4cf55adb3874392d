/*
 * Ties the MIDlet lifecycle to the static game state: startApp gives GameCanvasMada this MIDlet,
 * builds the canvas only on the first start and shows it, and pauseApp pauses the game.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDletMada extends MIDlet implements Runnable {

    private UrlLauncher canvas;

    protected void startApp() {
        GameCanvasMada.midlet = this;
        if (canvas == null) {
            canvas = GameCanvasMada.createCanvas();
        }
        GameCanvasMada.display.setCurrent(canvas);
    }

    protected void pauseApp() {
        GameCanvasMada.pauseGame(true);
    }

    protected void destroyApp(boolean unconditional) {
    }

    public String getProperty(String key, String def) {
        String value = getAppProperty(key);
        if (value == null) {
            return def;
        }
        return value;
    }

    // the asset loader thread that screen 12 starts and waits for
    public void run() {
        GameCanvasMada.loadAssets();
        // Slot 0 is cleared only after loadAssets has returned.
        GameCanvasMada.loadThreads[0] = null;
    }
}
