/*
 * Runs a MIDP game's screens, input, drawing, resources and saved records from static state, while
 * each instance wraps one Image whose size and frame-set flags are packed into an int. runLoop
 * advances logic by a fixed 60 ms per frame. Each frame it snapshots the key masks that handleKey
 * gathers, steps the current screen, switches screens through changeScreen and repaints
 * synchronously, and paint reads the same state under the midlet lock. Screens below 100 are menus
 * and intro steps drawn as a wrapped text box, while 100 and up are play states handed to
 * GameState. openStream resolves ids to JAR resources or to pack entries read forward, and
 * loadSpriteSet and unloadSpriteSet share images between sprite sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Instances come from three paths. The empty constructor makes a slot placeholder that loadImage
 * fills later. The byte constructor decodes an encoded image at once. The region constructor
 * copies part of another instance into a new RGB image with alpha.
 */
public final class GameCanvasMada {

    /**
     * Counts every draw made through drawRegionImage and drawFrame; it is only ever incremented.
     */
    private static int drawCount = 0;
    /**
     * Counts images created while currentScreen is 100, the level loading state; enterState(100)
     * sets it back to zero.
     */
    private static int loadCounter = 0;

    /**
     * Decoded image; null in a placeholder slot and after unloadSpriteSet frees it.
     */
    private Image image;
    /**
     * Bits 0-11 hold the width and bits 12-23 the height, so each must stay below 4096. Bits 24-31
     * hold one in-use flag per frame set. A 240 by 320 image with frame set 0 in use stores 240 |
     * 320 << 12 | 1 << 24.
     */
    private int sizeBits;

    /**
     * Image drawn by menu state 4; resetUi clears it together with the rest of the box content.
     */
    private static GameCanvasMada menuImage;
    private static String[] menuItems;
    private static int[] menuValues;
    private static int menuTimer;
    /**
     * Kind of box content that rebuildMenu, the menu input code and paint all switch on: 0 none, 1
     * selectable list, 2 scrolling text, 3 title and body over a progress bar, 4 full image, 5
     * score table, 6 an image the player has dismissed, and 30 or 31 paged text with an animated
     * frame.
     */
    public static int menuState;
    /**
     * Percent from 0 to 100. Menu state 3 draws it as a bar. Screen 12 computes it from
     * loadedCount, and state 100 takes it from GameState.loadStep.
     */
    private static int loadProgress;
    /**
     * Title and body are drawn centred above the box, one line each, and they widen the clip when
     * they are wider than the box.
     */
    private static char[] titleText;
    private static char[] bodyText;
    /**
     * When true, a title is drawn in the bitmap font and moved down so that it sits in a row of
     * scaledSize(18) pixels.
     */
    private static boolean centerText = false;
    /**
     * Selects the row height: scaledSize(18) per line when true, and the current font's lineHeight
     * when false. wrapText, drawItems and the list highlight all read it.
     */
    private static boolean largeText = false;
    /**
     * Two centred lines built by enterState(100) and shown by the text box of the loading layout.
     */
    private static StringBuffer loadingText = new StringBuffer();
    /**
     * Shared counter behind every blink. Values 1 to 5 show the item, 6 to 8 hide it, and the
     * increment past 8 resets it, so a blinking item is visible on 5 of every 9 passes.
     */
    private static int blinkFrame = 0;
    /**
     * introFrame equal to introFrameCount means the last intro image is showing. The box then
     * waits for a confirm key and draws the title logo.
     */
    private static int introFrame = -1;
    private static int introFrameCount = 0;
    /**
     * Paired by index with menuBorders in drawPanelBorder. Each colour is drawn at the inset
     * beside it, from the outer fill at 8 pixels in to a one-pixel line at inset 1.
     */
    private static int[] menuColors = {6824718, 2301728, 15765529, 2301728};
    private static int[] menuBorders = {8, 8, 4, 1};
    /**
     * Arrows drawn above and below a list when it has more items than rows; both are created only
     * once, at screen 3.
     */
    private static Animation cursorAnimation;
    private static Animation cursorAnimationAlt;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Layout flags, read by placeMenu and layoutMenu and then cleared. 16 and 32 centre on x or y,
     * and 2 and 8 treat x or y as the right or bottom edge. 256 and 512 derive the size from the
     * canvas in placeMenu. 64 and 128 also derive it there, and in addition they shrink the box to
     * its content in layoutMenu.
     */
    private static int boxFlags;
    public static boolean menuVisible;
    /**
     * Two-slot output of layoutAxis and layoutAxisSimple, position then size. Callers copy it out
     * before the next call overwrites it.
     */
    private static int[] layoutResult = new int[2];
    /**
     * Index into menuItems of the highlighted row. pushState stores it in the high half of a stack
     * entry, so a screen that is popped gets its selection back.
     */
    private static int selectedIndex;
    /**
     * Result of wrapText: [0] the full text, [1] the start index of each line, [2] its length in
     * chars and [3] its pixel width. Indices and widths are kept as chars, so every one must stay
     * below 65536.
     */
    private static char[][] wrappedLines;
    /**
     * Number of rows that fit in the box. scrollOffset runs from 0 to maxScroll - 1, where
     * maxScroll is lineCount - visibleLines + 1. A box that shows every line therefore has
     * maxScroll 1 and cannot scroll.
     */
    private static int visibleLines;
    /**
     * Pages turned in menu state 30; placePanel sets it back to zero.
     */
    private static int scrollTicks;
    private static int maxScroll;
    private static int scrollOffset;
    /**
     * When false, paint skips redrawing the box and sleeps 85 ms instead. changeScreen, pauseGame
     * and startThread set it, and the loading layout sets it again every frame.
     */
    private static boolean frameDirty = true;
    /**
     * Font saved while paint draws the title, so that MenuFont.current can be put back afterwards.
     */
    private static MenuFont lastFont;
    /**
     * pointerX -2, equal to noPointer, paints the frame animation but no items or arrow. -1 paints
     * the items with no arrow or frame animation. 0 or more paints all three, using arrow
     * animation pointerX - 1. pointerY 1 anchors the arrow at the right side of the box.
     */
    private static int pointerX = -2;
    private static int pointerY = -1;
    public static int noPointer = -2;
    /**
     * Base width passed to GameState.menuWidth: 200 for full menus and 122 for the narrow pause
     * menu.
     */
    private static int menuBaseWidth = 0;
    /**
     * openStream sets it to -1, and that value makes loadBytes copy the stream to its end. A value
     * of 0 or more would make loadBytes read exactly that many bytes.
     */
    private static int readLength;
    /**
     * When set, getString returns the id itself as text for any locale-pack id, so each string on
     * screen shows which id it came from.
     */
    private static boolean localeTest;
    /**
     * While true, getString still decodes strings but removes them from stringCache instead of
     * storing them. loadAssets sets it around its image loading.
     */
    private static boolean suppressCache;
    /**
     * Index of the next entry loadBytesBatch will read; screen 12 turns it into the loading
     * percentage.
     */
    private static int loadedCount;
    /**
     * Checked between entries by loadBytesBatch, which sleeps in 100 ms steps while it is true.
     * pauseGame(true) sets it and startThread clears it.
     */
    private static boolean loadPaused;
    /**
     * Pack currently open in dataStream. streamPos counts the bytes of that pack consumed so far,
     * and entryIds and entryOffsets come from its header. entryOffsets has one extra slot holding
     * the end offset, so an entry's length is the next offset minus its own.
     */
    private static int currentStreamId;
    private static int streamPos;
    private static int[] entryIds;
    private static int[] entryOffsets;
    private static DataInputStream dataStream;
    /**
     * Bytes of the last pack entry openStream read. loadBytes hands this array back directly, and
     * the next packed open assigns a new array rather than refilling this one.
     */
    private static byte[] recordBuffer;
    /**
     * Chunk buffer that loadBytes uses when it copies a whole stream to its end.
     */
    private static byte[] copyBuffer = new byte[128];
    /**
     * Maps an Integer id to its decoded String. setLocale empties it because the same id can
     * resolve to another language pack.
     */
    private static Hashtable stringCache = new Hashtable();
    private static String[] localeCodes;
    private static String[] localeNames;
    private static int[] localePacks;
    /**
     * Indirection table, read first from the index stream. An id of the indirection type finds its
     * real id here by its low 15 bits.
     */
    private static int[] resourceOffsets;
    /**
     * Index into localeCodes and localePacks, or -1 when the locale property was multi and the
     * language menu must be shown. Pack number 255 in an id resolves through this index.
     */
    private static int currentLocaleIndex;
    /**
     * fpsAccum gains 60 per frame. Both it and frameCounter go back to 0 once more than frameLimit
     * frames have passed, so at most 7 frames accumulate.
     */
    private static int frameCounter = 0;
    private static int fpsAccum = 0;
    private static int frameLimit = 6;
    /**
     * Starts at 2, so the first frames run setup screens 2 and 3 and then 4 or 5. Values below 100
     * are handled in the menu branch of runLoop, and 100 and above by enterState and paintState.
     */
    private static int currentScreen = 2;
    /**
     * Confirm dialogs 33 and 43 go to returnScreen when the second of confirmItems is chosen and
     * to defaultScreen otherwise. defaultScreen 1 pops the screen stack.
     */
    private static int returnScreen;
    private static int defaultScreen = 1;
    /**
     * Question for a confirm dialog; the part before any '|' becomes the dialog title.
     */
    private static String pendingText;
    private static Vector itemList;
    /**
     * Each entry holds a screen number in the low 16 bits and the selected row above it, so screen
     * 22 with row 3 is stored as 22 | 3 << 16 = 196630. There is room for ten entries, and an
     * eleventh push throws.
     */
    private static int[] stateStack = new int[10];
    private static int stackDepth = 0;
    private static String[] confirmItems;
    /**
     * In play states it gains 60 per frame, and each 500 ms collected lowers softKeyHeight by one
     * pixel, sliding the soft keys off screen.
     */
    private static int softKeyFadeTimer;
    /**
     * Intro draw position of currentFrame. runLoop resets it to the logo position each frame, and
     * screen 9 then overrides it with the bounce.
     */
    private static int bgX;
    private static int bgY;
    /**
     * bgCenterX is the distance the logo slides in from the right edge. bgAmp is the vertical gap
     * above a centred logo, used as the height of the bounce.
     */
    private static int bgCenterX;
    private static int bgAmp;
    /**
     * Milliseconds into the intro step on screens 9 and 13, but a frame index on screen 10.
     */
    private static int introTime;
    private static int logoX;
    private static int logoY;
    private static GameCanvasMada splashImage;
    private static GameCanvasMada currentFrame;
    /**
     * Reused by several steps: intro frames on screens 9 to 11, images from loadAssets on screen
     * 14, and tutorial images on screen 47.
     */
    private static GameCanvasMada[] loadedImages;
    private static GameCanvasMada titleBackground;
    /**
     * Fixed denominator for the percentage on screen 12; loadAssets sets it to 46.
     */
    private static int totalLoadCount;
    private static int frameIndex;
    private static String messageText;
    private static int itemIndex;
    private static GameCanvasMada englishTitleLogo;
    private static GameCanvasMada titleLogo;
    /**
     * Set when the first locale is picked on the language menu. It selects which title logo paint
     * draws and where.
     */
    private static boolean englishChosen;
    /**
     * Per-level thresholds in milliseconds for rateLevel, indexed by currentLevel, so currentLevel
     * must stay below 8.
     */
    private static long[] goldTimes = {80000L, 170000L, 180000L, 90000L, 85000L, 100000L, 90000L, 240000L};
    private static long[] silverTimes = {140000L, 210000L, 210000L, 120000L, 120000L, 180000L, 180000L, 300000L};
    /**
     * A silver rank needs more targets than this value for the level.
     */
    private static int[] silverTargets = {25, 25, 8, 15, 13, 10, 8, 15};
    /**
     * 1, 2 or 3 as set by rateLevel; screen 42 picks its rank string from it.
     */
    private static int rankResult;
    /**
     * Set by pauseGame. In play state 101 it sends the next frame to the pause menu, as if the
     * pause key had been pressed.
     */
    private static boolean skipKeys;
    /**
     * Created on the first entry to state 100 and reused for later levels.
     */
    public static GameState gameState;
    public static int currentLevel;
    /**
     * Levels unlocked beyond the first. Level select offers gameDataCount + 1 entries, and record
     * 1 stores the count.
     */
    public static int gameDataCount = 0;
    /**
     * Screens 102 and 103 use it to wait one frame, so the text painted for them is shown before
     * the game is unloaded.
     */
    private static boolean pressedOnce;
    private static UrlLauncher canvas;
    public static GameMIDletMada midlet;
    /**
     * Gap in milliseconds between frames above which runLoop calls pauseGame(false); 0, the
     * default, turns the check off.
     */
    private static int idleThreshold = 0;
    public static Thread[] loadThreads = new Thread[4];
    /**
     * paint returns at once unless runLoop has set paintPending for this frame. isPaused stops
     * frame updates and stays true until startThread runs. pendingRepaint makes paint blank the
     * screen instead of showing the buffer.
     */
    private static boolean paintPending = true;
    private static boolean isPaused = true;
    private static boolean pendingRepaint = false;
    public static Display display;
    public static int canvasHeight;
    public static int canvasWidth;
    /**
     * Read from an application property. When true, paint draws into offscreenImage and copies it
     * to the screen at the end of the frame.
     */
    private static boolean useDoubleBuffer;
    private static Image offscreenImage = null;
    private static long lastFrameTime;
    public static int frameSkip = 0;
    /**
     * The frame loop runs only while renderOwner equals mainThread. Clearing mainThread, as
     * happens on exit or on any exception in a frame, ends the loop after the current frame.
     */
    private static Thread mainThread;
    private static Thread renderOwner;
    private static String demoMenuName;
    private static String demoInfoText;
    /**
     * Once parsed at screen 3, demoTimeLimit is in milliseconds; demoPlaysLeft is saved as a
     * single byte in record 2.
     */
    private static int demoPlayLimit;
    private static int demoPlaysLeft;
    private static int demoTimeLimit;
    private static int demoTimeUsed;
    private static int demoGameLimit;
    private static boolean demoEnabled;
    private static boolean demoUrlEnabled = false;
    private static String demoUrl;
    /**
     * Which demo limit applies: 1 time, 2 plays, 4 games. Screen 3 sets exactly one bit and falls
     * back to a 30-second time limit.
     */
    private static int demoLimitFlags = 0;
    private static String defaultPlayerName;
    private static boolean upsellEnabled = false;
    private static String upsellUrl;
    /**
     * Sound, vibration and settings-menu switches; screen 3 overwrites them from application
     * properties.
     */
    private static boolean noVibration = true;
    private static boolean noSettings = true;
    public static boolean ignoreNotify = false;
    /**
     * Pixels added to every canvas height passed to resizeCanvas, read from an application
     * property.
     */
    private static int canvasVariance;
    private static String appVersion;
    public static boolean repaintNeeded = true;
    /**
     * Pause overlay handshake. pauseGame raises overlayActive, and handleKey sets overlayDismissed
     * on fire or key 5. The next frame then clears all three flags and restores the font saved in
     * overlaySavedFont.
     */
    private static boolean overlayActive = false;
    private static boolean overlayDismissed = false;
    private static boolean overlayShown = false;
    private static MenuFont overlaySavedFont = null;
    /**
     * frameDelta is the wall-clock gap between the starts of the last two frames. It is used only
     * for idle detection, while game logic always steps by 60 ms.
     */
    private static long frameStart = 0L;
    private static long lastFrameStart = 0L;
    private static long frameDelta = 0L;
    /**
     * Five countdown timers, each with a value in milliseconds, an active flag and a reload
     * amount. setTimer arms one and tickTimer steps it.
     */
    private static boolean[] timerActive = new boolean[5];
    private static int[] timerValues = new int[5];
    private static int[] timerBonus = new int[5];
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Key masks. handleKey ORs presses into pressedKeys and releases into releasedKeys. Each frame
     * runLoop moves them into heldKeys and releasedKeysFrame and clears the sources. pendingKeys
     * keeps pressed bits until any key is released.
     */
    public static int heldKeys;
    private static int pressedKeys;
    public static int pendingKeys;
    public static int releasedKeysFrame;
    private static int releasedKeys;
    /**
     * Soft key and back key codes from application properties, defaulting to -6, -7 and -8.
     * handleKey also accepts the negated codes for the two soft keys.
     */
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    /**
     * When true, the left and right soft keys trade places for drawing, key handling and Command
     * priorities.
     */
    public static boolean softKeysReversed;
    private static Command softKeyLeft;
    private static Command softKeyRight;
    /**
     * Labels currently shown on each soft key. emptyLabel there means no key, and it is tested by
     * reference.
     */
    private static char[] leftSoftLabel;
    private static char[] rightSoftLabel;
    private static char[] okLabel;
    private static char[] backLabel;
    /**
     * Localised labels. Until screen 5 loads them, only selectLabel has a value.
     */
    private static char[] selectLabel;
    private static char[] nextLabel;
    private static char[] mainMenuLabel;
    private static char[] playLabel;
    private static char[] buyLabel;
    private static char[] returnLabel;
    /**
     * Two icon cells of equal width side by side. leftSoftIndex and rightSoftIndex pick cell 0 or
     * 1, or -1 for none.
     */
    private static GameCanvasMada softKeyIcons;
    private static int leftSoftIndex;
    private static int rightSoftIndex;
    /**
     * Command priorities that tell handleCommand which soft key fired; they swap when
     * softKeysReversed is set.
     */
    private static int leftPriority;
    private static int rightPriority;
    /**
     * Compared with != rather than by content, so a blank label must use this exact array.
     */
    private static final char[] emptyLabel = "".toCharArray();
    /**
     * Height of the soft key strip in pixels. Play states count it down to slide the strip away,
     * and paint draws nothing when it is 0.
     */
    private static int softKeyHeight = 0;
    private static boolean softKeysAsIcons = false;
    private static boolean soundOn = true;
    private static boolean vibrateOn = true;
    /**
     * Sprite tables filled by loadTables. packImageCounts gives how many images each of the 42
     * packs holds, in pack order.
     */
    private static short[] packImageCounts;
    private static byte[][] palettes;
    /**
     * 535 image slots, each with an image id, a palette index (-1 for none) and a decoded image.
     * Several modules can point at one slot.
     */
    private static short[] slotImageIds;
    private static GameCanvasMada[] slotImages;
    private static byte[] slotPalettes;
    /**
     * 718 modules, each naming a slot and a byte. The byte is the frame-set number, which must be
     * 0 to 7 to fit the top byte of sizeBits. Its bit of value 4 also swaps width and height in
     * getModuleSize.
     */
    private static short[] moduleSlots;
    static byte[] moduleTransforms;
    /**
     * 24 plain rectangles, addressed as modules 718 to 741.
     */
    static int[] rectColours;
    private static short[] rectWidths;
    private static short[] rectHeights;
    /**
     * Per sprite set (45 sets): a loaded flag, frames with their parts, a second frame list,
     * animations and variants. Every array for a set is null until loadSpriteSet reads it and
     * again after unloadSpriteSet drops it.
     */
    private static boolean[] spriteSetLoaded;
    private static short[] frameCounts;
    static byte[][] framePartCounts;
    static short[][][] framePartModules;
    /**
     * Each part offset packs its first signed 16-bit value in the high half and the second in the
     * low half.
     */
    static int[][][] framePartOffsets;
    private static short[] extraFrameCounts;
    static byte[][] extraPartCounts;
    static short[][][] extraPartModules;
    static int[][][] extraPartOffsets;
    private static short[] animationCounts;
    private static short[][] animationLengths;
    static short[][][] animationFrames;
    static int[][][] animationDurations;
    private static byte[] variantCounts;
    private static boolean[][] variantActive;
    /**
     * Each variant has a 23-int bitset of the modules it needs, 736 bits in all, enough for the
     * 718 modules. variantActive marks which variants currently hold their images.
     */
    private static int[][][] variantModules;
    /**
     * Five scores, best first, with matching names; saved in record 0 after the vibration flag.
     */
    private static int[] highScores = new int[5];
    private static String[] highScoreNames = new String[5];
    /**
     * Written before the scores and read back unchanged.
     */
    private static int settingsVersion = 0;

