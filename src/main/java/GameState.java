/*
 * Runs one level of a grid game and draws it. loadStep is called in stages: it picks the run's
 * starting score and lives, reads the level text into a 15x18 cell map and creates the sprites,
 * then ends in restart, which copies the map and pulls out the player and enemy start cells.
 * update advances play on each call, showing the level intro first, and returns a result. The next
 * loadStep reads that result to choose between continuing a run, retrying the level or starting
 * over. paint draws cells, items, enemies, the player and a two-line HUD from the same state, and
 * the static fields are shared with the rest of the game.
 */
import javax.microedition.lcdui.Graphics;

// The game itself: a level is a 15x18 map of 16 px cells under a two-line HUD. The player steps
// a cell at a time, takes the targets and reaches the exit; enemies walk to and fro along their row.
public final class GameState {

    /**
     * 15 columns of 16 px give 240 px, and 18 rows under the 32 px HUD give 320 px: the design
     * size that scaledSize and menuWidth assume.
     */
    private static final int COLS = 15;
    private static final int ROWS = 18;
    private static final int CELL = 16;
    private static final int HUD = 32;

    // the data ids of the level maps, one a level
    public static int[] levels;
    /**
     * Number of '*' cells restart found; paint shows targetCount minus taken as the count still to
     * take.
     */
    public static int targetCount;
    public static int score;
    public static int lives;
    public static boolean pauseDisabled;
    public static GameCanvasMada progressImage;
    public static int textScroll;
    public static boolean textScrolling;
    public static int demoPhase;
    public static int demoTimer;
    public static Animation scrollAnimation;
    public static Animation arrowAnimation;

    public SaveInfo saveInfo;
    /**
     * Milliseconds that play waits before anything moves; restart sets it to 500.
     */
    public int resumeTimer;

    /**
     * The level as read, row-major (index = row * COLS + column); play never alters it, so restart
     * can rebuild map from it.
     */
    private byte[] mapData;
    /**
     * Working copy: taken targets become '.', and the 'P' and 'E' cells are cleared to '.' once
     * recorded.
     */
    private byte[] map;
    private int playerCell;
    private int[] enemyCells;
    /**
     * One entry per enemy, parallel to enemyCells: +1 or -1 along the row.
     */
    private int[] enemyDirs;
    private int taken;
    /**
     * Score and lives the current level began with; restart and a retry of the same level go back
     * to them.
     */
    private int levelStartScore;
    private int levelStartLives;
    private long playTime;
    private int moveTimer;
    private int enemyTimer;
    // 0 intro to show, 1 intro showing, 2 playing, -1 play without the intro
    private int mode;
    /**
     * Last value of update, or 0 right after a load; loadStep reads it to tell a finished level
     * (42) from a retry.
     */
    private int lastResult = -1;
    private int loadedLevel = -1;
    private GameCanvasMada[] tiles;
    private Animation player;
    private Animation enemy;
    private Animation target;
    private Animation exit;

    public static final class SaveInfo {
        public int[] values;
    }

    public static String formatScore(int score) {
        return String.valueOf(score);
    }

    // design pixels of the 240x320 layout, scaled to the canvas
    public static int scaledSize(int px) {
        // Integer scaling truncates: 16 design pixels on a 208 px tall canvas give 16 * 208 / 320
        // = 10.
        return px * GameCanvasMada.canvasHeight / 320;
    }

    public static int menuWidth(int px) {
        // Widths scale the same way: 16 * 176 / 240 = 11.
        return px * GameCanvasMada.canvasWidth / 240;
    }

    /**
     * Each call does one stage and returns the next progress value: 20, 40, 60, 80, then 100 after
     * restart; any value matching no case runs restart.
     */
    public int loadStep(int progress) {
        int level = GameCanvasMada.currentLevel;
        switch (progress) {
            case 0: {
                unload();
                // Continues only when the previous level was just finished (42) and this is the
                // next one. For example, ending index 0 with score 30 and 2 lives makes index 1
                // begin with 30 and 2.
                if (lastResult == 42 && level == loadedLevel + 1) {
                    // the next level keeps the run's score and lives
                    levelStartScore = score;
                    levelStartLives = lives;
                } else if (lastResult != 0 || level != loadedLevel) {
                    // a new run
                    score = 0;
                    lives = 3;
                    levelStartScore = 0;
                    levelStartLives = 3;
                } else {
                    // the same level again: as it began
                    lives = levelStartLives;
                }
                // Reset so that a reload before any new result counts as the same level again.
                lastResult = 0;
                loadedLevel = level;
                // Entry 0x110 of pack 0x30 holds the eight level-map data ids, indexed by
                // currentLevel.
                levels = GameCanvasMada.getIntArray(0x25300110);
                byte[] text = GameCanvasMada.loadDataBytes(levels[level]);
                mapData = new byte[COLS * ROWS];
                int n = 0;
                // Line breaks are dropped, so each row is its 15 characters. Text past 270 cells
                // is ignored, and a short file leaves zero bytes, which play and paint treat as
                // open floor.
                for (int i = 0; i < text.length && n < mapData.length; i++) {
                    if (text[i] != '\n' && text[i] != '\r') {
                        mapData[n++] = text[i];
                    }
                }
                return 20;
            }
            case 20:
                // Image 0x300 holds floor and wall; paint uses piece 0 for floor and piece 1 for
                // '#'.
                tiles = GameCanvasMada.splitImage(new GameCanvasMada(GameCanvasMada.loadDataBytes(0x02000300)), 0, 0);
                return 40;
            case 40:
                // Sprite set 0, animations 0 to 3.
                player = newAnimation(0, 0, true);
                enemy = newAnimation(0, 1, true);
                target = newAnimation(0, 2, true);
                exit = newAnimation(0, 3, true);
                return 60;
            case 60:
                scrollAnimation = newAnimation(1, 0, true);
                arrowAnimation = newAnimation(2, 0, false);
                return 80;
            default:
                restart();
                return 100;
        }
    }

