/*
 * Full-screen canvas that hands painting, key presses and releases, size changes and visibility
 * events to static GameCanvasMada methods, and whose run method hosts the main loop. Hiding pauses
 * the game unless ignoreNotify is set.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class UrlLauncher extends Canvas implements Runnable {

    public UrlLauncher() {
        setFullScreenMode(true);
    }

    // the main loop
    public void run() {
        GameCanvasMada.runLoop();
    }

    protected void paint(Graphics g) {
        GameCanvasMada.paint(g);
    }

    protected void keyPressed(int keyCode) {
        GameCanvasMada.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        GameCanvasMada.handleKey(keyCode, false);
    }

    protected void showNotify() {
        GameCanvasMada.startThread();
    }

    protected void hideNotify() {
        if (!GameCanvasMada.ignoreNotify) {
            GameCanvasMada.pauseGame(true);
        }
    }

    protected void sizeChanged(int w, int h) {
        GameCanvasMada.resizeCanvas(w, h);
    }

    public static void openUrl(GameMIDletMada midlet, String url) {
        try {
            // A ConnectionNotFoundException is swallowed, so a URL that cannot be opened returns
            // quietly.
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException _ex) {
        }
    }
}