    public final int getWidth() {
        return sizeBits & 4095;
    }

    /**
     * Bits 12-23 shifted down; the mask 16773120 covers exactly those 12 bits.
     */
    public final int getHeight() {
        return (sizeBits & 16773120) >>> 12;
    }

    /**
     * Overwrites the whole field and so clears every frame-set bit, which is why callers mark
     * frames only after sizing. A width or height of 4096 or more would spill into the next field.
     */
    private void setSize(int width, int height) {
        sizeBits = width | (height << 12);
    }

    // the top byte of sizeBits holds one "in use" bit per frame set
    private void markFrame(int frameSet) {
        // frameSet must be 0 to 7. Java masks the shift count, so 8 would set bit 0 and change the
        // width.
        sizeBits |= 1 << (24 + frameSet);
    }

    /**
     * True while any frame set still uses the image; unloadSpriteSet frees the Image once this
     * turns false.
     */
    private boolean hasFrames() {
        return (sizeBits & -16777216) != 0;
    }

    /**
     * Placeholder used by loadSpriteImages. It has no Image and zero size until loadImage runs.
     */
    protected GameCanvasMada() {
    }

    /**
     * Decodes the bytes at once and marks frame set 0 as in use.
     */
    protected GameCanvasMada(byte[] data) {
        loadImage(data, 0);
    }

    /**
     * setSize must run first because getRGB uses getWidth() as its scan length. The copied pixels
     * keep their alpha, and the copy counts as one load while the loading state is active.
     */
    private GameCanvasMada(GameCanvasMada source, int x, int y, int width, int height) {
        setSize(width, height);
        markFrame(0);
        int[] pixels = new int[width * height];
        source.image.getRGB(pixels, 0, getWidth(), x, y, width, height);
        image = Image.createRGBImage(pixels, width, height, true);
        countLoad();
    }