    private static Animation newAnimation(int set, int anim, boolean loop) {
        Animation a = new Animation(set);
        a.setAnimation(anim, 0, loop, true);
        return a;
    }

    // puts the level back as it began, with the score it began with
    public void restart() {
        // The copy keeps mapData intact, because play turns taken targets into '.'.
        map = new byte[mapData.length];
        System.arraycopy(mapData, 0, map, 0, map.length);
        targetCount = 0;
        int enemies = 0;
        // The first pass only counts, to size the enemy arrays.
        for (int i = 0; i < map.length; i++) {
            if (map[i] == '*') {
                targetCount++;
            } else if (map[i] == 'E') {
                enemies++;
            }
        }
        enemyCells = new int[enemies];
        enemyDirs = new int[enemies];
        enemies = 0;
        for (int i = 0; i < map.length; i++) {
            if (map[i] == 'E') {
                enemyCells[enemies] = i;
                enemyDirs[enemies++] = 1;
                map[i] = '.';
            } else if (map[i] == 'P') {
                // With several 'P' cells the last one wins; with none, playerCell keeps its
                // earlier value.
                playerCell = i;
                map[i] = '.';
            }
        }
        taken = 0;
        playTime = 0;
        // Points from a failed attempt are dropped.
        score = levelStartScore;
        moveTimer = 0;
        enemyTimer = 0;
        mode = 0;
        resumeTimer = 500;
        pauseDisabled = false;
    }

    public void setMode(int m) {
        mode = m;
    }

    public int update(int ms) {
        // The stored result is what the next loadStep reads.
        return lastResult = play(ms);
    }

    private int play(int ms) {
        // Mode 0 opens the intro and returns. Mode 1 waits while menuState stays at the 30 that
        // showIntro set, then hides the menu. Mode -1 goes straight to play.
        if (mode == 0) {
            showIntro();
            return 0;
        }
        if (mode == 1) {
            if (GameCanvasMada.menuState == 30) {
                return 0;
            }
            GameCanvasMada.menuVisible = false;
            pauseDisabled = false;
        }
        mode = 2;
        if (resumeTimer > 0) {
            resumeTimer -= ms;
            return 0;
        }
        playTime += ms;
        player.update(ms, true);
        enemy.update(ms, true);
        // At most one step per 300 ms. When no step is taken the timer stays at or below zero, so
        // the next press moves at once.
        if ((moveTimer -= ms) <= 0) {
            int d = 0;
            // Tried in the order up, down, left, right, so only one direction is taken per step; a
            // row step is COLS cells.
            if (held(256)) {
                d = -COLS;
            } else if (held(128)) {
                d = COLS;
            } else if (held(64)) {
                d = -1;
            } else if (held(32)) {
                d = 1;
            }
            // The neighbour index is used as is, and ±1 runs on into the next row, so levels need
            // a wall border.
            if (d != 0 && map[playerCell + d] != '#') {
                playerCell += d;
                moveTimer = 300;
                if (map[playerCell] == '*') {
                    map[playerCell] = '.';
                    score += 10;
                    taken++;
                } else if (map[playerCell] == 'X') {
                    // Reaching the exit ends the call before enemies move or collisions are
                    // checked.
                    return levelComplete();
                }
            }
        }
        if ((enemyTimer -= ms) <= 0) {
            // Enemies speed up by level: 600 ms at index 0, 600 - 40 * 7 = 320 ms at index 7.
            enemyTimer = 600 - 40 * GameCanvasMada.currentLevel;
            for (int i = 0; i < enemyCells.length; i++) {
                // A wall ahead turns the enemy, which then steps only if the new way is open; an
                // enemy walled in on both sides stays put.
                if (map[enemyCells[i] + enemyDirs[i]] == '#') {
                    enemyDirs[i] = -enemyDirs[i];
                }
                if (map[enemyCells[i] + enemyDirs[i]] != '#') {
                    enemyCells[i] += enemyDirs[i];
                }
            }
        }
        for (int i = 0; i < enemyCells.length; i++) {
            if (enemyCells[i] == playerCell) {
                lives--;
                // For example, 1 life left becomes 0 and gives 31.
                return lives > 0 ? 41 : 31;
            }
        }
        return 0;
    }

