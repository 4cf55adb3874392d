import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator (Headless, in-process), presses keys on its canvas and reads its state. */
final class Phone {
    /**
     * The negative values are key codes handed straight to the canvas. 53 is the character code of
     * '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;

    static MIDlet midlet;
    private static Canvas canvas;

    /** Starts the MIDlet with the shipped JAD plus the given attribute lines; record stores as left before. */
    static void start(String... jadLines) throws Exception {
        File jad = new File(System.getProperty("mada.jad"));
        if (jadLines.length > 0) {
            File f = File.createTempFile("mada", ".jad");
            // The extra attributes are appended after the shipped JAD, one per line.
            Files.write(f.toPath(), (new String(Files.readAllBytes(jad.toPath()), "UTF-8")
                    + String.join("\n", jadLines) + "\n").getBytes("UTF-8"));
            jad = f;
        }
        // Kept so the wait sees the new MIDlet, not the one current from an earlier start.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // Record stores are kept in files, which is why they survive a restart.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
                                    "--propertiesjad", jad.getPath(), "GameMIDletMada"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDletMada"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A new MIDlet has its own canvas, so the cached one is dropped.
        canvas = null;
    }

    /** Starts the MIDlet on empty record stores, picks the language and goes on to the main menu. */
    static void startToMenu(int language, String... jadLines) throws Exception {
        // user.home must be a scratch directory: everything under it is removed.
        deleteTree(new File(System.getProperty("user.home")));
        start(jadLines);
        toMenu(language);
    }

    static void toMenu(int language) throws Exception {
        // On screen 4 the language is picked by its position in the list.
        waitFor(() -> screen() == 4, 10000);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        pressUntil(FIVE, () -> screen() == 22, 20000);
    }

    static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    static Canvas canvas() {
        if (canvas == null) {
            canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    static void key(String method, int code) throws Exception {
        // keyPressed and keyReleased are protected in Canvas, so they are called through
        // reflection on the test thread.
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), code);
    }

    /** A key held over a few frames, then released. */
    static void press(int code) throws Exception {
        key("keyPressed", code);
        // The key is held 50 ms so the game sees it. The 130 ms afterwards lets the release be
        // handled before the next press.
        Thread.sleep(50);
        key("keyReleased", code);
        Thread.sleep(130);
    }

    static void pressUntil(int code, BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // done is checked again after every press, and the timeout only before one.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + screen());
            }
            press(code);
            Thread.sleep(150);
        }
    }

    static void waitFor(BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + screen());
            }
            Thread.sleep(20);
        }
    }

    static void waitScreen(int screen) throws Exception {
        waitFor(() -> screen() == screen, 15000);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            // Instance fields are read from GameCanvasMada.gameState, static ones with no object.
            return field(cls, name).get(isStatic(cls, name) ? null : get("GameCanvasMada", "gameState"));
        } catch (Exception e) {
            // Unchecked, so get can be used inside BooleanSupplier lambdas.
            throw new RuntimeException(e);
        }
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(isStatic(cls, name) ? null : get("GameCanvasMada", "gameState"), value);
    }

    static boolean isStatic(String cls, String name) throws Exception {
        return java.lang.reflect.Modifier.isStatic(field(cls, name).getModifiers());
    }

    static int screen() {
        // -1 before any MIDlet has started.
        return midlet == null ? -1 : (Integer) get("GameCanvasMada", "currentScreen");
    }

    static String[] menu() {
        return (String[]) get("GameCanvasMada", "menuItems");
    }

    static String selected() {
        return menu()[(Integer) get("GameCanvasMada", "selectedIndex")];
    }

    /** Moves the menu bar down to the item that starts with the given text and confirms it. */
    static void choose(String item) throws Exception {
        waitFor(() -> Arrays.stream(menu()).anyMatch(s -> s.startsWith(item)), 5000);
        // Only DOWN is pressed. The menu wraps, so any listed item is reached.
        while (!selected().startsWith(item)) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** New Game from the main menu, through the loading screen, past the level's intro dialog. */
    static void newGameToPlay() throws Exception {
        choose("New Game");
        waitScreen(100);
        pressUntil(FIVE, () -> screen() == 101, 15000);
        // FIRE pages through the intro dialog until menuState is 0.
        pressUntil(FIRE, () -> (Integer) get("GameCanvasMada", "menuState") == 0, 10000);
    }

    static String text() {
        char[][] lines = (char[][]) get("GameCanvasMada", "wrappedLines");
        // Only the first wrapped line is returned.
        return lines == null ? "" : new String(lines[0]);
    }

    static byte[] map() {
        return (byte[]) get("GameState", "map");
    }

    /** The first cell holding c whose neighbour at offset d is open floor. */
    static int cellBeside(char c, int d) {
        byte[] map = map();
        // Starting at 16 and stopping 16 before the end keeps i + d inside the map.
        for (int i = 16; i < map.length - 16; i++) {
            if (map[i] == c && map[i + d] == '.') {
                return i;
            }
        }
        throw new AssertionError("no " + c);
    }

    /** Puts the player on a cell, with the enemies out of the way. */
    static void place(int cell) throws Exception {
        // Enemies are removed so moving the player cannot cause a touch.
        synchronized (midlet) {
            set("GameState", "enemyCells", new int[0]);
            set("GameState", "playerCell", cell);
        }
    }

    static int player() {
        return (Integer) get("GameState", "playerCell");
    }

    static int score() {
        return (Integer) get("GameState", "score");
    }

    static int lives() {
        return (Integer) get("GameState", "lives");
    }

    /** Steps the player onto the first target that has open floor at its left; returns its cell. */
    static int takeTarget() throws Exception {
        int target = cellBeside('*', -1);
        place(target - 1);
        press(RIGHT);
        return target;
    }

    /** Puts an enemy on the player's cell. */
    static void touch() throws Exception {
        synchronized (midlet) {
            set("GameState", "enemyCells", new int[] {player()});
        }
    }

    /** Steps the player from beside the exit onto it. */
    static void reachExit() throws Exception {
        byte[] map = map();
        // ISO-8859-1 turns each byte into one char, so indexOf gives the cell. The map must hold
        // an 'X'.
        int exit = new String(map, "ISO-8859-1").indexOf('X');
        // Each entry is a neighbour's offset and the key that moves from there onto the exit. For
        // example, the cell below (+15) presses UP. If all four neighbours are walls, nothing
        // happens.
        int[][] sides = {{15, UP}, {-15, DOWN}, {1, LEFT}, {-1, RIGHT}};
        for (int[] side : sides) {
            if (map[exit + side[0]] != '#') {
                place(exit + side[0]);
                press(side[1]);
                return;
            }
        }
    }

    /** Exit from the main menu: the MIDlet ends. */
    static void exit() throws Exception {
        choose("Exit");
        waitScreen(33);
        choose("Yes");
        waitScreen(49);
        MIDlet old = midlet;
        press(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 5000);
    }

    static String string(int id) throws Exception {
        Method m = midlet.getClass().getClassLoader().loadClass("GameCanvasMada").getMethod("getString", int.class);
        // The caller gives the low part of the id, and the 0x21ff0000 high part is added here.
        return (String) m.invoke(null, 0x21ff0000 | id);
    }
}
