/*
 * Measures and draws menu text through the one font held in current. The first MenuFont
 * constructed becomes current, and every static helper forwards to it. A font either draws bitmap
 * glyph cells indexed from its first character or uses a MIDP Font in a fixed colour. Both kinds
 * share one width rule, so measuring and drawing advance by the same amounts.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The fonts the menus draw with: a bitmap font (a sheet of 16x16 glyph cells and a metrics file)
// or a MIDP system font in one colour. The static methods draw with the current font.
public final class MenuFont {

    public static MenuFont current;
    public static MenuFont bitmapFont;
    public static MenuFont systemFont;

    public int lineHeight;

    private GameCanvasMada[] glyphs;
    private int firstChar;
    private byte[] widths;
    private Font font;
    private int colour;

    // metrics: ubyte first char, ubyte glyph count, ubyte line height, then one ubyte width a glyph
    public MenuFont(int imageId, int dataId) {
        glyphs = GameCanvasMada.splitImage(new GameCanvasMada(GameCanvasMada.loadDataBytes(imageId)), 0, 0);
        try {
            // The fields must be read in file order: the glyph count sizes widths before the line
            // height is read, and the widths follow. With the builder's file (32, 224, height,
            // ...), 'A' (65) uses width index 33.
            DataInputStream in = GameCanvasMada.openStream(dataId);
            firstChar = in.readUnsignedByte();
            widths = new byte[in.readUnsignedByte()];
            lineHeight = in.readUnsignedByte();
            in.readFully(widths);
            in.close();
        } catch (IOException _ex) {
            // A failed read leaves no widths, so every non-control character measures 0 and is
            // never drawn.
            widths = new byte[0];
        }
        if (current == null) {
            current = this;
        }
    }

    public MenuFont(Font font, int colour) {
        this.font = font;
        this.colour = colour;
        lineHeight = font.getHeight();
        if (current == null) {
            current = this;
        }
    }

    private int width(char c) {
        switch (c) {
            // Control codes have fixed widths whatever the font: '\002' advances one pixel, while
            // vertical tab, form feed and newline take no space.
            case '\002':
                return 1;
            case '\013':
            case '\f':
            case '\n':
                return 0;
            default:
                break;
        }
        if (font != null) {
            return font.charWidth(c);
        }
        int i = c - firstChar;
        // Characters outside the sheet measure 0; with first char 32 and 224 widths, char 300
        // gives index 268 and width 0.
        if (i < 0 || i >= widths.length) {
            return 0;
        }
        // Widths are stored as signed bytes, so the mask turns a stored -56 back into 200.
        return widths[i] & 0xff;
    }

    public static int charWidth(char c) {
        return current.width(c);
    }

    public static int charsWidth(char[] ac, int off, int len) {
        int w = 0;
        for (int i = off; i < off + len; i++) {
            w += current.width(ac[i]);
        }
        return w;
    }

    public static int stringWidth(String s) {
        return charsWidth(s.toCharArray(), 0, s.length());
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s.toCharArray(), x, y, anchor);
    }

    public static void drawChars(Graphics g, char[] ac, int x, int y, int anchor) {
        current.draw(g, ac, 0, ac.length, x, y, anchor);
    }

    // draws inside the box (bx, by, bw, bh) only
    public static void drawCharsClipped(Graphics g, char[] ac, int off, int len, int x, int y,
                                        int bx, int by, int bw, int bh, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(bx, by, bw, bh);
        current.draw(g, ac, off, len, x, y, anchor);
        // The saved clip is restored, so the box limits only this call.
        g.setClip(cx, cy, cw, ch);
    }

    private void draw(Graphics g, char[] ac, int off, int len, int x, int y, int anchor) {
        // Centring wins over right alignment. Example: text 40 pixels wide at x 100 with HCENTER
        // starts at 80.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(ac, off, len) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(ac, off, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        if (font != null) {
            g.setFont(font);
            g.setColor(colour);
        }
        for (int i = off; i < off + len; i++) {
            char c = ac[i];
            int w = width(c);
            // Spaces and '\002' advance x without drawing. Because width returns 0 below
            // firstChar, the glyph index here is never negative.
            if (w > 0 && c > ' ') {
                if (font != null) {
                    g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
                } else if (c - firstChar < glyphs.length) {
                    glyphs[c - firstChar].drawImage(g, x, y);
                }
            }
            x += w;
        }
    }
}