    /**
     * Decodes only the first time. Later calls, which loadSpriteImages makes with null data, just
     * add the frame-set bit. Passing null before an Image exists throws.
     */
    private void loadImage(byte[] data, int frameSet) {
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            countLoad();
            setSize(image.getWidth(), image.getHeight());
        }
        markFrame(frameSet);
    }

    public final void drawImage(Graphics g, int x, int y) {
        drawRegionImage(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * transform takes the Sprite transform constants that drawRegion accepts.
     */
    public final void drawImageTransformed(Graphics g, int x, int y, int transform) {
        drawRegionImage(g, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    public final void drawImageAnchored(Graphics g, int x, int y, int anchor) {
        drawRegionImage(g, x, y, anchor, 0);
    }

    /**
     * A zero transform uses plain drawImage. Any other transform draws the whole image through
     * drawRegion with that transform and anchor. Each call adds one to drawCount.
     */
    private void drawRegionImage(Graphics g, int x, int y, int anchor, int transform) {
        if (transform != 0) {
            g.drawRegion(image, 0, 0, getWidth(), getHeight(), transform, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
        drawCount++;
    }

    /**
     * Copies a strip width by height from the top of the image at srcX, with no transform and a
     * top-left anchor. paint uses it to pick one soft key icon cell.
     */
    private void drawFrame(Graphics g, int srcX, int width, int height, int x, int y) {
        g.drawRegion(image, srcX, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        drawCount++;
    }

    /**
     * Counts only while the level loading state is active, so loadCounter measures the loads made
     * by that state.
     */
    private static void countLoad() {
        if (currentScreen == 100) {
            loadCounter++;
        }
    }

    /**
     * Handles indirect ids whose bits 16-23 are zero. The index table holds a base id at the index
     * and a patch id two slots later. The result is a copy of the base with the patch bytes
     * written from byte 41, so the patch must fit inside the base; a 48-byte patch replaces bytes
     * 41 to 88. With no patch the base is returned unchanged. Every other id loads directly.
     */
    public static byte[] loadDataBytes(int id) {
        if ((id & 0x1f000000) == 100663296) {
            int index = id & 0x7fff;
            if ((id & 0xff0000) == 0) {
                int baseId = resourceOffsets[index];
                int patchId = resourceOffsets[index + 2];
                byte[] base = loadDataBytes(baseId);
                byte[] patch = loadBytes(patchId);
                if (patch == null) {
                    return base;
                }
                byte[] patched = new byte[base.length];
                System.arraycopy(base, 0, patched, 0, base.length);
                System.arraycopy(patch, 0, patched, 41, patch.length);
                return patched;
            }
        }
        return loadBytes(id);
    }

    /**
     * Cuts the source into 16 by 16 tiles in row-major order and drops any partial tile at the
     * right or bottom. A 50 by 34 image gives 3 columns by 2 rows, so 6 tiles.
     */
    public static GameCanvasMada[] splitImage(GameCanvasMada from, int i, int j) {
        int cols = from.getWidth() / 16;
        int rows = from.getHeight() / 16;
        GameCanvasMada[] cells = new GameCanvasMada[cols * rows];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                cells[y * cols + x] = new GameCanvasMada(from, x << 4, y << 4, 16, 16);
            }
        }
        return cells;
    }

    /**
     * Puts the box back to the whole canvas and drops all content, so a new screen starts from a
     * clean layout. menuVisible stays false until rebuildMenu runs.
     */
    private static void resetUi(int state) {
        menuState = state;
        menuVisible = false;
        boxX = 0;
        boxY = 0;
        boxWidth = canvasWidth;
        boxHeight = canvasHeight;
        boxFlags = 0;
        menuImage = null;
        menuItems = null;
        wrappedLines = null;
        setText(null, null);
    }

    /**
     * resetUi must run before the items are stored because it clears menuItems. rebuildMenu then
     * lays the items out as a list.
     */
    private static void showMenu(String[] items, String title, String body) {
        resetUi(1);
        menuItems = items;
        selectedIndex = 0;
        setText(title, body);
        rebuildMenu();
    }

    /**
     * A null argument leaves that field null, which paint reads as no title or body. An empty
     * string gives an empty array, which paint also skips.
     */
    public static void setText(String title, String body) {
        titleText = null;
        bodyText = null;

        if (title != null) {
            titleText = title.toCharArray();
        }

        if (body != null) {
            bodyText = body.toCharArray();
        }
    }

    /**
     * Shows one block of scrolling text in state 2; rebuildMenu wraps it to the box width.
     */
    public static void showText(String text) {
        resetUi(2);
        menuItems = new String[]{text};
        setText(null, null);
        rebuildMenu();
    }

    /**
     * State 3 shows the title and body above a progress bar and zeroes menuTimer.
     */
    private static void showTextPair(String title, String body) {
        resetUi(3);
        menuTimer = 0;
        setText(title, body);
        rebuildMenu();
    }

    /**
     * Turns the content of the current state into laid-out text. A list becomes one line per item,
     * each prefixed with the centring marker '\013', and text and score tables are wrapped. States
     * 3 and 4 only size the box, to its own size or to the image. It always ends with menuVisible
     * set.
     */
    private static void rebuildMenu() {
        String text = null;
        switch (menuState) {
            case 1: {
                StringBuffer buffer = new StringBuffer(500);
                for (int k = 0; k < menuItems.length; k++) {
                    buffer.append('\013').append(menuItems[k]).append('\n');
                }
                text = buffer.toString();
                break;
            }
            case 2:
                text = menuItems[0];
                break;
            case 3:
                layoutMenu(boxWidth, boxHeight);
                break;
            case 4:
                layoutMenu(menuImage.getWidth(), menuImage.getHeight());
                break;
            case 5:
                text = buildScoreTable();
                break;
            default:
                break;
        }
        if (text != null) {
            wrapText(text);
        }

        menuVisible = true;
    }

    /**
     * Builds one line per score. The rank is right-aligned in a column as wide as the widest rank,
     * and the score is pushed to the right inner edge of the box. Padding is spaces first and then
     * one '\002' per leftover pixel.
     */
    private static String buildScoreTable() {
        int spaceWidth = MenuFont.charWidth(' ');

        StringBuffer table = new StringBuffer(500);
        String[] ranks = new String[menuValues.length];
        int rankWidth = 0;
        for (int k = 0; k < menuValues.length; k++) {
            ranks[k] = String.valueOf(k + 1);
            rankWidth = Math.max(rankWidth, MenuFont.stringWidth(ranks[k]));
        }
        int nameOffset = rankWidth + MenuFont.stringWidth(". ");

        for (int k = 0; k < menuValues.length; k++) {
            int gap;
            int spaces;
            int pads;
            String score = String.valueOf(menuValues[k]);
            // Free pixels on the line: the box width minus the 4-pixel inner margins on both sides
            // and one more pixel, the rank column with its '. ', the name and the score. With
            // boxWidth 180, nameOffset 20, a 60-pixel name and a 24-pixel score, gap is 67.
            gap = (boxWidth - 4 - 4 - 1 - nameOffset - MenuFont.stringWidth(menuItems[k])) - MenuFont.stringWidth(score);
            pads = rankWidth - MenuFont.stringWidth(ranks[k]);
            while (--pads >= 0) {
                table.append('\002');
            }
            table.append(ranks[k]).append(". ").append(menuItems[k]);
            // With 4-pixel spaces, a gap of 67 becomes 16 spaces and 3 filler characters.
            spaces = gap / spaceWidth;
            pads = gap - spaces * spaceWidth;
            while (--spaces >= 0) {
                table.append(' ');
            }
            while (--pads >= 0) {
                table.append('\002');
            }
            table.append(score).append('\n');
        }
        return table.toString();
    }

    /**
     * Greedy word wrap into wrappedLines, followed by sizing the box to the lines. The box width
     * must already be set because it fixes the wrap width.
     */
    private static void wrapText(String text) {
        if (text == null) {
            return;
        }
        // Usable width inside a 4-pixel margin on each side.
        int textWidth = (boxWidth - 4 - 4);

        char[] chars = text.toCharArray();
        int charIndex = 0;
        int lineWidth = 0;
        int lastWordEnd = 0;

        int lineStart = 0;
        int length = text.length();
        // Per-line start, length and width are collected as chars and later turned into the arrays
        // of wrappedLines.
        StringBuffer lineStarts = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        while (charIndex < length) {
            char c;
            switch (c = chars[charIndex]) {
                // A newline ends the line without adding its own width and without being part of
                // the line.
                case '\n':
                    lineStarts.append((char) lineStart);
                    lengths.append((char) (charIndex - lineStart));
                    widths.append((char) lineWidth);
                    lineWidth = 0;
                    charIndex++;
                    lastWordEnd = charIndex;
                    lineStart = charIndex;
                    continue;

                case '\013':
                case '\f':
                    // alignment markers only count at the start of a line
                    if (lineWidth == 0) {
                        charIndex++;
                        continue;
                    }

                // A marker past the start of a line falls through to here and becomes a possible
                // break point, like a space. At the start of a line it is skipped without width
                // but stays the line's first character, which drawItems reads as its alignment.
                case ' ':
                    lastWordEnd = charIndex;
                    break;

                default:
                    break;
            }

            int previousWidth = lineWidth;
            // A line breaks as soon as adding this character reaches the wrap width. With 8-pixel
            // characters and textWidth 100, "aaaa bbbb cccc" reaches 104 at index 12. The first
            // line is "aaaa bbbb" (9 chars), the space is skipped, and the next line starts at
            // index 10 with width 24.
            if ((lineWidth += MenuFont.charWidth(c)) >= textWidth) {
                lineStarts.append((char) lineStart);
                widths.append((char) previousWidth);
                // No space since the line began, so the line breaks mid-word before the current
                // character, which starts the next line.
                if (lineStart == lastWordEnd) {
                    lengths.append((char) (charIndex - lineStart));
                    lastWordEnd = charIndex;
                    lineWidth = MenuFont.charWidth(c);
                } else {
                    // Breaks at the last space. The space itself is dropped, and the chars carried
                    // over, up to and including the current one, are measured again.
                    lengths.append((char) (lastWordEnd - lineStart));
                    if (chars[lastWordEnd] == ' ') {
                        lastWordEnd++;
                    }
                    lineWidth = MenuFont.charsWidth(chars, lastWordEnd, charIndex + 1 - lastWordEnd);
                }
                lineStart = lastWordEnd;
            }
            charIndex++;
        }
        // Text left after the last break or newline becomes the final line; a text that ends in a
        // newline adds no empty line.
        if (length - lineStart > 0) {
            lineStarts.append((char) lineStart);
            lengths.append((char) (length - lineStart));
            widths.append((char) MenuFont.charsWidth(chars, lineStart, length - lineStart));
        }
        wrappedLines = new char[][]{chars, lineStarts.toString().toCharArray(),
                                    lengths.toString().toCharArray(), widths.toString().toCharArray()};
        int lineCount = wrappedLines[1].length;

        // Rows that fit in the box height after a 4-pixel margin, but never more than there are
        // lines.
        if (largeText) {
            visibleLines = Math.min(lineCount, (boxHeight - 4) / GameState.scaledSize(18));
        } else {
            visibleLines = Math.min(lineCount, (boxHeight - 4) / MenuFont.current.lineHeight);
        }
        maxScroll = lineCount - visibleLines + 1;
        scrollOffset = 0;
        int maxWidth = 0;
        // Flag 64 shrinks the box to the widest line; otherwise the width stays as placed.
        if ((boxFlags & 64) != 0) {
            for (int k = 0; k < wrappedLines[3].length; k++) {
                maxWidth = Math.max(wrappedLines[3][k], maxWidth);
            }
        } else {
            maxWidth = boxWidth;
        }

        int size = visibleLines * MenuFont.current.lineHeight;
        if (largeText) {
            size = visibleLines * GameState.scaledSize(18);
        }

        // Adds the margins back and lets layoutMenu apply the shrink and centring flags to this
        // content size.
        layoutMenu(maxWidth + 4 + 4, size + 4);
    }

    /**
     * Runs the layout twice. The first call settles boxHeight for the content, and the second
     * places the box again with y raised by that height. scrollTicks restarts for the paged box.
     */
    public static void placePanel(int x, int y, int w, int h, int flags) {
        placeMenu(x, y, w, h, flags);
        placeMenu(x, y - boxHeight, w, h, flags);
        scrollTicks = 0;
    }

    /**
     * Only the list state has a selection; any other state returns null.
     */
    private static String getSelectedText() {
        String text = null;
        if (menuState == 1) {
            text = menuItems[selectedIndex];
        }
        return text;
    }

    /**
     * Wraps the index around the list, so -1 selects the last item and length selects the first,
     * then scrolls just enough to keep the selection visible. With 5 items and 3 visible rows,
     * selecting index 4 sets scrollOffset to 2.
     */
    private static void moveSelection(int index) {
        if (menuState == 1) {
            if ((selectedIndex = (index + menuItems.length) % menuItems.length) < scrollOffset) {
                scrollOffset = selectedIndex;
                return;
            }
            if (selectedIndex >= scrollOffset + visibleLines) {
                scrollOffset = (selectedIndex - visibleLines) + 1;
            }
        }
    }

    /**
     * Chooses which arrow and items the paged box in menu states 30 and 31 draws.
     */
    public static void setPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    // returns whether the last line drawn ended below the top of the clip
    private static boolean drawItems(Graphics g, int x, int y, int w, int h) {
        if (wrappedLines == null) {
            return false;
        }
        if (largeText) {
            // Large rows are taller than the font, so the text is moved down by half the
            // difference.
            y += GameState.scaledSize(18) - MenuFont.current.lineHeight >> 1;
        }
        // When the text scrolls, a bar sized by the visible share moves along the track. With
        // trackH 100, barH 25, maxScroll 5 and scrollOffset 2, its top is 39 pixels below y, using
        // integer steps. It is filled only on screens 28, 29, 48, 49 and 50. A box that does not
        // scroll moves its text 2 pixels right instead.
        if (maxScroll > 1) {
            int trackH = boxHeight - 4;
            int barH = Math.max(10, trackH / maxScroll);
            int barX = x + w - 2 - 4 + 1;
            int barY = y + 2 + (trackH - barH) * 100 * scrollOffset / (maxScroll - 1) / 100;
            if (currentScreen == 28 || currentScreen == 29 || currentScreen == 50 || currentScreen == 48
                || currentScreen == 49) {
                g.fillRect(barX, barY, 3, barH);
            }
        } else {
            x += 2;
        }
        int lineY = y + 2;
        if (largeText) {
            lineY += Math.abs(GameState.scaledSize(18) - MenuFont.current.lineHeight >> 1);
            // Remembers the font in use; the bitmap font gets one more pixel of offset.
            if ((lastFont = MenuFont.current) == MenuFont.bitmapFont) {
                lineY++;
            }
        }
        // Draws only the visible rows, so wrapText must have run for the current text before this
        // is called.
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
            int anchor = Graphics.TOP | Graphics.LEFT;
            int skip = 0;
            int lineX = x + 2;
            char[] chars = wrappedLines[0];
            char[] lineStarts = wrappedLines[1];
            char[] lineLengths = wrappedLines[2];
            // A leading '\013' centres the line in the box, and a leading '\f' right-aligns it at
            // the inner right margin. In both cases the marker character is not drawn.
            switch (chars[lineStarts[i]]) {
                case '\013':
                    anchor = Graphics.TOP | Graphics.HCENTER;
                    lineX = x + w / 2 - 2 * (w % 2);
                    skip = 1;
                    break;
                case '\f':
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    lineX += boxWidth - 4 - 4;
                    skip = 1;
                    break;
                default:
                    break;
            }
            // On the main menu with the upsell item present, that one item blinks through
            // blinkFrame and is visible on 5 of every 9 passes; other lines draw normally.
            if (currentScreen == 22 && upsellEnabled) {
                if (!String.valueOf(chars, lineStarts[i] + skip, lineLengths[i] - skip)
                        .equals(getString(570360244))) {
                    MenuFont.drawCharsClipped(g, chars, lineStarts[i] + skip, lineLengths[i] - skip,
                                              lineX, lineY, x, y, w, h, anchor);
                } else if (++blinkFrame < 6) {
                    MenuFont.drawCharsClipped(g, chars, lineStarts[i] + skip, lineLengths[i] - skip,
                                              lineX, lineY, x, y, w, h, anchor);
                } else if (blinkFrame > 8) {
                    blinkFrame = 0;
                }
            } else if (lineY > g.getClipY()) {
                MenuFont.drawCharsClipped(g, chars, lineStarts[i] + skip, lineLengths[i] - skip,
                                          lineX, lineY, x, y, w, h, anchor);
            }
            if (largeText) {
                lineY += GameState.scaledSize(18);
            } else {
                lineY += MenuFont.current.lineHeight;
            }
        }
        // The loading layout keeps scrolling its text while the position after the last row is
        // still below the top of the clip.
        return lineY > g.getClipY();
    }

    /**
     * Draws the frame from the outside in, so the fill comes first. Colour 0 fills the box grown
     * by 8 pixels on each side. The middle colours each draw two nested one-pixel rectangles, a
     * 2-pixel ring, at insets 8 and 4. The last colour draws a single line at inset 1.
     */
    private static void drawPanelBorder(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i < menuColors.length; i++) {
            int inset = menuBorders[i];
            g.setColor(menuColors[i]);
            if (i == 0) {
                g.fillRect(x - inset, y - inset, w + (inset << 1), h + (inset << 1));
                continue;
            }
            if (i == menuColors.length - 1) {
                g.drawRect(x - inset, y - inset, w + (inset << 1) - 1, h + (inset << 1) - 1);
                continue;
            }
            for (int j = 0; j < 2; j++) {
                g.drawRect(x - inset + j, y - inset + j, (w + (inset << 1) - 1) - (j << 1), (h + (inset << 1) - 1) - (j << 1));
            }
        }
    }

    /**
     * Lays out each axis in turn: horizontally against the full width, vertically against the
     * height minus a 36-pixel strip kept at the bottom. It then rebuilds the content, which may
     * shrink and re-centre the box. With flags 176, a 320-high canvas and y 160, the box first
     * spans 284 pixels from y 18, and content 100 pixels high then moves it to y 110.
     */
    private static void placeMenu(int x, int y, int w, int h, int flags) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        boxFlags = flags;
        layoutAxis(boxX, boxWidth, canvasWidth, (boxFlags & 16) != 0, (boxFlags & 2) != 0, (boxFlags & 256) != 0, (boxFlags & 64) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        layoutAxis(boxY, boxHeight, canvasHeight - 36, (boxFlags & 32) != 0, (boxFlags & 8) != 0, (boxFlags & 512) != 0, (boxFlags & 128) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        rebuildMenu();
    }

    /**
     * On each axis whose shrink flag (64 or 128) is set, fits the box to content of the given
     * size, keeping it centred or edge-aligned as the flags say. It then clears the flags so that
     * a later rebuild keeps this layout.
     */
    private static void layoutMenu(int width, int height) {
        layoutAxisSimple(boxX, boxWidth, width, (boxFlags & 16) != 0, (boxFlags & 2) != 0,
                         (boxFlags & 64) != 0);
        boxX = layoutResult[0];
        boxWidth = layoutResult[1];
        layoutAxisSimple(boxY, boxHeight, height, (boxFlags & 32) != 0, (boxFlags & 8) != 0,
                         (boxFlags & 128) != 0);
        boxY = layoutResult[0];
        boxHeight = layoutResult[1];
        boxFlags = 0;
    }

    /**
     * Turns an anchor point into a left or top edge: centring subtracts half the size, and edge
     * mode subtracts the whole size. With a size flag the size is derived first: the whole
     * reference when centring, the span from 0 to pos in edge mode, and otherwise the span from
     * pos to the reference. For x 120, size 100 and centring, the result is 70 and 100.
     */
    private static void layoutAxis(int pos, int size, int reference, boolean centerKeep, boolean fromEdge, boolean centerFlag, boolean fromEdgeFlag) {
        if (centerFlag || fromEdgeFlag) {
            if (centerKeep) {
                size = reference;
            } else if (fromEdge) {
                size = pos;
            } else {
                size = reference - pos;
            }
        }
        if (centerKeep) {
            pos -= size / 2;
        } else if (fromEdge) {
            pos -= size;
        }
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }

    /**
     * Changes the box only when the shrink flag is set. Centring keeps the middle fixed, so a
     * 284-pixel box at 18 shrunk to 100 moves to 110.
     */
    private static void layoutAxisSimple(int pos, int size, int newSize, boolean centerKeep, boolean fromEdge, boolean centerFlag) {
        if (centerFlag) {
            if (centerKeep) {
                pos += (size - newSize) / 2;
            } else if (fromEdge) {
                pos = size - newSize;
            }
            size = newSize;
        }
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }

    public static void clearLargeText() {
        largeText = false;
    }

    /**
     * Any non-zero argument selects the narrow width.
     */
    private static void setMenuWidth(int narrow) {
        if (narrow == 0) {
            menuBaseWidth = 200;
            return;
        }
        menuBaseWidth = 122;
    }

    /**
     * Swaps rather than copies, so a second call with the same arrays restores both the image
     * bytes and the palette. The palette must fit inside the data after byte 41.
     */
    private static void swapPalette(byte[] png, byte[] palette) {
        for (int i = 0; i < palette.length; i++) {
            byte saved = png[i + 41];
            png[i + 41] = palette[i];
            palette[i] = saved;
        }
    }

    /**
     * Tests bit index % 32 of word index / 32, so index 37 tests bit 5 of word 1.
     */
    private static boolean testBit(int[] bits, int index) {
        return (bits[index / 32] & 1 << index % 32) != 0;
    }

    /**
     * Keeps bit 2 of k, takes bit 1 from k shifted left and bit 0 from k shifted right by l >> 2,
     * then XORs the result with l. For k 5 and l 4 this gives 4 | 2 | 0 = 6, and 6 ^ 4 = 2.
     */
    public static int scrambleKey(int k, int l) {
        return (k & 4 | k << (l >> 2) & 2 | k >> (l >> 2) & 1) ^ l;
    }

    /**
     * A sequence is two arrays: [0] a 12-int state and [1] the step durations, which initSequence
     * supplies.
     */
    public static int[][] newSequence() {
        int[][] sequence = new int[2][];
        sequence[0] = new int[12];
        return sequence;
    }

    /**
     * State slots: 0 speed, 1 loop flag, 3 direction, 4 elapsed time, 5 and 6 the start and end of
     * the current step, 7 the step count, 8 the step index, 9 time into the step, 10 its duration
     * and 11 the total. The sequence starts at step 0, moving forward at speed 1.
     */
    public static int[][] initSequence(int[][] sequence, int[] durations, int i, int j, boolean loop) {
        int[] state = sequence[0];
        sequence[1] = durations;
        state[7] = durations.length;
        state[11] = 0;
        for (int k = 0; k < state[7]; k++) {
            state[11] += durations[k];
        }

        state[1] = loop ? 1 : 0;
        state[0] = 1;
        state[2] = 0;
        resetSequence(sequence, 1);
        // Elapsed time starts at the beginning of step 0, which resetSequence has just set.
        state[4] = state[5];
        state[3] = 1;
        updateSequenceValue(sequence);

        return sequence;
    }

    /**
     * Only a non-looping sequence ends. It must be on its last step for the current direction,
     * with the elapsed time exactly at that step's far boundary, which is where advanceSequence
     * pins it when it stops.
     */
    public static boolean isSequenceDone(int[][] sequence) {
        int[] state = sequence[0];
        return state[1] == 0 && state[8] == (state[3] > 0 ? state[7] - 1 : 0) && state[4] == state[6];
    }

    /**
     * Moves the elapsed time by time times speed in the current direction and crosses as many step
     * boundaries as it passes. With durations {100, 200}, no loop and 250 elapsed, step 1 spans
     * 100 to 300 and 150 of it has passed; 100 more stops the sequence at 300. When looping,
     * passing the end subtracts the total, so 350 becomes 50 in step 0.
     */
    public static void advanceSequence(int[][] sequence, int time) {
        if (isSequenceDone(sequence)) {
            return;
        }
        int[] state;
        int direction = (state = sequence[0])[3];
        int step;
        if ((step = time * (direction * state[0])) == 0) {
            return;
        }
        state[4] += step;
        while (direction > 0 && state[4] >= state[6] || direction < 0 && state[4] <= state[6]) {
            // At the last step for this direction the sequence either wraps or stops.
            boolean atEnd = state[8] == (direction > 0 ? state[7] - 1 : 0);
            if (!atEnd) {
                state[8] += direction;
                state[5] = state[6];
                state[6] += direction * sequence[1][state[8]];
                continue;
            }
            if (state[1] == 1) {
                state[4] -= direction * state[11];
                resetSequence(sequence, direction);
                continue;
            }
            state[4] = direction > 0 ? state[11] : 0;
            break;
        }
        updateSequenceValue(sequence);
    }

    /**
     * Puts the state on the first step when going forward or on the last step when going backward,
     * with the step bounds taken from the total duration.
     */
    private static void resetSequence(int[][] sequence, int direction) {
        int[] state = sequence[0];
        if (direction == 1) {
            state[8] = 0;
            state[5] = 0;
            state[6] = sequence[1][0];
        } else {
            state[8] = state[7] - 1;
            state[5] = state[11];
            state[6] = state[11] - sequence[1][state[7] - 1];
        }
    }

    /**
     * Time into the current step is measured from its start when going forward and from its end
     * when going backward.
     */
    private static void updateSequenceValue(int[][] sequence) {
        int[] state;
        state = sequence[0];
        state[9] = state[3] > 0 ? state[4] - state[5] : state[4] - state[6];
        state[10] = sequence[1][state[8]];
    }

    /**
     * Index stream layout: an int count and that many ints of indirections, a byte locale count,
     * then for each locale its code, its display name and its pack id. A read error leaves
     * whatever was read so far.
     */
    private static void loadIndex() {
        try {
            DataInputStream in;
            int count = (in = openStream(540016908)).readInt();
            resourceOffsets = new int[count];
            for (int index = 0; index < resourceOffsets.length; index++) {
                resourceOffsets[index] = in.readInt();
            }
            int localeCount;
            localeCodes = new String[localeCount = in.readUnsignedByte()];
            localeNames = new String[localeCount];
            localePacks = new int[localeCount];
            for (int locale = 0; locale < localeCount; locale++) {
                localeCodes[locale] = in.readUTF();
                localeNames[locale] = in.readUTF();
                localePacks[locale] = in.readInt();
            }
            return;
        } catch (IOException _ex) {
            return;
        }
    }

    /**
     * "multi" asks for the language menu (index -1). Any other value, null included, selects the
     * matching code or falls back to locale 0.
     */
    private static void setLocale(String locale) {
        currentLocaleIndex = 0;
        if (!"multi".equals(locale)) {
            for (int i = 0; i < localeCodes.length; i++) {
                if (localeCodes[i].equals(locale)) {
                    currentLocaleIndex = i;
                    break;
                }
            }
        } else {
            currentLocaleIndex = -1;
        }
        stringCache.clear();
    }

    /**
     * Returns the entry's bytes. A pack entry comes back as the buffer openStream filled, a
     * fixed-length read is used when readLength is set, and otherwise the resource is copied to
     * its end in 128-byte chunks. An id that does not open, or a read error, gives null.
     */
    private static byte[] loadBytes(int res) {
        // ids of this type are indirections into the resource index
        if ((res & 0x1f000000) == 100663296) {
            res = resourceOffsets[res & 0x7fff];
        }
        byte[] data = null;
        DataInputStream in;
        if ((in = openStream(res)) != null) {
            try {
                if (recordBuffer != null) {
                    data = recordBuffer;
                } else if (readLength >= 0) {
                    data = readBytes(in, readLength);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read(copyBuffer)) != -1) {
                        out.write(copyBuffer, 0, read);
                    }
                    in.close();
                    data = out.toByteArray();
                }
            } catch (IOException _ex) {
            }
        }
        return data;
    }

    /**
     * Returns a stream over one resource. Pack entries are read whole into recordBuffer. The pack
     * stream only moves forward, so an entry behind the current position makes the pack reopen;
     * reads in ascending offset order avoid that. Other ids open a JAR resource named by the hex
     * of their low 15 bits, for example "/2a" for 42.
     */
    public static DataInputStream openStream(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = resourceOffsets[id & 0x7fff];
        }
        readLength = -1;
        recordBuffer = null;
        try {
            // packed entry: bits 16-23 name the pack file, the low bits the entry
            if ((id & 0x20000000) != 0) {
                int pack = id >>> 16 & 0xff;
                int entry = id & 0x7fff;
                // Pack 255 stands for the pack of the current locale, so a locale must be chosen
                // before such ids are opened.
                if (pack == 255) {
                    pack = localePacks[currentLocaleIndex] & 0x7fff;
                }
                if (pack != currentStreamId) {
                    loadStreamIndex(pack);
                }
                int index;
                // Linear search that matches only the low 15 bits, because the stored ids also
                // carry pack and type bits.
                for (index = 0; index < entryIds.length && (entryIds[index] & 0x7fff) != entry; index++) {
                }
                int offset = entryOffsets[index];
                // entryOffsets holds one more value than there are entries, so the length of the
                // last entry is known as well.
                int length = entryOffsets[index + 1] - offset;
                if (offset < streamPos) {
                    loadStreamIndex(pack);
                }
                int skip;
                // Offsets are absolute positions in the pack file, and streamPos counts the bytes
                // read so far, header included, so the difference is what must be skipped.
                if ((skip = offset - streamPos) > 0) {
                    dataStream.skip(skip);
                }
                recordBuffer = readBytes(dataStream, length);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordBuffer));
                streamPos += skip + length;
                return in;
            }
            String name;
            InputStream stream;
            // The leading slash makes the lookup start at the JAR root, whichever class performs
            // it; a missing resource gives null.
            if ((stream = (name = "/" + Integer.toHexString(id & 0x7fff)).getClass().getResourceAsStream(name)) == null) {
                return null;
            }
            return new DataInputStream(stream);
        } catch (IOException _ex) {
            return null;
        }
    }

    /**
     * Opens pack file pack as a plain JAR resource and reads its header. The header holds a flag
     * word (0x8000: ids are consecutive from a stored first id; 0x4000: offsets are ints rather
     * than shorts), the entry count, the ids and offsets, and a final int end offset. dataStream
     * is left just past the header.
     */
    private static void loadStreamIndex(int pack) {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            int header;
            boolean consecutive;
            boolean wideOffsets;
            int count;
            consecutive = ((header = (dataStream = openStream(currentStreamId = pack & 0x7fff)).readUnsignedShort()) & 0x8000) != 0;
            wideOffsets = (header & 0x4000) != 0;
            entryIds = new int[count = dataStream.readUnsignedShort()];
            entryOffsets = new int[count + 1];
            // Header bytes consumed so far: 2 flag bytes, 2 count bytes, 2 per narrow offset and 4
            // for the end offset. Wide offsets add 2 more each, and the first id or each listed id
            // adds its 2 bytes below. Three non-consecutive narrow entries give 4 + 6 + 4 + 6 =
            // 20.
            streamPos = 4 + (count << 1) + 4;
            if (wideOffsets) {
                streamPos += count << 1;
            }
            int firstId = 0;
            if (consecutive) {
                firstId = dataStream.readUnsignedShort();
                streamPos += 2;
            }
            for (int index = 0; index < count; index++) {
                if (consecutive) {
                    entryIds[index] = firstId + index;
                } else {
                    entryIds[index] = dataStream.readUnsignedShort();
                    streamPos += 2;
                }
                // Stored ids carry the pack number and the packed-entry bit, so getIntArray can
                // hand them out as ids ready for openStream or getString.
                entryIds[index] |= (currentStreamId << 16) | 0x20000000;
                entryOffsets[index] = wideOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
            }

            entryOffsets[count] = dataStream.readInt();

            return;
        } catch (IOException _ex) {
            return;
        }
    }

    /**
     * Resolves a string id through the cache, or by decoding the entry as UTF-8. Ids 0 and 32767
     * mean no string, and any failure, including an entry that does not load, gives null.
     */
    public static String getString(int id) {
        if (localeTest && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255) {
            return String.valueOf(id);
        }
        if (id == 0 || id == 32767) {
            return null;
        }
        try {
            Integer key = new Integer(id);
            Object cached;
            if ((cached = stringCache.get(key)) instanceof String) {
                return (String) cached;
            }
            String text = new String(loadBytes(id), "UTF-8");
            // While suppressCache is set, the entry is removed rather than stored.
            if (suppressCache) {
                stringCache.remove(key);
            } else {
                stringCache.put(key, text);
            }
            return text;
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Returns a list for an id. One type holds an unsigned-short count followed by ints. Another
     * type names a pack, whose entry ids are returned. Any other id, or a read failure on the
     * first type, becomes a one-element array. The pack case returns entryIds itself, which
     * openStream searches, so callers must not change it.
     */
    public static int[] getIntArray(int id) {
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream in;
                int[] values = new int[(in = openStream(id)).readUnsignedShort()];
                for (int index = 0; index < values.length; index++) {
                    values[index] = in.readInt();
                }

                return values;
            } catch (IOException _ex) {
            }
        }
        if ((id & 0x1f000000) == 134217728) {
            loadStreamIndex(id);
            return entryIds;
        } else {
            return new int[]{id};
        }
    }

    /**
     * Loads the ids in order, one at a time, waiting between entries while loading is paused.
     * loadedCount shows other threads how far it has got.
     */
    private static byte[][] loadBytesBatch(int[] ids) {
        byte[][] data = new byte[ids.length][];
        loadedCount = 0;
        while (loadedCount < ids.length) {
            while (loadPaused) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException _ex) {
                }
            }
            data[loadedCount] = loadBytes(ids[loadedCount]);
            loadedCount++;
        }
        return data;
    }

    /**
     * Switches to screen. It first finishes the screen being left, then resolves redirects, and
     * then builds the new screen's box and soft keys; states 100 and up go through enterState
     * instead. For menu screens currentScreen changes only at the end, so the building code (as in
     * screens 24, 33 and 43) can still test the screen being left.
     */
    private static void changeScreen(int screen) {
        repaintNeeded = true;
        softKeysAsIcons = true;
        // Leaving settings writes them to record 0. Leaving the confirm dialog drops its question
        // and its return target.
        switch (currentScreen) {
            case 27:
                saveSettings();
                break;
            case 33:
                pendingText = null;
                returnScreen = 0;
                defaultScreen = 1;
                break;
            default:
                break;
        }
        int softKeys = 0;
        int selection = 0;
        switch (screen) {
            // Screen 1 is a pop. The top stack entry gives the screen to return to and, in its
            // high half, the row to select again.
            case 1: {
                int entry;
                if ((screen = (entry = stateStack[--stackDepth]) & 0xffff) == 101) {
                    addReleased(295168);
                }
                selection = entry >>> 16;
                break;
            }
            // changeScreen never stays on 6: sound is turned off and the intro starts at 9.
            case 6:
                soundOn = false;
                screen = 9;
                break;
            // Each visit to 14 takes the next image, so frameIndex counts how many images have
            // been shown.
            case 14:
                if (frameIndex < loadedImages.length) {
                    currentFrame = loadedImages[frameIndex];
                    ++frameIndex;
                }
                break;
            // In a demo, starting play first shows the remaining-plays info (34), or the demo-over
            // screen (36) once the plays are used up.
            case 30:
                if (demoEnabled) {
                    if (demoPlayLimit != 0 && demoPlaysLeft <= 0) {
                        screen = 36;
                        break;
                    }
                    screen = 34;
                }
                break;
            default:
                break;
        }
        // Play states clear the back stack. Entering level loading also drops the title images,
        // which the main menu loads again.
        if (screen >= 100) {
            if (screen == 100 && titleBackground != null) {
                titleBackground = null;
                englishTitleLogo = null;
                titleLogo = null;
            }
            stackDepth = 0;
            currentScreen = screen;
            enterState(screen);
        } else {
            switch (screen) {
                // Language menu, built from localeNames, with a fresh bitmap font used as both the
                // system font and the bitmap font.
                case 4:
                    MenuFont.systemFont = MenuFont.bitmapFont = new MenuFont(33554762, 50332009);
                    largeText = false;
                    showMenu(localeNames, null, null);
                    placeMenu(canvasWidth >> 1, canvasHeight >> 1, canvasWidth - (canvasWidth >> 2), 0, 176);
                    softKeys = 1;
                    break;

                // Builds the three intro frames (the splash cut to widths 43 and 57, then the
                // whole splash) and the bounce geometry. On a 240 by 320 canvas with a 120 by 60
                // splash, bgCenterX is 180, bgAmp is 130, and the logo rests at 60, 130.
                case 9: {
                    menuVisible = false;
                    int logoH = splashImage.getHeight();
                    loadedImages = new GameCanvasMada[3];
                    loadedImages[0] = new GameCanvasMada(splashImage, 0, 0, 43, logoH);
                    loadedImages[1] = new GameCanvasMada(splashImage, 0, 0, 57, logoH);
                    loadedImages[2] = splashImage;
                    introTime = 0;
                    bgCenterX = canvasWidth + splashImage.getWidth() >> 1;
                    bgAmp = (canvasHeight - logoH) / 2;
                    logoX = (canvasWidth - splashImage.getWidth()) / 2;
                    logoY = bgAmp;
                    break;
                }

                // Timer 1 reloads with the same 250 it starts with, so it keeps firing, and each
                // firing shows the next intro frame.
                case 10:
                    introTime = 0;
                    bgX = logoX;
                    bgY = logoY;
                    setTimer(1, 250);
                    timerBonus[1] = 250;
                    break;

                case 11:
                    currentFrame = splashImage;
                    setTimer(1, 800);
                    break;

                // Loading screen: a title over a progress bar below the logo, while a new thread
                // started on the midlet object is kept in loadThreads[0].
                case 12:
                    showTextPair(getString(570360094), null);
                    placeMenu(canvasWidth / 2, logoY + splashImage.getHeight() + MenuFont.current.lineHeight + 10, splashImage.getWidth(), 10, 16);
                    loadThreads[0] = new Thread(midlet);
                    loadThreads[0].start();
                    break;

                case 13:
                    introTime = 0;
                    menuVisible = false;
                    setTimer(1, 1000);
                    break;

                // Shows the current image full screen in state 4 for at least 3000 ms. introFrame
                // and introFrameCount let the box know when it has reached the last image.
                case 14:
                    if (currentFrame != null) {
                        resetUi(4);
                        menuImage = currentFrame;
                        introFrame = frameIndex;
                        introFrameCount = loadedImages.length;
                        menuTimer = 3000;
                        rebuildMenu();
                        placeMenu(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    }
                    break;

                // Main menu. The title images are loaded again if level loading dropped them, and
                // the list is centred horizontally with its top at y 120 and room for four rows.
                case 22: {
                    if (titleBackground == null) {
                        titleBackground = new GameCanvasMada(loadDataBytes(33554794));
                        englishTitleLogo = new GameCanvasMada(loadDataBytes(33554855));
                        titleLogo = new GameCanvasMada(loadDataBytes(33554770));
                    }
                    MenuFont.current = MenuFont.bitmapFont;
                    setMenuWidth(0);
                    largeText = true;
                    itemList = new Vector(20);
                    showMenu(buildMainMenu(), null, null);
                    int menuW = GameState.menuWidth(menuBaseWidth);
                    int lineH = GameState.scaledSize(18) + 2;
                    placeMenu(canvasWidth / 2, 120, menuW, 4 * lineH, 20);
                    softKeys = 1;
                    stackDepth = 0;
                    break;
                }

                // High score table in state 5. When it is reached from screen 31, which has just
                // recorded the score, the stack is cleared.
                case 24:
                    resetUi(5);
                    menuItems = highScoreNames;
                    menuValues = highScores;
                    setText(null, null);
                    rebuildMenu();
                    placeMenu(canvasWidth / 2, canvasHeight / 2, canvasWidth * 3 / 4, 0, 176);
                    if (currentScreen == 31) {
                        stackDepth = 0;
                        softKeys = 1;
                    }
                    break;

                // Settings list with an OK soft key (flag 4).
                case 27: {
                    largeText = true;
                    centerText = true;
                    showMenu(buildSettingsMenu(), null, null);
                    int menuW = GameState.menuWidth(menuBaseWidth);
                    placeMenu(canvasWidth >> 1, 120, menuW, 0, 148);
                    softKeys = 4;
                    break;
                }

                // Screens 28 and 29 use the system font with the box fixed at five rows; they are
                // among the screens whose scrollbar is drawn.
                case 28: {
                    MenuFont.current = MenuFont.systemFont;
                    largeText = false;
                    centerText = true;
                    showText(getString(570360246));
                    int lineH = MenuFont.current.lineHeight + 2;
                    int menuW = GameState.menuWidth(menuBaseWidth);
                    placeMenu(canvasWidth / 2, 120, menuW, 5 * lineH, 20);
                    break;
                }

                case 29: {
                    MenuFont.current = MenuFont.systemFont;
                    largeText = false;
                    centerText = true;
                    // '^' in the string is replaced by the MIDlet-Version attribute.
                    showText(replaceAll(getString(570360160), "^", appVersion));
                    int lineH = MenuFont.current.lineHeight + 2;
                    int menuW = GameState.menuWidth(menuBaseWidth);
                    placeMenu(canvasWidth / 2, 120, menuW, 5 * lineH, 20);
                    break;
                }

                // Each demo play is counted and saved in record 2 before play starts; runLoop then
                // moves straight on to level loading.
                case 30:
                    if (demoEnabled && demoPlayLimit > 0) {
                        demoPlaysLeft--;
                        writeRecord(2, 1, new byte[]{(byte) demoPlaysLeft});
                    }
                    stackDepth = 0;
                    pendingKeys = 0;
                    break;

                case 32: {
                    MenuFont.current = MenuFont.systemFont;
                    repaintNeeded = false;
                    largeText = true;
                    centerText = false;
                    showMenu(buildPauseMenu(), null, null);
                    setMenuWidth(1);
                    int menuW = GameState.menuWidth(menuBaseWidth);
                    placeMenu(canvasWidth >> 1, 60, menuW, 0, 148);
                    softKeys = 1;
                    break;
                }

                // Confirm dialog. The question is the text before '|' in pendingText, and the
                // choices are confirmItems.
                case 33: {
                    if (currentScreen == 32) {
                        repaintNeeded = false;
                    }
                    String question = pendingText;
                    String detail = "";
                    int idx;
                    if (pendingText != null && (idx = pendingText.indexOf('|')) != -1) {
                        question = pendingText.substring(0, idx);
                        detail = pendingText.substring(idx + 1);
                    }
                    detail = "";
                    largeText = false;
                    centerText = false;
                    showMenu(confirmItems, question, detail);
                    placeMenu(canvasWidth / 2, canvasHeight / 2, canvasWidth / 3, 0, 176);
                    softKeys = 1;
                    break;
                }

                // Demo info: '|' becomes a line break, %0s the plays left and %1s the time limit
                // in seconds.
                case 34: {
                    String[] args = new String[]{
                        String.valueOf(demoPlaysLeft), String.valueOf(demoTimeLimit / 1000)
                    };
                    showText(formatArgs(replaceAll(demoInfoText, "|", "\n"), args));
                    placeMenu(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    softKeys = 1;
                    break;
                }

                case 35:
                    UrlLauncher.openUrl(midlet, demoUrl);
                    midlet.notifyDestroyed();
                    break;

                // Demo-over message. Soft key flags 80 give the buy label on the left (80 & 0x6d =
                // 64) and the main menu label on the right (80 & 914 = 16), drawn as text.
                case 36: {
                    showText(getString(570360219));
                    placeMenu(canvasWidth >> 1, canvasHeight >> 1, canvasWidth - (menuBorders[0] << 1), 0, 176);
                    stackDepth = 0;
                    softKeys = 80;
                    softKeysAsIcons = false;
                    break;
                }

                case 37: {
                    String text = replaceAll(getString(570360206), "|", "\n");
                    showText(replaceAll(text, "%0s", null));
                    placeMenu(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    break;
                }

                case 38:
                case 39:
                    menuVisible = false;
                    stackDepth = 0;
                    break;

                // Level select lists levels 1 to gameDataCount + 1; runLoop matches the chosen row
                // by the same label and number.
                case 40: {
                    itemList.removeAllElements();
                    for (int level = 0; level < gameDataCount + 1; level++) {
                        itemList.addElement(getString(570360162) + " " + (level + 1));
                    }
                    showMenu(toStringArray(itemList), null, null);
                    int menuW = GameState.menuWidth(menuBaseWidth);
                    int lineH = GameState.scaledSize(18) + 2;
                    placeMenu(canvasWidth / 2, 120, menuW, 4 * lineH, 20);
                    softKeys = 4;
                    break;
                }

                // Retry dialog. Its return target leads to the demo-over screen in a demo and
                // otherwise to level loading.
                case 41: {
                    largeText = false;
                    centerText = false;
                    pendingText = getString(570360093);
                    if (demoEnabled) {
                        returnScreen = 36;
                    } else {
                        returnScreen = 100;
                    }
                    String question = pendingText;
                    String detail = "";
                    int idx;
                    if (pendingText != null && (idx = pendingText.indexOf('|')) != -1) {
                        question = pendingText.substring(0, idx);
                        detail = pendingText.substring(idx + 1);
                    }
                    detail = "";
                    itemList.removeAllElements();
                    itemList.addElement(getString(570360203));
                    itemList.addElement(getString(570360191));
                    showMenu(toStringArray(itemList), question, detail);
                    placeMenu(canvasWidth / 2, canvasHeight / 2, canvasWidth / 2, 0, 176);
                    softKeys = 1;
                    break;
                }

                // Level results. Progress is saved, and the soft keys offer next and main menu (24
                // = 8 + 16) while levels remain, or only main menu (16) after the last level.
                case 42:
                    saveGameData();
                    repaintNeeded = true;
                    softKeysAsIcons = true;
                    if (currentLevel < GameState.levels.length) {
                        softKeys = 24;
                        break;
                    }
                    softKeys = 16;
                    break;

                case 43: {
                    if (currentScreen == 32) {
                        repaintNeeded = false;
                    }
                    String question = pendingText;
                    int idx;
                    if (pendingText != null && (idx = pendingText.indexOf('|')) != -1) {
                        question = pendingText.substring(0, idx);
                    }
                    largeText = false;
                    centerText = false;
                    showMenu(confirmItems, question, "");
                    placeMenu(canvasWidth / 2, canvasHeight / 2, canvasWidth / 3, 0, 176);
                    softKeys = 1;
                    break;
                }

                case 44:
                    largeText = false;
                    showText(getString(570360246));
                    placeMenu(0, 120, 0, canvasHeight / 2, 288);
                    break;

                case 45:
                    largeText = false;
                    showText(getString(570360246));
                    break;

                // Demo limit message. It fills %U with the seconds or the plays left, depending on
                // which limit applies, in a box nearly as big as the canvas.
                case 46:
                    largeText = false;
                    softKeys = 34;
                    if ((demoLimitFlags & 1) != 0) {
                        messageText = replaceAll(getString(570360177), "%U", String.valueOf(demoTimeLimit / 1000));
                    } else if ((demoLimitFlags & 2) != 0) {
                        messageText = replaceAll(getString(570360224), "%U", String.valueOf(demoPlaysLeft));
                    }
                    showText(messageText);
                    placeMenu(canvasWidth >> 1, menuBorders[0], canvasWidth - (menuBorders[0] << 1), canvasHeight - MenuFont.current.lineHeight - (menuBorders[0] << 1), 17);
                    break;

                // Tutorial: shows the first image and its text from the id list; runLoop screen 47
                // steps through the later items.
                case 47: {
                    loadedImages = new GameCanvasMada[1];
                    loadedImages[0] = new GameCanvasMada(loadDataBytes(33554702));
                    itemIndex = 0;
                    repaintNeeded = true;
                    int[] texts = getIntArray(623902976);
                    showText(getString(texts[itemIndex]));
                    currentFrame = loadedImages[0];
                    placeMenu(canvasWidth / 2, (canvasHeight >> 1) + (currentFrame.getHeight() >> 1) + (MenuFont.current.lineHeight << 1), canvasWidth - (canvasWidth >> 3), canvasHeight >> 1, 20);
                    softKeys = 1;
                    break;
                }

                // Screens 48 and 49 each show a single message and clear the stack.
                case 48:
                    MenuFont.current = MenuFont.systemFont;
                    showText(getString(570360238));
                    placeMenu(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    softKeys = 1;
                    stackDepth = 0;
                    break;

                case 49:
                    showText(getString(570360237));
                    placeMenu(canvasWidth / 2, canvasHeight / 2, 0, 0, 240);
                    softKeys = 1;
                    stackDepth = 0;
                    break;

                case 50: {
                    MenuFont.current = MenuFont.systemFont;
                    largeText = false;
                    centerText = true;
                    showText(getString(570360246));
                    int lineH = MenuFont.current.lineHeight + 2;
                    placeMenu(canvasWidth >> 1, canvasHeight >> 1, canvasWidth, lineH * 5, 176);
                    break;
                }

                default:
                    break;
            }
            // Restores the popped row, or row 0 for a fresh screen. A non-empty stack adds the
            // back soft key (flag 2).
            moveSelection(selection);
            if (stackDepth > 0) {
                softKeys |= 2;
            }
            updateSoftKeys(softKeys);
            frameDirty = true;
        }
        currentScreen = screen;
    }

    /**
     * Records the current screen and row so that screen 1 can return to them.
     */
    private static void pushState() {
        stateStack[stackDepth++] = currentScreen | selectedIndex << 16;
    }

    private static void toggleSetting(int setting) {
        boolean vibrate;
        if (setting == 0) {
            soundOn = !soundOn;
            vibrate = false;
        } else {
            soundOn = false;
            vibrate = !vibrateOn;
        }
        vibrateOn = vibrate;
        // When the result leaves vibration on, the phone vibrates for 800 ms.
        if (vibrate && vibrateOn) {
            display.vibrate(800);
        }
    }

    /**
     * Each item is a label followed by the on or off word. runLoop recognises items with
     * startsWith on the label, so no label may be a prefix of another.
     */
    private static String[] buildSettingsMenu() {
        itemList.removeAllElements();
        itemList.addElement(getString(570360092) + " " + (soundOn ? getString(570360186) : getString(570360084)));
        if (!noVibration) {
            itemList.addElement(getString(570360163) + " " + (vibrateOn ? getString(570360186) : getString(570360084)));
        }
        return toStringArray(itemList);
    }

    /**
     * Starts a new five-slot Vector for itemList and adds the sound item only when the settings
     * menu is allowed.
     */
    private static String[] buildPauseMenu() {
        itemList.removeAllElements();
        (itemList = new Vector(5)).addElement(getString(570360141));
        itemList.addElement(getString(570360117));
        itemList.addElement(getString(570360164));
        if (!noSettings) {
            itemList.addElement(getString(570360092) + " " + (soundOn ? getString(570360186) : getString(570360084)));
        }
        itemList.addElement(getString(570360085));

        return toStringArray(itemList);
    }

    /**
     * The item set depends on the demo and upsell properties and on saved progress. runLoop
     * compares the selected text with the same strings, so the item order can change freely but
     * the text must match.
     */
    private static String[] buildMainMenu() {
        itemList.removeAllElements();
        if (demoUrlEnabled) {
            if (demoUrl != null && !demoUrl.equals("")) {
                itemList.addElement(getString(570360182));
            }
            itemList.addElement(getString(570360242));
        } else {
            if (gameDataCount != 0) {
                itemList.addElement(getString(570360133));
            }
            itemList.addElement(getString(570360171));
        }
        if (upsellEnabled && upsellUrl != null && !upsellUrl.equals("")) {
            itemList.addElement(getString(570360244));
        }
        if (!noSettings) {
            itemList.addElement(getString(570360180));
        }
        itemList.addElement(getString(570360164));
        itemList.addElement(getString(570360081));
        itemList.addElement(getString(570360202));

        return toStringArray(itemList);
    }

    /**
     * Loads the preload list and the images with string caching off, then the title logos and the
     * default player name. When no settings record exists, the scores are reset under that name.
     * totalLoadCount is fixed at 46 for the progress display.
     */
    public static void loadAssets() {
        int[] preloadIds = getIntArray(623902985);
        int[] imageIds = getIntArray(623902984);
        totalLoadCount = 46;
        loadBytesBatch(preloadIds);
        suppressCache = true;
        loadedImages = new GameCanvasMada[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            loadedImages[i] = new GameCanvasMada(loadDataBytes(imageIds[i]));
        }
        englishTitleLogo = new GameCanvasMada(loadDataBytes(33554855));
        titleLogo = new GameCanvasMada(loadDataBytes(33554770));
        suppressCache = false;
        defaultPlayerName = getString(570360143);
        if (!hasRecord(0)) {
            resetScores(defaultPlayerName);
        }
    }

    /**
     * Rank 1 needs a time at or under the level's gold time, every target taken and end reason 4.
     * Rank 2 needs a time under the silver time, more targets than the silver target and any
     * reason except 1. Anything else is rank 3. On level 0, 130000 ms with 26 targets and reason 2
     * gives rank 2.
     */
    public static void rateLevel(long time, int targetsTaken, int reason) {
        rankResult = 0;
        int i = GameState.targetCount;
        if (time <= goldTimes[currentLevel] && targetsTaken == i && reason == 4) {
            rankResult = 1;
            return;
        }
        if (time < silverTimes[currentLevel] && targetsTaken > silverTargets[currentLevel] && reason != 1) {
            rankResult = 2;
            return;
        }
        rankResult = 3;
    }

    /**
     * Sets up play states. 100 builds the loading text and box and resets progress. 101 hides the
     * box and clears both soft key icons. 102 and 103 show a wait message for one frame before
     * unloading.
     */
    private static void enterState(int state) {
        skipKeys = false;
        switch (state) {
            case 100: {
                // Two lines, each starting with the centring marker: the level label and number,
                // then the level's name from the id list.
                loadingText.setLength(0);
                loadingText.append('\013');
                loadingText.append(getString(570360162));
                loadingText.append(" ");
                loadingText.append(currentLevel + 1);
                loadingText.append('\n');
                loadingText.append('\013');
                int[] levelNames = getIntArray(623902989);
                loadingText.append(getString(levelNames[currentLevel]));

                GameState.textScroll = 0;
                if (GameState.progressImage == null) {
                    GameState.progressImage = new GameCanvasMada(loadDataBytes(33554867));
                }
                largeText = true;
                setMenuWidth(0);
                MenuFont.current = MenuFont.bitmapFont;
                showTextPair(getString(570360094), "");
                placeMenu(canvasWidth / 2, canvasHeight - (canvasHeight >> 3), canvasWidth, 10, 16);
                if (gameState == null) {
                    gameState = new GameState();
                }
                loadProgress = 0;
                updateSoftKeys(0);
                loadCounter = 0;
                return;
            }

            case 101:
                menuVisible = false;
                menuState = 0;
                updateSoftKeys(256);
                if (soundOn && gameState.saveInfo != null && gameState.saveInfo.values[20] > 0) {
                    return;
                }
                break;

            case 102:
            case 103:
                repaintNeeded = true;
                pressedOnce = false;
                updateSoftKeys(0);
                break;

            default:
                break;
        }
    }

    /**
     * Play-related screens draw the game itself; 102 and 103 draw a centred message instead.
     */
    private static void paintState(Graphics g) {
        switch (currentScreen) {
            case 32:
                gameState.paint(g);
                return;

            case 43:
                gameState.paint(g);
                return;

            case 101:
                gameState.paint(g);
                return;

            case 102:
            case 103:
                g.setClip(0, 0, canvasWidth, canvasHeight);
                MenuFont.drawString(g, getString(570360094), canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                break;
        }
    }

    /**
     * Creates the canvas, records the display and the height variance, then sizes the layout to
     * the canvas. midlet must be set before this call.
     */
    public static UrlLauncher createCanvas() {
        canvas = new UrlLauncher();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(midlet.getProperty("Glu-Canvas-Variance", "0"));
        resizeCanvas(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    /**
     * Record 0 layout: the vibration flag, then, outside a demo, the settings version and five
     * name and score pairs, padded with zeros to 512 bytes. Screen 3 reads it back in the same
     * order.
     */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(vibrateOn);
            if (!demoEnabled) {
                writeSettings(out);
            }
            int padding = 512 - bytes.size();
            while (padding-- > 0) {
                bytes.write(0);
            }

            bytes.close();
            writeRecord(0, 1, bytes.toByteArray());
            return;
        } catch (IOException _ex) {
            return;
        }
    }

    /**
     * Record 1 holds the unlocked level count as an int, padded to 1024 bytes.
     */
    private static void saveGameData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(gameDataCount);
            int padding = 1024 - bytes.size();
            while (padding-- > 0) {
                bytes.write(0);
            }

            bytes.close();
            writeRecord(1, 1, bytes.toByteArray());
            return;
        } catch (IOException _ex) {
            return;
        }
    }

    /**
     * The variance is added to the height. With double buffering the offscreen image is created
     * again only when the canvas grows, so a smaller canvas keeps the larger buffer.
     */
    public static void resizeCanvas(int width, int height) {
        height += canvasVariance;
        if (useDoubleBuffer && (height > canvasHeight || width > canvasWidth)) {
            offscreenImage = null;
            offscreenImage = Image.createImage(width, height);
        }
        canvasWidth = width;
        canvasHeight = height;
    }

    /**
     * Frame loop. A thread first waits for the previous render thread to finish, and gives up if
     * it is no longer mainThread; then it runs frames while it stays the owner. Each frame steps
     * logic by a fixed 60 ms, changes screen if needed, and paints synchronously with repaint
     * followed by serviceRepaints.
     */
    public static void runLoop() {
        Thread thread = Thread.currentThread();
        synchronized (canvas) {
            while (renderOwner != null) {
                if (mainThread != thread) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException _ex) {
                }
            }
            renderOwner = thread;
        }
        while (mainThread == renderOwner) {
            pendingRepaint = false;
            try {
                frameStart = System.currentTimeMillis();
                if (lastFrameStart == 0L) {
                    lastFrameStart = frameStart;
                }
                frameDelta = frameStart - lastFrameStart;
                lastFrameStart = frameStart;
                long frameTime = 60L;
                frameCounter++;
                fpsAccum = (int) (fpsAccum + frameTime);
                if (frameCounter > frameLimit) {
                    fpsAccum = 0;
                    frameCounter = 0;
                }
                // A long gap between frames, as after an interruption, pauses the game, except
                // while a level loads.
                if (idleThreshold > 0 && frameDelta > idleThreshold && currentScreen != 100) {
                    pauseGame(false);
                }
                if (isPaused) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException _ex) {
                    }
                } else {
                    // Input and state changes happen under the midlet lock, the same lock paint
                    // holds, so a paint never sees a frame half updated.
                    synchronized (midlet) {
                        // Presses collected since the last frame become this frame's held keys,
                        // and the collectors start again empty.
                        heldKeys = pressedKeys;
                        pressedKeys = 0;
                        releasedKeysFrame = releasedKeys;
                        releasedKeys = 0;
                        boolean anyKeyHeld = heldKeys != 0;
                        // Menu state as it stood before this frame's updates; screen 14 uses it to
                        // see that the previous frame dismissed the image.
                        int lastMenuState = menuState;
                        boolean backPressed = isKeyHeld(8388608);
                        boolean selectPressed = isKeyHeld(16777216) || isKeyHeld(32768);
                        int nextScreen = 0;
                        bgX = logoX;
                        bgY = logoY;
                        // Play states: the soft keys slide away over time, and then the state
                        // steps.
                        if (currentScreen >= 100) {
                            if (softKeyHeight > 0 && (softKeyFadeTimer += 60) > 500) {
                                softKeyFadeTimer -= 500;
                                softKeyHeight--;
                            }
                            switch (currentScreen) {
                                case 100:
                                    // Loading calls GameState.loadStep with the current progress
                                    // until it returns 100, then waits for key mask 16 to start
                                    // play.
                                    if (loadProgress == 100) {
                                        if (isKeyHeld(16)) {
                                            nextScreen = 101;
                                        }
                                        break;
                                    }
                                    loadProgress = gameState.loadStep(loadProgress);
                                    repaintNeeded = true;
                                    break;

                                case 101:
                                    // Opens the pause menu and remembers play on the stack when
                                    // key bit 2097152 is held (the back key and the right soft key
                                    // also set it) or skipKeys is set. When pausing is disabled,
                                    // only skipKeys is cleared.
                                    if (!isKeyHeld(2097152) && !skipKeys) {
                                        nextScreen = gameState.update(60);
                                        repaintNeeded = true;
                                        break;
                                    }
                                    if (!GameState.pauseDisabled) {
                                        pushState();
                                        nextScreen = 32;
                                        break;
                                    }
                                    skipKeys = false;
                                    break;

                                // The first frame only marks pressedOnce, so the wait message gets
                                // painted. The next frame unloads the game and goes to the main
                                // menu (102) or loads the level again (103).
                                case 102:
                                    if (pressedOnce) {
                                        gameState.unload();
                                        nextScreen = 22;
                                        break;
                                    }
                                    pressedOnce = true;
                                    break;

                                case 103:
                                    if (pressedOnce) {
                                        gameState.unload();
                                        nextScreen = 100;
                                        break;
                                    }
                                    pressedOnce = true;
                                    break;

                                default:
                                    break;
                            }
                            // Demo play time grows by 60 ms per frame, and passing the limit ends
                            // play with the demo-over screen.
                            if (demoEnabled && currentScreen == 101) {
                                demoTimeUsed += 60;
                                if (demoTimeLimit > 0 && demoTimeUsed > demoTimeLimit) {
                                    nextScreen = 36;
                                }
                            }
                        } else {
                            // Back pops the stack when it is not empty; otherwise only screens 42
                            // and 36 react, returning to the main menu.
                            if (backPressed) {
                                if (stackDepth > 0) {
                                    nextScreen = 1;
                                } else if (currentScreen == 42) {
                                    buildMainMenu();
                                    nextScreen = 22;
                                } else if (currentScreen == 36) {
                                    nextScreen = 22;
                                    moveSelection(1);
                                }
                            }
                            // The selection is recognised by comparing the chosen item's text with
                            // the same strings the menus were built from.
                            if (selectPressed) {
                                String selected = getSelectedText();
                                switch (currentScreen) {
                                    case 22:
                                        if (selected.equals(getString(570360171))) {
                                            currentLevel = 0;
                                            centerText = false;
                                            nextScreen = 100;
                                        } else if (selected.equals(getString(570360120))) {
                                            nextScreen = 24;
                                        } else if (selected.startsWith(getString(570360133))) {
                                            nextScreen = 40;
                                        } else if (selected.startsWith(getString(570360180))) {
                                            nextScreen = 27;
                                        } else if (selected.startsWith(getString(570360092))) {
                                            toggleSetting(0);
                                            menuItems = buildMainMenu();
                                            rebuildMenu();
                                        } else if (selected.equals(getString(570360182))) {
                                            if (demoUrlEnabled) {
                                                UrlLauncher.openUrl(midlet, demoUrl);
                                                midlet.notifyDestroyed();
                                            } else {
                                                nextScreen = 44;
                                            }
                                        } else if (selected.equals(getString(570360242))) {
                                            nextScreen = 46;
                                        } else if (selected.equals(getString(570360244))) {
                                            if (upsellEnabled) {
                                                UrlLauncher.openUrl(midlet, upsellUrl);
                                                midlet.notifyDestroyed();
                                            } else {
                                                nextScreen = 45;
                                            }
                                        } else if (selected.equals(getString(570360164))) {
                                            nextScreen = 28;
                                        } else if (selected.equals(getString(570360081))) {
                                            nextScreen = 29;
                                        } else if (selected.equals(getString(570360082))) {
                                            nextScreen = 37;
                                        } else if (demoEnabled && selected.equals(demoMenuName)) {
                                            nextScreen = 35;
                                        } else {
                                            MenuFont.current = MenuFont.systemFont;
                                            pendingText = getString(570360193);
                                            returnScreen = 49;
                                            nextScreen = 33;
                                        }
                                        break;

                                    case 32:
                                        if (selected.equals(getString(570360117))) {
                                            pendingText = getString(570360205);
                                            returnScreen = 103;
                                            nextScreen = 43;
                                        } else if (selected.equals(getString(570360164))) {
                                            nextScreen = 50;
                                        } else if (selected.startsWith(getString(570360180))) {
                                            nextScreen = 27;
                                        } else if (selected.startsWith(getString(570360092))) {
                                            toggleSetting(0);
                                            menuItems = buildPauseMenu();
                                            rebuildMenu();
                                        } else if (selected.equals(getString(570360085))) {
                                            pendingText = getString(570360194);
                                            if (demoEnabled) {
                                                returnScreen = 36;
                                            } else {
                                                returnScreen = 102;
                                            }
                                            nextScreen = 43;
                                        } else {
                                            // The item not matched above resumes play, adding the
                                            // same released mask that a stack pop back into play
                                            // adds.
                                            addReleased(295168);
                                            nextScreen = 101;
                                        }
                                        pendingKeys = 0;
                                        break;

                                    case 41:
                                        if (selected.equals(getString(570360203))) {
                                            gameState.restart();
                                            gameState.setMode(-1);
                                            gameState.resumeTimer = 0;
                                            menuVisible = false;
                                            nextScreen = 101;
                                        } else if (selected.equals(getString(570360191))) {
                                            nextScreen = 102;
                                        }
                                        break;

                                    // Any select here enters state 100 directly, bypassing
                                    // changeScreen and the stack.
                                    case 42:
                                        stackDepth = 0;
                                        currentScreen = 100;
                                        enterState(100);
                                        break;

                                    case 46:
                                        currentLevel = 0;
                                        nextScreen = 100;
                                        break;

                                    case 47:
                                        setTimer(0, 1);
                                        break;

                                    default:
                                        break;
                                }

                                // A screen chosen by the first switch is pushed, so back returns
                                // here.
                                if (nextScreen != 0) {
                                    pushState();
                                }

                                // Screens whose select only advances or confirms are handled here,
                                // after the push, so their choice is not pushed.
                                switch (currentScreen) {
                                    case 4:
                                        menuVisible = false;
                                        // Choosing a language fixes the pack for all later
                                        // strings; the first locale also sets englishChosen, which
                                        // picks the other title logo and positions.
                                        setLocale(localeCodes[selectedIndex]);
                                        if (selectedIndex == 0) {
                                            englishChosen = true;
                                        }
                                        nextScreen = 5;
                                        break;

                                    case 24:
                                        nextScreen = 22;
                                        break;

                                    case 27:
                                        if (selected.startsWith(getString(570360092))) {
                                            toggleSetting(0);
                                            menuItems = buildPauseMenu();
                                            rebuildMenu();
                                        } else if (selected.startsWith(getString(570360163))) {
                                            toggleSetting(1);
                                        }
                                        menuItems = buildSettingsMenu();
                                        rebuildMenu();
                                        break;

                                    case 33:
                                        menuVisible = false;
                                        // Choosing the second item goes to returnScreen, and
                                        // anything else to defaultScreen.
                                        nextScreen = getString(570360203).equals(getSelectedText()) ? returnScreen : defaultScreen;
                                        break;

                                    case 34:
                                        nextScreen = 30;
                                        break;

                                    case 35:
                                        nextScreen = 39;
                                        break;

                                    case 36:
                                        nextScreen = 35;
                                        break;

                                    // Maps the chosen row back to its level by building each label
                                    // again.
                                    case 40:
                                        for (int lvl = 0; lvl < gameDataCount + 1; lvl++) {
                                            if (selected.startsWith(getString(570360162) + " " + (lvl + 1))) {
                                                currentLevel = lvl;
                                                centerText = false;
                                                nextScreen = 100;
                                                break;
                                            }
                                        }
                                        break;

                                    case 43:
                                        menuVisible = false;
                                        if ((nextScreen = getString(570360203).equals(getSelectedText()) ? returnScreen : defaultScreen) == 102) {
                                            buildMainMenu();
                                        }
                                        break;

                                    case 48:
                                        nextScreen = 22;
                                        break;

                                    case 49:
                                        nextScreen = 39;
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Per-screen steps that run every frame, whether or not a key was
                            // pressed.
                            switch (currentScreen) {
                                // Screen 2 lasts one frame, drawing only the wait text, and then 3
                                // runs directly without changeScreen.
                                case 2:
                                    currentScreen = 3;
                                    break;

                                // One-time setup. It reads the resource index, key codes, soft key
                                // layout, demo and other application properties and the saved
                                // records, then builds fonts, sprite tables and cursor arrows. A
                                // record that cannot be read is deleted and a RuntimeException is
                                // thrown, which the loop's handler turns into the end of the loop.
                                case 3: {
                                    loadIndex();
                                    appVersion = midlet.getProperty("MIDlet-Version", "0.0.0");
                                    leftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                    rightKeyCode = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                    backKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                                    // Reversal swaps the Command priorities, so handleCommand maps
                                    // each Command to the other side.
                                    if (softKeysReversed = parseBoolean(midlet.getProperty("Glu-Softkey-Reverse", null))) {
                                        leftPriority = 2;
                                        rightPriority = 1;
                                    } else {
                                        leftPriority = 1;
                                        rightPriority = 2;
                                    }
                                    softKeyIcons = new GameCanvasMada(loadBytes(33554720));
                                    selectLabel = "OK".toCharArray();
                                    softKeyLeft = new Command("+", Command.SCREEN, leftPriority);
                                    softKeyRight = new Command("-", Command.SCREEN, rightPriority);
                                    if (demoEnabled = parseBoolean(midlet.getProperty("Glu-Demo-Enabled", null))) {
                                        midlet.getProperty("Glu-Demo-URL", null);
                                        midlet.getProperty("Glu-Demo-Text", null);
                                        demoMenuName = midlet.getProperty("Glu-Demo-Menu", null);
                                        demoPlayLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Play-Limit", "0"));
                                        demoTimeLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Time-Limit", "0"));
                                        demoGameLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
                                        String infoText;
                                        // Expects text~plays part~time part~text. The leading and
                                        // trailing text are kept, joined with the plays part when
                                        // a play limit is set and with the time part otherwise.
                                        int playStart = (infoText = midlet.getProperty("Glu-Demo-Info-Text", "~")).indexOf('~') + 1;
                                        int playEnd = infoText.indexOf('~', playStart);
                                        int timeEnd = infoText.lastIndexOf('~');
                                        demoInfoText = infoText.substring(0, playStart - 1);
                                        if (demoPlayLimit != 0) {
                                            demoInfoText += infoText.substring(playStart, playEnd);
                                        } else {
                                            demoInfoText += infoText.substring(playEnd + 1, timeEnd);
                                        }
                                        demoInfoText += infoText.substring(timeEnd + 1);
                                        midlet.getProperty("Glu-Demo-Play-Expired-Text", null);
                                        midlet.getProperty("Glu-Demo-Time-Expired-Prompt-Text", null);
                                        midlet.getProperty("Glu-Demo-Time-Expired-URL-Text", null);
                                        midlet.getProperty("Glu-Demo-Upgrade-Prompt-Text", null);
                                        midlet.getProperty("Glu-Demo-Upgrade-URL-Text", null);
                                        midlet.getProperty("Glu-Demo-Unavailable-Text", null);
                                    }
                                    ignoreNotify = parseBoolean(midlet.getProperty("Glu-Ignore-Notify", null));
                                    upsellEnabled = midlet.getProperty("Glu-Upsell-Enabled", "false").equals("true");
                                    upsellUrl = midlet.getProperty("Glu-Upsell-URL", null);
                                    demoUrlEnabled = midlet.getProperty("Glu-Demo-Enabled", "false").equals("true");
                                    demoUrl = midlet.getProperty("Glu-Demo-URL", null);
                                    if (demoUrlEnabled && demoUrl != null && !demoUrl.equals("")) {
                                        demoEnabled = demoUrlEnabled;
                                    }
                                    // The time limit property is in seconds and is stored in
                                    // milliseconds. Exactly one limit flag is chosen, falling back
                                    // to 30 seconds.
                                    if (demoEnabled) {
                                        demoPlayLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Play-Limit", "0"));
                                        demoTimeLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Time-Limit", "0")) * 1000;
                                        demoGameLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Game-Limit", "0"));
                                        if (demoTimeLimit != 0) {
                                            demoLimitFlags |= 1;
                                        } else if (demoPlayLimit != 0) {
                                            demoLimitFlags |= 2;
                                        } else if (demoGameLimit != 0) {
                                            demoLimitFlags |= 4;
                                        }
                                        if (demoLimitFlags == 0) {
                                            demoTimeLimit = 30000;
                                            demoLimitFlags |= 1;
                                        }
                                    }
                                    noVibration = parseBoolean(midlet.getProperty("Glu-No-Vibration", null));
                                    noSettings = parseBoolean(midlet.getProperty("Glu-No-Settings", null));
                                    noVibration = true;
                                    useDoubleBuffer = parseBoolean(midlet.getProperty("Glu-Use-Double-Buffer", null));
                                    parseBoolean(midlet.getProperty("Glu-Cheats-Enable", null));
                                    localeTest = parseBoolean(midlet.getProperty("Glu-Test-Localisation", null));
                                    idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));
                                    setLocale(midlet.getProperty("Glu-Locale", null));
                                    resizeCanvas(canvas.getWidth(), canvas.getHeight());
                                    boolean loaded = false;
                                    // Record 0 holds the vibration flag followed by the scores.
                                    // Without it, vibration starts off and the scores are reset.
                                    if (hasRecord(0)) {
                                        try {
                                            byte[] record = readRecord(0, 1);
                                            DataInputStream in;
                                            vibrateOn = (in = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
                                            readSettings(in);
                                            loaded = true;
                                        } catch (IOException _ex) {
                                            deleteRecord(0);
                                            throw new RuntimeException("Control:  Could not load settings");
                                        }
                                    }
                                    if (!loaded) {
                                        vibrateOn = false;
                                        resetScores(defaultPlayerName);
                                    }
                                    // Plays left come from record 2 when it exists, and otherwise
                                    // from the play limit.
                                    if (demoEnabled) {
                                        if (hasRecord(2)) {
                                            byte[] record = readRecord(2, 1);
                                            demoPlaysLeft = record[0];
                                        } else {
                                            demoPlaysLeft = demoPlayLimit;
                                        }
                                    }
                                    // Record 1 holds the unlocked level count; a demo always
                                    // starts with none unlocked.
                                    loaded = false;
                                    if (hasRecord(1)) {
                                        try {
                                            byte[] record = readRecord(1, 1);
                                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                                            gameDataCount = in.readInt();
                                            loaded = true;
                                        } catch (IOException _ex) {
                                            deleteRecord(1);
                                            throw new RuntimeException("Control:  Could not load gamedata");
                                        }
                                    }
                                    if (!loaded) {
                                        gameDataCount = 0;
                                    }
                                    if (demoEnabled) {
                                        gameDataCount = 0;
                                    }
                                    resetUi(0);
                                    MenuFont.systemFont = new MenuFont(Font.getDefaultFont(), 16777215);
                                    loadTables();
                                    // The arrow animations are created only once, and later passes
                                    // through setup keep them.
                                    if (cursorAnimation == null) {
                                        (cursorAnimation = new Animation(36)).setAnimation(0, 0, true, false);
                                        (cursorAnimationAlt = new Animation(36)).setAnimation(1, 0, true, false);
                                    }
                                    // A locale of "multi" goes to the language menu (4); any other
                                    // goes straight to 5.
                                    if (currentLocaleIndex == -1) {
                                        nextScreen = 4;
                                        break;
                                    }
                                    nextScreen = 5;
                                    break;
                                }

                                // Loads the startup list, confirm labels, splash and localised
                                // soft key labels; these strings need the locale to be chosen by
                                // now.
                                case 5:
                                    loadBytesBatch(getIntArray(623902979));
                                    confirmItems = new String[]{getString(570360191), getString(570360203)};
                                    splashImage = new GameCanvasMada(loadDataBytes(33554847));
                                    selectLabel = getString(570360181).toCharArray();
                                    backLabel = getString(570360245).toCharArray();
                                    okLabel = getString(570360190).toCharArray();
                                    nextLabel = getString(570360167).toCharArray();
                                    mainMenuLabel = getString(570360085).toCharArray();
                                    playLabel = getString(570360201).toCharArray();
                                    buyLabel = getString(570360217).toCharArray();
                                    returnLabel = getString(570360083).toCharArray();
                                    if (MenuFont.bitmapFont == null) {
                                        MenuFont.systemFont = MenuFont.bitmapFont = new MenuFont(33554762, 50332009);
                                    }
                                    titleBackground = new GameCanvasMada(loadDataBytes(33554794));
                                    nextScreen = 6;
                                    break;

                                // Any key skips to loading; otherwise, after 1500 ms, the frame
                                // sequence of screen 10 starts.
                                case 9: {
                                    introTime += Math.min(60, 200);
                                    if (anyKeyHeld) {
                                        nextScreen = 12;
                                        break;
                                    }
                                    if (introTime > 1500) {
                                        nextScreen = 10;
                                        break;
                                    }
                                    // bouncing slide-in of the logo
                                    int phase = introTime % 500 - 250;
                                    // phase runs from -250 to 249 every 500 ms, and 62500 is 250
                                    // squared, so bgY is bgAmp at the ends and 0 in the middle. At
                                    // 60 ms phase is -190, and with bgAmp 130 bgY is 130 * 36100 /
                                    // 62500 = 75.
                                    bgY = bgAmp * (phase * phase) / 62500;
                                    // bgX falls linearly from canvasWidth at 0 ms to canvasWidth -
                                    // bgCenterX at 1500 ms, which equals logoX, so the logo ends
                                    // centred.
                                    bgX = canvasWidth - bgCenterX + bgCenterX * (1500 - introTime) / 1500;
                                    currentFrame = loadedImages[0];
                                    break;
                                }

                                // introTime counts timer firings here and indexes loadedImages;
                                // after the last frame, screen 11 holds the full logo.
                                case 10:
                                    if (anyKeyHeld) {
                                        nextScreen = 12;
                                        break;
                                    }
                                    if (tickTimer(1, 60)) {
                                        introTime++;
                                    }
                                    if (introTime < loadedImages.length) {
                                        currentFrame = loadedImages[introTime];
                                        break;
                                    }
                                    nextScreen = 11;
                                    break;

                                case 11:
                                    if (!anyKeyHeld && !tickTimer(1, 60)) {
                                        break;
                                    }
                                    nextScreen = 12;
                                    break;

                                // Waits for the loader thread slot to be cleared. Progress is
                                // (loadedCount + 1) * 100 / (totalLoadCount + 1), so 22 loaded of
                                // 46 shows 48 percent.
                                case 12:
                                    if (loadThreads[0] == null) {
                                        nextScreen = 13;
                                        break;
                                    }
                                    loadProgress = Math.min(100, (loadedCount + 1) * 100 / (totalLoadCount + 1));
                                    break;

                                // The wipe lasts until timer 1 (1000 ms) fires or a key is
                                // pressed, and introTime grows by 60 per frame for paint.
                                case 13:
                                    if (!anyKeyHeld && !tickTimer(1, 60)) {
                                        introTime += 60;
                                        break;
                                    }
                                    splashImage = null;
                                    nextScreen = 14;
                                    break;

                                // Once the previous frame has dismissed the image, the next image
                                // follows. After the last one the intro images are released and
                                // the main menu opens.
                                case 14:
                                    if (lastMenuState == 6) {
                                        if (frameIndex < loadedImages.length) {
                                            nextScreen = 14;
                                            break;
                                        }
                                        loadedImages = null;
                                        frameIndex = 0;
                                        currentFrame = null;
                                        nextScreen = 22;
                                    }
                                    break;

                                case 21:
                                    nextScreen = 22;
                                    break;

                                case 30:
                                    nextScreen = 100;
                                    break;

                                // Inserts the last score under the default name, saves, then shows
                                // the table.
                                case 31:
                                    insertScore(GameState.score, defaultPlayerName);
                                    saveSettings();
                                    nextScreen = 24;
                                    break;

                                case 38:
                                    nextScreen = 39;
                                    break;

                                // Tutorial. While a demo phase runs, every 1200 ms phase 0 moves
                                // to phase 1, showing the image and text of item 1 or 2, and phase
                                // 1 ends the phase. Otherwise timer 0 moves to the next item every
                                // 3000 ms and leaves for screen 48 after the last item.
                                case 47: {
                                    if (GameState.demoPhase != -1) {
                                        if ((GameState.demoTimer += 60) >= 1200) {
                                            if (GameState.demoPhase == 0) {
                                                GameState.demoPhase = 1;
                                                GameState.demoTimer = 0;
                                                int[] texts = getIntArray(623902976);
                                                if (itemIndex == 1) {
                                                    currentFrame = loadedImages[itemIndex];
                                                    showText(getString(texts[itemIndex]));
                                                    // Without an image, the text is raised by one line
                                                    // instead of being placed below the image.
                                                    int imageHeight = loadedImages[itemIndex] == null ? -MenuFont.current.lineHeight : loadedImages[itemIndex].getHeight();
                                                    placeMenu(canvasWidth / 2, (canvasHeight >> 1) + imageHeight, canvasWidth - (canvasWidth >> 3), canvasHeight >> 1, 20);
                                                    break;
                                                }
                                                if (itemIndex == 2) {
                                                    currentFrame = loadedImages[itemIndex];
                                                    StringBuffer buffer = new StringBuffer(50);
                                                    MenuFont.current = MenuFont.bitmapFont;
                                                    buffer.append('\013').append(getString(texts[itemIndex])).append('\n');
                                                    showText(buffer.toString());
                                                    int imageHeight = loadedImages[itemIndex] == null ? -MenuFont.current.lineHeight : loadedImages[itemIndex].getHeight();
                                                    placeMenu(canvasWidth / 2, (canvasHeight >> 1) + imageHeight, canvasWidth - (canvasWidth >> 3), canvasHeight >> 1, 20);
                                                }
                                                break;
                                            }
                                            if (GameState.demoPhase == 1) {
                                                GameState.demoPhase = -1;
                                                GameState.demoTimer = 0;
                                            }
                                        }
                                        break;
                                    }
                                    if (!timerActive[0]) {
                                        if (++itemIndex > loadedImages.length - 1) {
                                            nextScreen = 48;
                                        } else {
                                            GameState.demoPhase = 0;
                                            GameState.demoTimer = 0;
                                        }
                                        setTimer(0, 3000);
                                        break;
                                    }
                                    tickTimer(0, 60);
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                        if (nextScreen != 0) {
                            changeScreen(nextScreen);
                        }

                        // Menu navigation runs after any screen change, so it acts on the box of
                        // the new screen.
                        if (menuVisible) {
                            boolean anyKey = heldKeys != 0;
                            boolean up = isKeyHeld(256);
                            boolean down = isKeyHeld(128);
                            boolean confirm = isKeyHeld(32768) || isKeyHeld(16) || isKeyHeld(16777216);

                            switch (menuState) {
                                // Lists move the selection with wrap-around and animate the
                                // arrows.
                                case 1:
                                    cursorAnimation.update(60, false);
                                    cursorAnimationAlt.update(60, false);
                                    if (up) {
                                        moveSelection(selectedIndex - 1);
                                    } else if (down) {
                                        moveSelection(selectedIndex + 1);
                                    }
                                    break;

                                // Text and score boxes scroll one line at a time, between 0 and
                                // maxScroll - 1.
                                case 2:
                                case 5:
                                    if (up) {
                                        scrollOffset = Math.max(0, scrollOffset - 1);
                                    } else if (down) {
                                        scrollOffset = Math.min(scrollOffset + 1, maxScroll - 1);
                                    }
                                    break;

                                // Timer 0 starts with menuTimer on the first frame. The last image
                                // then waits for a confirm key, while the others end on the timer
                                // or on any key, setting state 6 for screen 14.
                                case 4:
                                    if (!timerActive[0]) {
                                        setTimer(0, menuTimer);
                                    } else if (introFrame == introFrameCount) {
                                        if (confirm) {
                                            menuState = 6;
                                        }
                                    } else if (tickTimer(0, 60) || anyKey) {
                                        menuState = 6;
                                    }
                                    break;

                                // Each confirm turns a page. With maxScroll 6 and 3 visible rows,
                                // pages is 4 / 3 + 1 = 2, so the third confirm closes the box.
                                // Back closes it at once.
                                case 30:
                                    GameState.scrollAnimation.update(60, true);
                                    if (confirm) {
                                        scrollOffset = Math.min(scrollOffset + visibleLines, maxScroll - 1);
                                        scrollTicks++;
                                        int pages = (maxScroll - 2) / visibleLines + 1;
                                        if (maxScroll == 1) {
                                            if (scrollTicks >= pages) {
                                                menuState = 0;
                                                scrollTicks = 0;
                                            }
                                        } else if (maxScroll > 1 && scrollTicks > pages) {
                                            menuState = 0;
                                            scrollTicks = 0;
                                        }
                                    } else if (isKeyHeld(8388608)) {
                                        menuState = 0;
                                        scrollTicks = 0;
                                    }
                                    break;

                                case 31:
                                    GameState.scrollAnimation.update(60, true);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }

                    // Screen 39 ends the application after this frame's updates.
                    if (currentScreen == 39) {
                        mainThread = null;
                        midlet.notifyDestroyed();
                    }
                }
                // paintPending tells paint that this repaint came from the loop; serviceRepaints
                // waits for the paint to finish before the frame continues.
                if (!isPaused) {
                    paintPending = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // A dismissed overlay is cleared here, outside paint, and the font it replaced is
                // restored.
                if (overlayActive && overlayDismissed) {
                    overlayActive = false;
                    overlayDismissed = false;
                    overlayShown = false;
                    MenuFont.current = overlaySavedFont;
                    overlaySavedFont = null;
                }

                long sleepTime = 100L;
                if (frameSkip == 0) {
                    sleepTime = Math.max(0L - frameTime, 20L);
                }
                lastFrameTime += frameTime;
                if (sleepTime > 0L) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException _ex) {
                    }
                }
            } catch (Exception _ex) {
                mainThread = null;
            }
        }
        // Releases ownership so that a new loop thread can start.
        renderOwner = null;
    }

    /**
     * Draws one frame under the midlet lock: the screen's background or game view, then the box,
     * title and body, then the soft keys. With double buffering the frame goes to offscreenImage
     * and is copied at the end. A pending blank replaces that copy, and the pause overlay is drawn
     * over the frame.
     */
    public static void paint(Graphics graphics) {
        if (!paintPending) {
            return;
        }
        try {
            Graphics g;

            if (useDoubleBuffer && offscreenImage != null) {
                g = offscreenImage.getGraphics();
            } else {
                g = graphics;
            }

            // A full clear happens only on request; intro screens request one every frame because
            // their images move.
            if (repaintNeeded) {
                resetClip(g);
                fillScreen(g, 0);
                repaintNeeded = false;
            }

            synchronized (midlet) {
                if (currentScreen >= 100) {
                    paintState(g);
                } else {
                    switch (currentScreen) {
                        case 2:
                        case 3:
                        case 5:
                            resetClip(g);
                            fillScreen(g, 0);
                            g.setColor(16777215);
                            // Setup screens show only a wait text.
                            g.drawString("...", canvasWidth / 2, canvasHeight / 2, Graphics.TOP | Graphics.HCENTER);
                            break;

                        case 9:
                        case 10:
                        case 11:
                            repaintNeeded = true;
                            if (currentFrame != null) {
                                currentFrame.drawImage(g, bgX, bgY);
                            }
                            break;

                        case 12:
                            repaintNeeded = true;
                            splashImage.drawImage(g, logoX, logoY);
                            break;

                        case 13: {
                            repaintNeeded = true;
                            g.setColor(0);
                            splashImage.drawImage(g, logoX, logoY);
                            // horizontal bars that grow to wipe the logo out
                            int barHeight = (splashImage.getHeight() * introTime << 2) / 1000 / 10 / 3 + 1;
                            for (int bar = 0; bar < 10; bar++) {
                                int barWidth = splashImage.getWidth();
                                // Ten bands, spaced a tenth of the logo height apart, each drawn
                                // one line at a time from its top.
                                int barY = bgY + splashImage.getHeight() * bar / 10;
                                for (int line = 0; line < barHeight; line++) {
                                    g.drawLine(bgX, barY + line, bgX + barWidth, barY + line);
                                }
                            }
                            break;
                        }

                        case 22:
                        case 27:
                        case 28:
                        case 29:
                        case 40:
                            if (titleBackground != null) {
                                titleBackground.drawImage(g, 0, 0);
                            }
                            // Title background plus one of two logos, chosen by englishChosen,
                            // each at its own position.
                            if (englishChosen) {
                                englishTitleLogo.drawImage(g, (canvasWidth >> 1) - englishTitleLogo.getWidth() / 2, 79);
                                break;
                            }
                            titleLogo.drawImage(g, 120, 84);
                            break;

                        // The pause and in-game confirm screens draw the game with black bands an
                        // eighth of the height tall at top and bottom.
                        case 32: {
                            paintState(g);
                            int bandHeight = canvasHeight >> 3;
                            g.setColor(0);
                            g.fillRect(0, 0, canvasWidth, bandHeight);
                            g.fillRect(0, canvasHeight - bandHeight, canvasWidth, bandHeight);
                            break;
                        }

                        // Results panel: labels on the left and score, lives and rank on the
                        // right, at a quarter and at half of the height.
                        case 42: {
                            fillScreen(g, 0);
                            int left = canvasWidth >> 3;
                            drawPanelBorder(g, left, canvasHeight >> 2, canvasWidth - (left << 1), canvasHeight >> 2);
                            MenuFont.drawString(g, getString(570360166), left, (canvasHeight >> 2) + (canvasHeight >> 2 >> 2), Graphics.VCENTER | Graphics.LEFT);
                            MenuFont.drawString(g, GameState.formatScore(GameState.score), canvasWidth - (canvasWidth >> 2), (canvasHeight >> 2) + (canvasHeight >> 2 >> 2), Graphics.HCENTER | Graphics.VCENTER);
                            MenuFont.drawString(g, getString(570360187), left, (canvasHeight >> 2) + (canvasHeight >> 1 >> 2), Graphics.VCENTER | Graphics.LEFT);
                            MenuFont.drawString(g, "" + GameState.lives, canvasWidth - (canvasWidth >> 2), (canvasHeight >> 2) + (canvasHeight >> 1 >> 2), Graphics.HCENTER | Graphics.VCENTER);
                            MenuFont.drawString(g, getString(570360135), left, (canvasHeight >> 1) - (canvasHeight >> 2 >> 2), Graphics.VCENTER | Graphics.LEFT);
                            MenuFont.current = MenuFont.bitmapFont;
                            String rankText;
                            if (rankResult == 1) {
                                rankText = getString(570360241);
                            } else if (rankResult == 2) {
                                rankText = getString(570360240);
                            } else {
                                rankText = getString(570360239);
                            }
                            MenuFont.drawString(g, rankText, canvasWidth - (canvasWidth >> 2), (canvasHeight >> 1) - (canvasHeight >> 2 >> 2), Graphics.HCENTER | Graphics.VCENTER);
                            MenuFont.current = MenuFont.systemFont;
                            break;
                        }

                        case 43: {
                            int bandHeight = canvasHeight >> 3;
                            paintState(g);
                            g.setColor(0);
                            g.fillRect(0, 0, canvasWidth, bandHeight);
                            g.fillRect(0, canvasHeight - bandHeight, canvasWidth, bandHeight);
                            break;
                        }

                        case 47:
                            g.setColor(0);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                            if (currentFrame != null) {
                                currentFrame.drawImageAnchored(g, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;

                        default:
                            break;
                    }
                }

                if (menuVisible) {
                    // When nothing has changed the box is not redrawn, and the 85 ms sleep slows
                    // the loop instead.
                    if (!frameDirty) {
                        try {
                            Thread.sleep(85L);
                        } catch (InterruptedException _ex) {
                        }
                    } else {
                        int x = boxX;
                        int y = boxY;
                        int w = boxWidth;
                        int h = boxHeight;
                        // The body sits one line above the top border and the title one line above
                        // the body; without a body, the title takes the body's place.
                        int titleY = y - menuBorders[0];
                        int bodyY = y - menuBorders[0];
                        int titleHeight = MenuFont.current.lineHeight + 2;
                        int biggestTextWidth = w;
                        if (bodyText != null) {
                            bodyY -= titleHeight;
                            biggestTextWidth = Math.max(biggestTextWidth, MenuFont.charsWidth(bodyText, 0, bodyText.length));
                        }
                        if (titleText != null) {
                            titleY = bodyY - titleHeight;
                            biggestTextWidth = Math.max(biggestTextWidth, MenuFont.charsWidth(titleText, 0, titleText.length));
                        }
                        // Extra clip width when the title or body is wider than the box. With w
                        // 150, a 190-pixel title and an 8-pixel border it is 190 - 150 + 16 = 56,
                        // so the clip starts 28 pixels left of the box and is 206 wide.
                        int needToBlackout = biggestTextWidth - w + (menuBorders[0] << 1);
                        // These screens clear the whole canvas under their box.
                        if (currentScreen == 33 || currentScreen == 100 || currentScreen == 41 || currentScreen == 48
                            || currentScreen == 4 || currentScreen == 36 || currentScreen == 46 || currentScreen == 49) {
                            fillScreen(g, 0);
                        }
                        if (currentScreen == 14 && menuState != 6) {
                            fillScreen(g, 16777215);
                        } else if (currentScreen == 43) {
                            drawPanelBorder(g, x, y, w, h);
                        } else if (currentScreen == 41) {
                            drawPanelBorder(g, x, y, w, h);
                        }

                        lastFont = MenuFont.current;
                        if (titleText != null && titleText.length > 0) {
                            int titleOffset = 0;
                            if (centerText) {
                                MenuFont.current = MenuFont.bitmapFont;
                                titleOffset = GameState.scaledSize(18) - MenuFont.current.lineHeight >> 1;
                            }
                            MenuFont.drawChars(g, titleText, canvasWidth / 2, titleY + titleOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (bodyText != null && bodyText.length > 0) {
                            MenuFont.drawChars(g, bodyText, canvasWidth / 2, bodyY, Graphics.TOP | Graphics.HCENTER);
                        }
                        MenuFont.current = lastFont;

                        // The clip runs from the title down past the box by the same distance the
                        // title sits above it, widened by needToBlackout.
                        g.setClip(x - needToBlackout / 2, titleY, w + needToBlackout, h + (y - titleY << 1));

                        switch (menuState) {
                            case 1: {
                                if (currentScreen != 43 && currentScreen != 41) {
                                    drawPanelBorder(g, x, y, w, h);
                                }
                                // Highlight bar under the selected row, between the inner margins;
                                // rows above scrollOffset are off screen, hence the subtraction.
                                g.setColor(menuColors[2]);
                                int barX = x + 2;
                                int row = selectedIndex - scrollOffset;
                                if (largeText) {
                                    g.fillRect(barX + 2, y + 2 + row * GameState.scaledSize(18) + 1, boxWidth - 4 - 4, GameState.scaledSize(18));
                                } else {
                                    g.fillRect(barX + 2, y + 2 + row * MenuFont.current.lineHeight, boxWidth - 4 - 4, MenuFont.current.lineHeight);
                                }
                                drawItems(g, x, y, w, h);
                                // Equivalent to maxScroll > 1: the arrows appear only when the
                                // list has more items than rows.
                                if (visibleLines < maxScroll + visibleLines - 1) {
                                    g.setClip(0, 0, canvasWidth, canvasHeight);
                                    cursorAnimation.sprite.setPosition(canvasWidth >> 1, y - menuBorders[0] - 2);
                                    cursorAnimation.sprite.paint(g);
                                    cursorAnimationAlt.setAnimation(1, 0, true, false);
                                    cursorAnimationAlt.sprite.setPosition(canvasWidth >> 1, y + h + menuBorders[0]);
                                    cursorAnimationAlt.sprite.paint(g);
                                }
                                break;
                            }

                            case 2:
                            case 5:
                                if (currentScreen != 47) {
                                    drawPanelBorder(g, x, y, w, h);
                                }
                                drawItems(g, x, y, w, h);
                                break;

                            // Loading box. With a progress image it uses the level loading layout;
                            // otherwise it is a plain outlined bar.
                            case 3:
                                if (GameState.progressImage != null) {
                                    if (loadProgress < 100) {
                                        g.setColor(483213);
                                        g.fillRect(x, y + 2, w * loadProgress / 100, h - 4);
                                        // The progress image is drawn bottom-centred at the fill
                                        // position.
                                        GameState.progressImage.drawImageAnchored(g, (w - 4) * loadProgress / 100, y + 2 + (h - 4), Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                    MenuFont.current = MenuFont.systemFont;
                                    // showText switches the box to state 2 for the level text.
                                    // showTextPair below switches back to state 3, and the last
                                    // placeMenu puts the bar back in place, so the next frame
                                    // takes this branch again.
                                    showText(loadingText.toString());
                                    placeMenu(canvasWidth / 2, canvasHeight >> 4, canvasWidth - (canvasWidth >> 3), titleY - titleHeight - (canvasHeight >> 4), 20);
                                    g.setClip(boxX, boxY, boxWidth, boxHeight);
                                    if (loadProgress == 100) {
                                        if (GameState.textScrolling) {
                                            g.setColor(0);
                                            g.fillRect(boxX, boxY, boxWidth, boxHeight);
                                            // While the text is too long for its box, it scrolls
                                            // up one pixel per frame: the box is raised by
                                            // textScroll and grown by the same amount. Once
                                            // drawItems reports every row above the clip,
                                            // textScroll turns negative so the text enters again
                                            // from below.
                                            placeMenu(boxX, boxY - GameState.textScroll, boxWidth, boxHeight + GameState.textScroll, 5);
                                            maxScroll = 0;
                                            if (drawItems(g, boxX, boxY, boxWidth, boxHeight)) {
                                                GameState.textScroll++;
                                            } else {
                                                GameState.textScroll = -(titleY - titleHeight - (canvasHeight >> 4));
                                            }
                                        } else {
                                            drawItems(g, boxX, boxY, boxWidth, boxHeight);
                                        }
                                        MenuFont.current = MenuFont.bitmapFont;
                                        // The ready prompt blinks, shown on 5 of every 9 frames.
                                        if (++blinkFrame < 6) {
                                            showTextPair(getString(570360131), "");
                                        } else {
                                            showTextPair("", "");
                                            if (blinkFrame > 8) {
                                                blinkFrame = 0;
                                            }
                                        }
                                    } else {
                                        // Before loading finishes, this records whether the text
                                        // needs more rows than fit, which decides later scrolling.
                                        GameState.textScrolling = maxScroll > 1;
                                        maxScroll = 0;
                                        drawItems(g, boxX, boxY, boxWidth, boxHeight);
                                        MenuFont.current = MenuFont.bitmapFont;
                                        showTextPair(getString(570360094), "");
                                    }
                                    placeMenu(canvasWidth / 2, canvasHeight - (canvasHeight >> 3), canvasWidth, 10, 16);
                                } else {
                                    g.setColor(15906560);
                                    g.drawRect(x, y, w - 1, h - 1);
                                    // Fills the inside in proportion: with w 120 at 50 percent the
                                    // fill is 116 * 50 / 100 = 58 pixels.
                                    g.fillRect(x + 2, y + 2, (w - 4) * loadProgress / 100, h - 4);
                                }
                                frameDirty = true;
                                break;

                            // Image state: the blinking prompt appears on the second intro image,
                            // and the title logo is drawn on the last.
                            case 4:
                                menuImage.drawImage(g, x, y);
                                if (++blinkFrame < 6) {
                                    if (frameIndex == 2) {
                                        MenuFont.drawString(g, getString(570360131), canvasWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER);
                                    }
                                } else if (blinkFrame > 8) {
                                    blinkFrame = 0;
                                }
                                if (introFrame == introFrameCount) {
                                    if (englishChosen) {
                                        englishTitleLogo.drawImage(g, (canvasWidth >> 1) - englishTitleLogo.getWidth() / 2, 98);
                                    } else {
                                        titleLogo.drawImage(g, 125, 115);
                                    }
                                }
                                if (demoUrlEnabled && introFrame == introFrameCount) {
                                    MenuFont.drawString(g, getString(570360248), canvasWidth >> 1, canvasHeight - (canvasHeight >> 2), Graphics.BOTTOM | Graphics.HCENTER);
                                }
                                break;

                            // Paged box with an optional frame animation and arrow. The box and
                            // border are drawn inside a clip widened for the title. The arrow clip
                            // opens to the right when pointerY is 1 and to the left otherwise, and
                            // items appear unless pointerX is -2.
                            case 30:
                            case 31: {
                                int clipX = x - needToBlackout / 2;
                                int clipH = h + (y - titleY);
                                int clipW = w + needToBlackout;
                                int clipY = titleY;
                                g.setClip(0, 0, canvasWidth, canvasHeight);
                                if (pointerX == noPointer || pointerX >= 0) {
                                    GameState.scrollAnimation.sprite.paint(g);
                                    GameState.arrowAnimation.setAnimation(-1, 0, false, true);
                                }
                                int arrowH = GameState.arrowAnimation.getFrameHeight();
                                int arrowW = GameState.arrowAnimation.getFrameWidth();
                                int arrowBottom = GameState.arrowAnimation.getFrameY() + arrowH;
                                g.setClip(clipX, clipY, clipW, clipH + menuBorders[0]);
                                drawPanelBorder(g, x, y, w, h);
                                g.setColor(menuColors[0]);
                                g.fillRect(x, y, w, h);
                                if (pointerY == 1) {
                                    g.setClip(clipX, clipY - arrowH + arrowBottom, clipW + arrowW, clipH + arrowH);
                                } else {
                                    g.setClip(clipX - clipW, clipY - arrowH + arrowBottom, clipW + clipW, clipH + arrowH);
                                }
                                if (pointerX != -2 && pointerX != -1) {
                                    int offsetX = 0;
                                    if (pointerY == 1) {
                                        offsetX = w - arrowW;
                                    }
                                    g.setColor(65280);
                                    if (GameState.arrowAnimation != null) {
                                        GameState.arrowAnimation.setAnimation(-1 + pointerX, 0, false, true);
                                        GameState.arrowAnimation.sprite.setPosition(x + offsetX, y);
                                        GameState.arrowAnimation.sprite.paint(g);
                                    }
                                }
                                if (pointerX != -2) {
                                    drawItems(g, x, y, w, h);
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }

                // Soft keys are drawn over everything with the full clip. The strip is
                // softKeyHeight tall, so as it shrinks only the top part of each icon shows.
                if (softKeyHeight > 0) {
                    resetClip(g);
                    if (softKeysAsIcons) {
                        int iconWidth = softKeyIcons.getWidth() / 2;
                        int icon;
                        // Reversal swaps which index is drawn on each side, not the icon cells
                        // themselves.
                        if ((icon = softKeysReversed ? rightSoftIndex : leftSoftIndex) != -1) {
                            softKeyIcons.drawFrame(g, iconWidth * icon, iconWidth, softKeyHeight, 0, canvasHeight - softKeyHeight);
                        }
                        if ((icon = softKeysReversed ? leftSoftIndex : rightSoftIndex) != -1) {
                            softKeyIcons.drawFrame(g, iconWidth * icon, iconWidth, softKeyHeight, canvasWidth - iconWidth, canvasHeight - softKeyHeight);
                        }
                    } else {
                        // Each text label sits on a black box 2 pixels wider than the text; an
                        // empty label draws nothing.
                        char[] label = softKeysReversed ? rightSoftLabel : leftSoftLabel;
                        int labelWidth = MenuFont.charsWidth(label, 0, label.length) + 2;
                        if (label != emptyLabel) {
                            g.setColor(0);
                            g.fillRect(0, canvasHeight - softKeyHeight, labelWidth, softKeyHeight);
                            g.setColor(16777215);
                            MenuFont.drawChars(g, label, 0, canvasHeight - softKeyHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        label = softKeysReversed ? leftSoftLabel : rightSoftLabel;
                        labelWidth = MenuFont.charsWidth(label, 0, label.length) + 2;
                        if (label != emptyLabel) {
                            g.setColor(0);
                            g.fillRect(canvasWidth - labelWidth, canvasHeight - softKeyHeight, canvasWidth, softKeyHeight);
                            g.setColor(16777215);
                            MenuFont.drawChars(g, label, canvasWidth, canvasHeight - softKeyHeight, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }
            // A pending blank takes priority over the buffer copy.
            if (pendingRepaint) {
                resetClip(g);
                fillScreen(g, 0);
            } else if (useDoubleBuffer && offscreenImage != null) {
                graphics.drawImage(offscreenImage, 0, 0, 0);
            }
            // The pause overlay covers the frame with a prompt, except on the language menu. The
            // font in use is saved once so that runLoop can restore it.
            if (overlayActive && currentScreen != 4) {
                if (!overlayShown) {
                    overlayShown = true;
                }
                if (overlaySavedFont == null) {
                    overlaySavedFont = MenuFont.current;
                }
                resetClip(g);
                fillScreen(g, 0);
                MenuFont.current = MenuFont.systemFont;
                MenuFont.drawString(g, getString(570360131), canvasWidth >> 1, canvasHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
            paintPending = false;
        } catch (Exception _ex) {
            mainThread = null;
        }
    }

    /**
     * Pauses on interruption. stop also ends the loop thread and holds the loader. The overlay is
     * raised except on the language menu, and pending input is dropped. When the game is already
     * paused, only the blank-screen request applies.
     */
    protected static void pauseGame(boolean stop) {
        if (!isPaused) {
            if (stop) {
                mainThread = null;
                isPaused = true;
                loadPaused = true;
            }
            if (currentScreen != 4) {
                overlayActive = true;
            }
            skipKeys = true;
            pendingKeys = 0;
            repaintNeeded = true;
            frameDirty = true;
        }
        pendingRepaint = true;
    }

    /**
     * Resumes after pauseGame(true): starts a fresh loop thread on the canvas and lets the loader
     * continue. It does nothing while the loop is running.
     */
    protected static void startThread() {
        frameDirty = true;
        if (isPaused) {
            isPaused = false;
            loadPaused = false;
            (mainThread = new Thread(canvas)).start();
        }
    }

    /**
     * Arms timer timerId with a value in milliseconds and no reload.
     */
    private static void setTimer(int timerId, int frames) {
        timerBonus[timerId] = 0;
        timerValues[timerId] = frames;
        timerActive[timerId] = true;
    }

    /**
     * Each call takes 60 ms off the timer and returns true on the call that brings it to 0 or
     * below. A timer with a reload adds it back and keeps running; others stop. Timer 1 on screen
     * 10 starts at 250 with a reload of 250, so it fires on the 5th call and again 4 calls later.
     */
    private static boolean tickTimer(int timerId, int step) {
        boolean triggered = false;
        if (timerActive[timerId]) {
            timerValues[timerId] -= 60;
            if (timerValues[timerId] <= 0) {
                if (timerBonus[timerId] > 0) {
                    timerValues[timerId] += timerBonus[timerId];
                } else {
                    timerActive[timerId] = false;
                }
                triggered = true;
            }
        }
        return triggered;
    }

    /**
     * Each record id has its own store, holding one record at record id 1.
     */
    private static String recordStoreName(int recordId) {
        return "mdgscr2_" + recordId;
    }

    private static void deleteRecord(int recordId) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(recordId));
        } catch (Exception _ex) {
        }
    }

    /**
     * A store that is missing, fails to open or is empty counts as absent.
     */
    private static boolean hasRecord(int recordId) {
        RecordStore store = null;
        int count = 0;
        try {
            store = RecordStore.openRecordStore(recordStoreName(recordId), false);
            count = store.getNumRecords();
        } catch (Exception _ex) {
        }
        closeStore(store);
        return count != 0;
    }

    /**
     * Reads record 1 of the store; any failure returns null.
     */
    private static byte[] readRecord(int recordId, int recordIndex) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName(recordId), false);
            data = store.getRecord(1);
        } catch (Exception _ex) {
        }
        closeStore(store);
        return data;
    }

    /**
     * Opens the store, creating it if needed, and replaces record 1. An empty store raises
     * InvalidRecordIDException, and the data is then added as its first record. Returns whether
     * the write succeeded.
     */
    private static boolean writeRecord(int recordId, int recordIndex, byte[] data) {
        boolean written = false;
        RecordStore store = null;
        String name = recordStoreName(recordId);
        try {
            try {
                store = RecordStore.openRecordStore(name, false);
            } catch (Exception _ex) {
                closeStore(null);
                store = RecordStore.openRecordStore(name, true);
            }
            store.setRecord(1, data, 0, data.length);
            written = true;
        } catch (InvalidRecordIDException _ex) {
            try {
                store.addRecord(data, 0, data.length);
                written = true;
            } catch (Exception _ex2) {
            }
        } catch (Exception _ex) {
        }
        closeStore(store);
        return written;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * readFully throws EOFException if the stream ends before length bytes.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /**
     * Big-endian signed short from the first two bytes: {1, 2} gives 258 and {-1, -2} gives -2.
     */
    public static short readShortBE(byte[] data) {
        return (short) ((data[0] << 8 & 0xff00) | (data[1] & 0xff));
    }

    /**
     * Replaces %0s, %1s and so on with the arguments in order, then any remaining %s with a plain
     * s. "%0s plays, %1s s" with {"3", "30"} becomes "3 plays, 30 s".
     */
    private static String formatArgs(String text, String[] args) {
        for (int index = 0; index < args.length; index++) {
            text = replaceAll(text, "%" + index + "s", args[index]);
        }

        return replaceAll(text, "%s", "s");
    }

    /**
     * Replaces every occurrence by searching again from the start each time, so a replacement that
     * contains the target, or an empty target, would never finish. A null replacement deletes the
     * target.
     */
    private static String replaceAll(String text, String target, String replacement) {
        if (replacement == null) {
            replacement = "";
        }
        int index;
        for (; (index = text.indexOf(target)) != -1; text = text.substring(0, index) + replacement + text.substring(index + target.length())) {
        }
        return text;
    }

    private static String[] toStringArray(Vector vector) {
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Only "true" and "1" count as true; a missing property (null) is false.
     */
    private static boolean parseBoolean(String value) {
        return "true".equals(value) || "1".equals(value);
    }

    /**
     * Returns a value from min up to but not including max; max must differ from min, or the
     * remainder divides by zero.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * Iterative search of an ascending array between low and high inclusive, where a negative high
     * means the last index. Returns the index of a match or -1. Searching {2, 5, 9} for 9 checks
     * index 1, then index 2.
     */
    public static int binarySearch(int[] values, int value, int low, int high) {
        if (high < 0) {
            high = values.length - 1;
        }
        while (low <= high) {
            int mid = low + high >> 1;
            int midValue;
            if ((midValue = values[mid]) == value) {
                return mid;
            }

            if (value < midValue) {
                high = mid - 1;
                continue;
            }
            if (value > midValue) {
                low = mid + 1;
            }
        }
        return -1;
    }

    /**
     * Turns key events into masks. While the overlay is up, a press only dismisses it, through
     * fire or key 5. A soft key acts through handleCommand only when its label is shown, and the
     * back key adds the back mask. Other presses go into the pressed and pending masks. A release
     * adds to the released mask and clears all pending keys.
     */
    public static void handleKey(int keyCode, boolean pressed) {
        if (overlayActive && pressed) {
            if (canvas.getGameAction(keyCode) == Canvas.FIRE || mapKeyCode(keyCode) == 32784) {
                overlayDismissed = true;
            }
            return;
        }
        int mask = mapKeyCode(keyCode);
        if (pressed) {
            int side = 1;
            int otherSide = -1;
            if (softKeysReversed) {
                side = -1;
                otherSide = 1;
            }
            boolean softKeyHandled = false;
            if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
                softKeyHandled = true;
            } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
                side = otherSide;
                softKeyHandled = true;
            }
            if (softKeyHandled) {
                Command cmd = softKeyLeft;
                char[] label = leftSoftLabel;
                if (side == -1) {
                    cmd = softKeyRight;
                    label = rightSoftLabel;
                }
                if (label != emptyLabel) {
                    handleCommand(cmd);
                }
                return;
            }

            if (keyCode == backKeyCode) {
                addPressed(10485760);
                return;
            }
            // These two masks are kept out of pendingKeys but still count as pressed.
            if (mask != 4194304 && mask != 2097152) {
                pendingKeys |= mask;
            }
            addPressed(mask);
            return;
        }
        addReleased(mask);
        pendingKeys = 0;
    }

    /**
     * Number keys are mapped first. Keys 2, 4, 5, 6 and 8 carry a direction or fire bit as well:
     * 262400 is 262144 plus the up bit 256, so isKeyHeld(256) is true for both key 2 and the up
     * key. Other codes fall back to game actions, and a code that getGameAction rejects maps to 0.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return 1024;

            case Canvas.KEY_STAR:
                return 512;

            case Canvas.KEY_NUM0:
                return 1048576;

            case Canvas.KEY_NUM1:
                return 524288;

            case Canvas.KEY_NUM2:
                return 262400;

            case Canvas.KEY_NUM3:
                return 131072;

            case Canvas.KEY_NUM4:
                return 65600;

            case Canvas.KEY_NUM5:
                return 32784;

            case Canvas.KEY_NUM6:
                return 16416;

            case Canvas.KEY_NUM7:
                return 8192;

            case Canvas.KEY_NUM8:
                return 4224;

            case Canvas.KEY_NUM9:
                return 2048;

            default:
                break;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception ex) {
        }
        switch (action) {
            case Canvas.UP:
                return 256;

            case Canvas.LEFT:
                return 64;

            case Canvas.RIGHT:
                return 32;

            case Canvas.DOWN:
                return 128;

            case Canvas.FIRE:
                return 16777232;

            case Canvas.GAME_A:
                return 8;

            case Canvas.GAME_B:
                return 4;

            case Canvas.GAME_C:
                return 2;

            case Canvas.GAME_D:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * True only when every bit of mask is set, so a combined mask needs all of its keys.
     */
    public static boolean isKeyPressed(int mask) {
        return (pendingKeys & mask) == mask;
    }

    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) == mask;
    }

    private static void addPressed(int mask) {
        pressedKeys |= mask;
    }

    private static void addReleased(int mask) {
        releasedKeys |= mask;
    }

    public static void clearKeys() {
        pendingKeys = 0;
    }

    /**
     * Matches the Command by priority: the left one presses mask 20971520, and the right one
     * presses the same mask as the back key.
     */
    public static void handleCommand(Command cmd) {
        if (cmd == null) {
            return;
        }
        int p = cmd.getPriority();
        if (p == leftPriority) {
            addPressed(20971520);
            return;
        }
        if (p == rightPriority) {
            addPressed(10485760);
        }
    }

    /**
     * Left and right come from separate bit groups. flags & 0x6d picks the left (1 select, 4 ok, 8
     * next, 32 play, 64 buy) and flags & 914 the right (2 back, 16 main menu, 128 return, 256 back
     * without icon, 512). 64 and 128 leave the icon index unchanged, 512 leaves the label
     * unchanged, and other combinations empty that side. The strip height is the icon height, or
     * one line of the font in use.
     */
    public static void updateSoftKeys(int flags) {
        switch (flags & 0x6d) {
            case 1:
                leftSoftLabel = selectLabel;
                if (softKeysAsIcons) {
                    leftSoftIndex = 0;
                }
                break;

            case 4:
                leftSoftLabel = okLabel;
                if (softKeysAsIcons) {
                    leftSoftIndex = 0;
                }
                break;

            case 8:
                leftSoftLabel = nextLabel;
                if (softKeysAsIcons) {
                    leftSoftIndex = 0;
                }
                break;

            case 32:
                leftSoftLabel = playLabel;
                if (softKeysAsIcons) {
                    leftSoftIndex = 0;
                }
                break;

            case 64:
                leftSoftLabel = buyLabel;
                break;

            default:
                leftSoftLabel = emptyLabel;
                if (softKeysAsIcons) {
                    leftSoftIndex = -1;
                }
                break;
        }
        switch (flags & 914) {
            case 2:
                rightSoftLabel = backLabel;
                if (softKeysAsIcons) {
                    rightSoftIndex = 1;
                }
                break;

            case 16:
                rightSoftLabel = mainMenuLabel;
                if (softKeysAsIcons) {
                    rightSoftIndex = 1;
                }
                break;

            case 128:
                rightSoftLabel = returnLabel;
                break;

            case 256:
                rightSoftLabel = backLabel;
                if (softKeysAsIcons) {
                    rightSoftIndex = -1;
                }
                break;

            case 512:
                if (softKeysAsIcons) {
                    rightSoftIndex = 1;
                }
                break;

            default:
                rightSoftLabel = emptyLabel;
                if (softKeysAsIcons) {
                    rightSoftIndex = -1;
                }
                break;
        }
        if (!softKeysAsIcons) {
            MenuFont savedFont;
            if ((savedFont = MenuFont.current) != MenuFont.systemFont) {
                MenuFont.current = MenuFont.bitmapFont;
            }
            softKeyHeight = MenuFont.current.lineHeight;
            MenuFont.current = savedFont;
            return;
        }
        softKeyHeight = softKeyIcons.getHeight();
    }

    private static void fillScreen(Graphics graphics, int colour) {
        graphics.setColor(colour);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Reads the global sprite tables once from a single stream: palettes, per-pack image counts,
     * 535 slots, 718 modules and 24 rectangles, then allocates the empty per-set arrays for 45
     * sets. The counts are fixed and must match the stream. An error is swallowed and leaves
     * spriteSetLoaded null, so a later call tries again.
     */
    public static void loadTables() {
        if (spriteSetLoaded != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(openStream(50332091));
            palettes = new byte[1][];
            for (int i = 0; i < 1; i++) {
                palettes[0] = new byte[in.readShort()];
                in.read(palettes[0]);
            }
            packImageCounts = new short[42];
            for (int i = 0; i < 42; i++) {
                packImageCounts[i] = in.readShort();
            }

            slotImageIds = new short[535];
            slotPalettes = new byte[535];
            slotImages = new GameCanvasMada[535];
            for (int i = 0; i < 535; i++) {
                slotImageIds[i] = in.readShort();
                slotPalettes[i] = in.readByte();
            }
            moduleSlots = new short[718];
            moduleTransforms = new byte[718];
            for (int i = 0; i < 718; i++) {
                moduleSlots[i] = in.readShort();
                moduleTransforms[i] = in.readByte();
            }
            rectColours = new int[24];
            rectWidths = new short[24];
            rectHeights = new short[24];

            for (int i = 0; i < 24; i++) {
                rectColours[i] = in.readInt();
                rectWidths[i] = in.readShort();
                rectHeights[i] = in.readShort();
            }
            spriteSetLoaded = new boolean[45];
            frameCounts = new short[45];
            framePartCounts = new byte[45][];
            framePartModules = new short[45][][];
            framePartOffsets = new int[45][][];

            extraFrameCounts = new short[45];
            extraPartCounts = new byte[45][];
            extraPartModules = new short[45][][];
            extraPartOffsets = new int[45][][];

            animationCounts = new short[45];
            animationLengths = new short[45][];
            animationFrames = new short[45][][];
            animationDurations = new int[45][][];

            variantCounts = new byte[45];
            variantActive = new boolean[45][];
            variantModules = new int[45][][];

            in.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Reads a set's frames, extra frames, animations and variant bitsets the first time the set is
     * requested, then makes the images of variant 0 available.
     */
    public static void loadSpriteSet(int set, int variant) {
        if (set != -1) {
            try {
                if (!spriteSetLoaded[set]) {
                    spriteSetLoaded[set] = true;

                    DataInputStream in = new DataInputStream(openStream(set + 50332092));
                    short frameCount = in.readShort();
                    frameCounts[set] = frameCount;
                    framePartCounts[set] = new byte[frameCount];
                    framePartModules[set] = new short[frameCount][];
                    framePartOffsets[set] = new int[frameCount][];
                    for (int frame = 0; frame < frameCount; frame++) {
                        byte partCount = in.readByte();
                        framePartCounts[set][frame] = partCount;
                        framePartModules[set][frame] = new short[partCount];
                        framePartOffsets[set][frame] = new int[partCount];
                        for (int part = 0; part < partCount; part++) {
                            framePartModules[set][frame][part] = in.readShort();
                            // Combines two signed shorts into one int, the first in the high half.
                            framePartOffsets[set][frame][part] = in.readShort() << 16 | 65535 & in.readShort();
                        }
                    }

                    short extraFrameCount = in.readShort();
                    extraFrameCounts[set] = extraFrameCount;
                    extraPartCounts[set] = new byte[extraFrameCount];
                    extraPartModules[set] = new short[extraFrameCount][];
                    extraPartOffsets[set] = new int[extraFrameCount][];
                    for (int extraFrame = 0; extraFrame < extraFrameCount; extraFrame++) {
                        byte partCount = in.readByte();
                        extraPartCounts[set][extraFrame] = partCount;
                        extraPartModules[set][extraFrame] = new short[partCount];
                        extraPartOffsets[set][extraFrame] = new int[partCount];
                        for (int part = 0; part < partCount; part++) {
                            extraPartModules[set][extraFrame][part] = in.readShort();
                            extraPartOffsets[set][extraFrame][part] = in.readShort() << 16 | 65535 & in.readShort();
                        }
                    }

                    short animationCount = in.readShort();
                    animationCounts[set] = animationCount;
                    animationLengths[set] = new short[animationCount];
                    animationFrames[set] = new short[animationCount][];
                    animationDurations[set] = new int[animationCount][];
                    for (int animation = 0; animation < animationCount; animation++) {
                        byte stepCount = in.readByte();
                        animationLengths[set][animation] = stepCount;
                        animationFrames[set][animation] = new short[stepCount];
                        animationDurations[set][animation] = new int[stepCount];
                        for (int step = 0; step < stepCount; step++) {
                            animationFrames[set][animation][step] = in.readShort();
                            // Step durations are stored as ten times the value read.
                            animationDurations[set][animation][step] = 10 * in.readShort();
                        }
                    }

                    byte variantCount = in.readByte();
                    variantCounts[set] = variantCount;
                    variantActive[set] = new boolean[variantCount];
                    variantModules[set] = new int[variantCount][];
                    for (int variantIndex = 0; variantIndex < variantCount; variantIndex++) {
                        // 23 ints give 736 bits, one for each module number below 718.
                        int[] usedModules = new int[23];
                        for (int word = 0; word < 23; word++) {
                            usedModules[word] = in.readInt();
                        }
                        variantModules[set][variantIndex] = usedModules;
                    }

                    in.close();
                }
            } catch (Exception _ex) {
            }
        }
        loadSpriteImages(set, 0);
    }

    /**
     * Deactivates one variant of a set and frees the images that no active variant of any loaded
     * set still uses. For each unused module its frame-set bit is cleared, and an image with no
     * bits left loses its Image and its slot. When the set has no active variant left, its tables
     * are dropped too.
     */
    public static void unloadSpriteSet(int set, int variant) {
        if (set == -1) {
            return;
        }

        if (spriteSetLoaded[set]) {
            if (variantActive[set][variant]) {
                variantActive[set][variant] = false;

                for (int module = 0; module < 718; module++) {
                    GameCanvasMada image;
                    if ((image = slotImages[moduleSlots[module]]) == null) {
                        continue;
                    }
                    // an image stays loaded while any active variant still uses its module
                    boolean inUse = false;
                    for (int other = 0; other < 45 && !inUse; other++) {
                        if (!spriteSetLoaded[other]) {
                            continue;
                        }

                        for (int otherVariant = 0; otherVariant < variantCounts[other]; otherVariant++) {
                            if (variantActive[other][otherVariant] && testBit(variantModules[other][otherVariant], module)) {
                                inUse = true;
                                break;
                            }
                        }
                    }
                    if (!inUse) {
                        // Only this module's frame set is released; the image stays while another
                        // frame set still marks it.
                        int frameSet = moduleTransforms[module];
                        image.sizeBits &= ~(1 << (24 + frameSet));
                        if (!image.hasFrames()) {
                            image.image = null;
                        }
                        if (!image.hasFrames()) {
                            slotImages[moduleSlots[module]] = null;
                        }
                    }
                }

                boolean anyActive = false;
                for (int index = 0; index < variantCounts[set]; index++) {
                    if (variantActive[set][index]) {
                        anyActive = true;
                        break;
                    }
                }

                if (!anyActive && spriteSetLoaded[set]) {
                    spriteSetLoaded[set] = false;
                    framePartCounts[set] = null;
                    framePartModules[set] = null;
                    framePartOffsets[set] = null;
                    extraPartCounts[set] = null;
                    extraPartModules[set] = null;
                    extraPartOffsets[set] = null;
                    animationLengths[set] = null;
                    animationFrames[set] = null;
                    animationDurations[set] = null;
                    variantActive[set] = null;
                    variantModules[set] = null;
                }
            }
        }
    }

    /**
     * Activates variant 0 of a set and loads every module it needs. A slot gets an empty
     * placeholder if needed, and a frame set already marked is skipped. A new image is decoded
     * with its palette swapped in and then back out; an existing image just gains the frame-set
     * bit.
     */
    private static void loadSpriteImages(int set, int j) {
        if (set == -1) {
            return;
        }
        if (variantActive[set][0]) {
            return;
        }

        variantActive[set][0] = true;
        for (int module = 0; module < 718; module++) {
            if (testBit(variantModules[set][0], module)) {
                if (slotImages[moduleSlots[module]] == null) {
                    slotImages[moduleSlots[module]] = new GameCanvasMada();
                }
                GameCanvasMada image = slotImages[moduleSlots[module]];
                byte frameSet = moduleTransforms[module];
                if ((image.sizeBits & 1 << (24 + frameSet)) != 0) {
                    continue;
                }
                if (image.image == null) {
                    short imageId = slotImageIds[moduleSlots[module]];
                    // find which pack file holds this image
                    int pack = 0;
                    // Subtracts pack sizes until the id falls inside one: with counts {10, 20}, id
                    // 25 passes pack 0 and lands in pack 1. The resource id then adds the pack
                    // number above bit 16 to the full image id.
                    for (int rest = imageId; rest >= packImageCounts[pack]; rest -= packImageCounts[pack], pack++) {
                    }
                    byte[] data = loadBytes(570819049 + (pack << 16) + imageId);
                    // The palette is swapped in before decoding and swapped back after, so the
                    // loaded bytes and the palette table end as they were.
                    if (slotPalettes[moduleSlots[module]] != -1) {
                        swapPalette(data, palettes[slotPalettes[moduleSlots[module]]]);
                    }
                    image.loadImage(data, frameSet);
                    if (slotPalettes[moduleSlots[module]] != -1) {
                        swapPalette(data, palettes[slotPalettes[moduleSlots[module]]]);
                    }
                } else {
                    image.loadImage(null, frameSet);
                }
            }
        }
    }

    static GameCanvasMada getModuleImage(int module) {
        return slotImages[moduleSlots[module]];
    }

    /**
     * Returns the width in the high 16 bits and the height in the low 16. Module images swap the
     * two when their transform has the bit of value 4, and numbers from 718 up index the rectangle
     * table. A 16 by 24 image gives 16 << 16 | 24 = 1048600.
     */
    static int getModuleSize(int module) {
        int width = 0;
        int height = 0;
        if (module < 718) {
            GameCanvasMada image = getModuleImage(module);
            if ((moduleTransforms[module] & 4) == 0) {
                width = image.getWidth();
                height = image.getHeight();
            } else {
                width = image.getHeight();
                height = image.getWidth();
            }
        } else {
            int rect = module - 718;
            width = rectWidths[rect];
            height = rectHeights[rect];
        }
        return width << 16 | height;
    }

    /**
     * Reads the version and the five name and score pairs in the order writeSettings writes them.
     */
    private static void readSettings(DataInputStream in) throws IOException {
        settingsVersion = in.readInt();
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = in.readUTF();
            highScores[i] = in.readInt();
        }
    }

    private static void writeSettings(DataOutputStream out) throws IOException {
        out.writeInt(settingsVersion);
        for (int i = 0; i < 5; i++) {
            out.writeUTF(highScoreNames[i]);
            out.writeInt(highScores[i]);
        }
    }

    /**
     * Default table: scores 50, 40, 30, 20 and 10, named with the given name followed by ranks 1
     * to 5.
     */
    private static void resetScores(String name) {
        for (int i = 0; i < 5; i++) {
            highScores[i] = (5 - i) * 10;
            highScoreNames[i] = name + " " + (i + 1);
        }
    }

    /**
     * Scores not above the lowest entry are ignored. Otherwise the slot is found from the bottom
     * up as the first rank whose score is beaten while the one above is not; lower entries shift
     * down one and the last falls off. Inserting 35 into {50, 40, 30, 20, 10} gives {50, 40, 35,
     * 30, 20}. A tie goes below the existing equal score.
     */
    private static void insertScore(int score, String name) {
        if (score <= highScores[4]) {
            return;
        }
        int rank = 4;
        int slot;
        while (true) {
            if (rank <= 0) {
                slot = 0;
                break;
            }
            if (score > highScores[rank] && score <= highScores[rank - 1]) {
                slot = rank;
                break;
            }
            rank--;
        }

        for (int k = 4; k > slot; k--) {
            highScores[k] = highScores[k - 1];
            highScoreNames[k] = highScoreNames[k - 1];
        }

        highScores[slot] = score;
        highScoreNames[slot] = name;
    }

}