    private static boolean held(int mask) {
        return GameCanvasMada.isKeyPressed(mask) || GameCanvasMada.isKeyHeld(mask);
    }

    private int levelComplete() {
        GameCanvasMada.rateLevel(playTime, taken, taken == targetCount ? 4 : 2);
        GameCanvasMada.currentLevel++;
        // Keeps the highest level index reached, capped at 7; finishing index 0 raises it to at
        // least 1.
        GameCanvasMada.gameDataCount = Math.max(GameCanvasMada.gameDataCount, Math.min(GameCanvasMada.currentLevel, 7));
        // Past the last map the demo counters reset and 47 is returned; otherwise 42.
        if (GameCanvasMada.currentLevel >= levels.length) {
            demoPhase = 0;
            demoTimer = 0;
            return 47;
        }
        return 42;
    }

    // the level's intro text in the in-level dialog, with the portrait and the page indicator
    private void showIntro() {
        // Entry 0x10f of pack 0x30 lists one intro string id per level.
        int[] intros = GameCanvasMada.getIntArray(0x2530010f);
        GameCanvasMada.clearLargeText();
        GameCanvasMada.showText(GameCanvasMada.getString(intros[GameCanvasMada.currentLevel]));
        GameCanvasMada.setPointer(1, 0);
        int w = GameCanvasMada.canvasWidth - 32;
        int h = 3 * MenuFont.current.lineHeight + 4;
        int bottom = GameCanvasMada.canvasHeight - 24;
        GameCanvasMada.placePanel(GameCanvasMada.canvasWidth / 2, bottom, w, h, 16);
        // (canvasWidth + w) / 2 is half the panel width to the right of the x given to placePanel,
        // and the sprite sits 9 px beyond it; on a 240 px canvas that is 224 + 9 = 233.
        scrollAnimation.sprite.setPosition((GameCanvasMada.canvasWidth + w) / 2 + 9, bottom - 12);
        // menuState 30 is the value mode 1 waits on to leave.
        GameCanvasMada.menuState = 30;
        pauseDisabled = true;
        mode = 1;
    }

    public void paint(Graphics g) {
        int w = GameCanvasMada.canvasWidth;
        int h = GameCanvasMada.canvasHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // Centres the 240 px map: 0 on a 240 px canvas, and -32 on a 176 px one, where the edge
        // columns fall outside.
        int left = (w - COLS * CELL) / 2;
        for (int i = 0; i < map.length; i++) {
            int x = left + i % COLS * CELL;
            int y = HUD + i / COLS * CELL;
            tiles[map[i] == '#' ? 1 : 0].drawImage(g, x, y);
            // One shared sprite for targets and one for exits is moved to each such cell before
            // painting.
            Animation item = map[i] == '*' ? target : map[i] == 'X' ? exit : null;
            if (item != null) {
                item.sprite.setPosition(x, y);
                item.sprite.paint(g);
            }
        }
        for (int i = 0; i < enemyCells.length; i++) {
            enemy.sprite.setPosition(left + enemyCells[i] % COLS * CELL, HUD + enemyCells[i] / COLS * CELL);
            enemy.sprite.paint(g);
        }
        player.sprite.setPosition(left + playerCell % COLS * CELL, HUD + playerCell / COLS * CELL);
        player.sprite.paint(g);
        String hud = GameCanvasMada.getString(0x21ff0162) + " " + (loadedLevel + 1) + "  "
                     + GameCanvasMada.getString(0x21ff0166) + " " + formatScore(score);
        MenuFont.drawString(g, hud, 2, 1, Graphics.TOP | Graphics.LEFT);
        hud = GameCanvasMada.getString(0x21ff017b) + " " + lives + "  ";
        MenuFont.drawString(g, hud, 2, CELL + 1, Graphics.TOP | Graphics.LEFT);
        // The target icon follows the lives text. With set 0's target frame (an 8x8 rectangle
        // offset by 4,4) it covers x to x+8, and the count starts 2 px after it.
        int x = 2 + MenuFont.stringWidth(hud);
        target.sprite.setPosition(x - 4, CELL);
        target.sprite.paint(g);
        MenuFont.drawString(g, String.valueOf(targetCount - taken), x + 10, CELL + 1, Graphics.TOP | Graphics.LEFT);
    }

    // frees the level's sprite sets and images
    public void unload() {
        // Sets 0 to 2 are the ones loadStep builds animations from.
        for (int set = 0; set < 3; set++) {
            GameCanvasMada.unloadSpriteSet(set, 0);
        }
        tiles = null;
        player = null;
        enemy = null;
        target = null;
        exit = null;
        scrollAnimation = null;
        arrowAnimation = null;
    }
}
