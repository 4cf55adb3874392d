import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources from the readable sources in src/main/res and the tables below
 * (run by the build: java ResourceBuilder.java SOURCE_DIR OUTPUT_DIR).
 *
 * An id has its type in bits 24-28 (1 string, 2 image, 3 data, 5 int array) and bit 29 for packed.
 * Unpacked: the file /hex(id & 0x7fff). Packed: entry id & 0x7fff of the pack file /hex(bits 16-23);
 * pack 0xff is the current locale's string pack. A pack file: ushort flags (0x4000: int offsets),
 * ushort count, per entry ushort id + int offset, then the int end offset.
 */
public final class ResourceBuilder {

    static final int STRING = 0x21ff0000;
    static final int IMAGE = 0x02000000;
    static final int DATA = 0x03000000;

    // placeholder art: id, width, height, colour (the soft-key icons get a colour a half)
    static final int[][] IMAGES = {
        {0x10e, 200, 120, 0x2e6b8a},  // ending picture
        {0x120, 32, 16, 0x3c9a3c},    // soft-key icons, select | back
        {0x152, 100, 40, 0xd08a2a},   // title logo
        {0x16a, 240, 320, 0x1d4f6e},  // title background
        {0x19f, 120, 60, 0xc8a040},   // splash logo
        {0x1a7, 160, 36, 0xe0a030},   // English title logo
        {0x1b3, 6, 12, 0xffffff},     // loading-bar marker
        {0x300, 32, 16, 0x3d6b2a},    // map tiles: floor | wall
        {0x301, 240, 320, 0x6b3d1d},  // splash screen 1
        {0x302, 240, 320, 0x1d3d6b},  // splash screen 2
    };
    static final int[] SECOND_HALF = {0x120, 0xb03030, 0x300, 0x7a5a3a};

    // image modules of pack 6, entry 0x1e9 + n: width, height, colour
    static final int[][] MODULE_IMAGES = {
        {16, 16, 0xff9020},  // 0 player
        {16, 16, 0xd02020},  // 1 enemy
        {12, 6, 0xffffff},   // 2 menu arrow
        {32, 40, 0xc0a080},  // 3 portrait
        {10, 6, 0xffe060},   // 4 page indicator
    };
    // modules 0..: image slot (= image number here), MIDP transform
    static final int[][] MODULES = {{0, 0}, {1, 0}, {2, 0}, {2, 3}, {3, 0}, {4, 5}};
    // rectangle modules 718..: colour, width, height
    static final int[][] RECTS = {{0xffe020, 8, 8}, {0x20c040, 16, 16}};

    // sprite sets, 0x1bc + set: frames as lists of {module, x, y}; animations as lists of {frame, 10 ms}
    static final Object[][] SETS = {
        {0, new int[][][] {{{0, 0, 0}}, {{1, 0, 0}}, {{718, 4, 4}}, {{719, 0, 0}}, {{1, 0, 1}}},
            new int[][][] {{{0, 10}}, {{1, 20}, {4, 20}}, {{2, 10}}, {{3, 10}}}},
        {1, new int[][][] {{{5, 0, 0}}, {{5, 0, 2}}},
            new int[][][] {{{0, 30}, {1, 30}}}},
        {2, new int[][][] {{{4, 0, -40}}},
            new int[][][] {{{0, 10}}}},
        {36, new int[][][] {{{2, -6, -6}}, {{2, -6, -8}}, {{3, -6, 0}}, {{3, -6, 2}}},
            new int[][][] {{{0, 20}, {1, 20}}, {{2, 20}, {3, 20}}}},
    };

    static File out;

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();

        for (int[] im : IMAGES) {
            BufferedImage img = flat(im[1], im[2], im[3]);
            for (int k = 0; k < SECOND_HALF.length; k += 2) {
                if (SECOND_HALF[k] == im[0]) {
                    fill(img, im[1] / 2, im[1], im[2], SECOND_HALF[k + 1]);
                }
            }
            write(im[0], png(img));
        }
        for (int i = 0; i < 8; i++) {
            write(0x310 + i, Files.readAllBytes(new File(src, "maps/level" + (i + 1) + ".txt").toPath()));
        }
        buildFont();
        buildSprites();

        // the locales' string packs
        Map<Integer, byte[]> en = strings(new File(src, "strings-en.txt"));
        Map<Integer, byte[]> fr = strings(new File(src, "strings-fr.txt"));
        write(0x31, pack(en));
        write(0x32, pack(fr));

        // pack 0x30: the index and the int arrays
        Map<Integer, byte[]> p30 = new TreeMap<>();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(0);
        d.writeByte(2);
        d.writeUTF("en");
        d.writeUTF("English");
        d.writeInt(0x31);
        d.writeUTF("fr");
        d.writeUTF("Fran\u00e7ais");
        d.writeInt(0x32);
        p30.put(0x10c, bo.toByteArray());
        p30.put(0x100, ints(STRING | 0x210));
        p30.put(0x103, ints(IMAGE | 0x14a, DATA | 0x169, IMAGE | 0x120, IMAGE | 0x16a, IMAGE | 0x152, IMAGE | 0x1a7));
        p30.put(0x108, ints(IMAGE | 0x301, IMAGE | 0x302));
        p30.put(0x109, ints(IMAGE | 0x300, DATA | 0x1bb, DATA | 0x1bc, DATA | 0x1bd, DATA | 0x1be, IMAGE | 0x10e,
                            IMAGE | 0x1b3, DATA | 0x310, DATA | 0x311, DATA | 0x312, DATA | 0x313, DATA | 0x314,
                            DATA | 0x315, DATA | 0x316, DATA | 0x317));
        p30.put(0x10d, ints(range(STRING | 0x200)));
        p30.put(0x10f, ints(range(STRING | 0x208)));
        p30.put(0x110, ints(range(DATA | 0x310)));
        write(0x30, pack(p30));
    }

    static int[] range(int first) {
        int[] a = new int[8];
        for (int i = 0; i < 8; i++) {
            a[i] = first + i;
        }
        return a;
    }

    // int array: ushort count + ints
    static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeShort(values.length);
        for (int v : values) {
            d.writeInt(v);
        }
        return bo.toByteArray();
    }

    // "<hex id> <text>" lines, "\n" for a line break, # for comments
    static Map<Integer, byte[]> strings(File f) throws IOException {
        Map<Integer, byte[]> m = new TreeMap<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            m.put(Integer.parseInt(line.substring(0, sp), 16),
                  line.substring(sp + 1).replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] pack(Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        int n = entries.size();
        int offset = 4 + 6 * n + 4;
        d.writeShort(0x4000);
        d.writeShort(n);
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            d.writeShort(e.getKey());
            d.writeInt(offset);
            offset += e.getValue().length;
        }
        d.writeInt(offset);
        for (byte[] b : entries.values()) {
            d.write(b);
        }
        return bo.toByteArray();
    }

    // the bitmap font: glyphs of chars 32..255 in 16x16 cells, 16 a row, white on transparent
    static void buildFont() throws IOException {
        BufferedImage sheet = new BufferedImage(256, 224, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        FontMetrics fm = g.getFontMetrics();
        ByteArrayOutputStream metrics = new ByteArrayOutputStream();
        metrics.write(32);
        metrics.write(224);
        metrics.write(Math.min(16, fm.getHeight()));
        for (int c = 32; c < 256; c++) {
            int cell = c - 32;
            boolean printable = c < 127 || c > 159;
            int w = printable ? Math.min(15, fm.charWidth(c)) + 1 : 0;
            if (printable) {
                g.setColor(Color.WHITE);
                g.setClip(cell % 16 * 16, cell / 16 * 16, 16, 16);
                g.drawString(String.valueOf((char) c), cell % 16 * 16, cell / 16 * 16 + fm.getAscent());
            }
            metrics.write(w);
        }
        g.dispose();
        write(0x14a, png(sheet));
        write(0x169, metrics.toByteArray());
    }

    static void buildSprites() throws IOException {
        // /1bb: palettes, images a pack, image slots, modules, rectangle modules
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeShort(0);
        for (int i = 0; i < 42; i++) {
            d.writeShort(i == 0 ? MODULE_IMAGES.length : 0);
        }
        for (int i = 0; i < 535; i++) {
            d.writeShort(i < MODULE_IMAGES.length ? i : 0);
            d.writeByte(-1);
        }
        for (int i = 0; i < 718; i++) {
            int[] m = i < MODULES.length ? MODULES[i] : MODULES[0];
            d.writeShort(m[0]);
            d.writeByte(m[1]);
        }
        for (int i = 0; i < 24; i++) {
            int[] r = i < RECTS.length ? RECTS[i] : new int[] {0, 1, 1};
            d.writeInt(r[0]);
            d.writeShort(r[1]);
            d.writeShort(r[2]);
        }
        write(0x1bb, bo.toByteArray());

        Map<Integer, byte[]> images = new TreeMap<>();
        for (int i = 0; i < MODULE_IMAGES.length; i++) {
            images.put(0x1e9 + i, png(flat(MODULE_IMAGES[i][0], MODULE_IMAGES[i][1], MODULE_IMAGES[i][2])));
        }
        write(0x6, pack(images));

        for (Object[] set : SETS) {
            int[][][] frames = (int[][][]) set[1];
            int[][][] anims = (int[][][]) set[2];
            bo = new ByteArrayOutputStream();
            d = new DataOutputStream(bo);
            int[] used = new int[23];
            d.writeShort(frames.length);
            for (int[][] frame : frames) {
                d.writeByte(frame.length);
                for (int[] m : frame) {
                    d.writeShort(m[0]);
                    d.writeShort(m[1]);
                    d.writeShort(m[2]);
                    if (m[0] < 718) {
                        used[m[0] / 32] |= 1 << m[0] % 32;
                    }
                }
            }
            d.writeShort(0);
            d.writeShort(anims.length);
            for (int[][] anim : anims) {
                d.writeByte(anim.length);
                for (int[] f : anim) {
                    d.writeShort(f[0]);
                    d.writeShort(f[1]);
                }
            }
            // one variant: the modules whose images it loads
            d.writeByte(1);
            for (int v : used) {
                d.writeInt(v);
            }
            write(0x1bc + (Integer) set[0], bo.toByteArray());
        }
    }

    static BufferedImage flat(int w, int h, int colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(img, 0, w, h, colour);
        return img;
    }

    static void fill(BufferedImage img, int x0, int x1, int h, int colour) {
        for (int y = 0; y < h; y++) {
            for (int x = x0; x < x1; x++) {
                img.setRGB(x, y, colour);
            }
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    static void write(int id, byte[] data) throws IOException {
        Files.write(new File(out, Integer.toHexString(id)).toPath(), data);
    }
}
