import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font of filled rectangles. The file starts with the line height and the glyph count as bytes;
 * each glyph then holds its character (a char), its advance and rectangle count (bytes) and four
 * bytes x, y, width, height per rectangle. Text is encoded as one glyph index byte a character.
 */
public final class BitmapFont {
    boolean enabled;
    int size;
    char[] chars;
    byte[] advances;
    byte[][] rects;
    int color;
    int shadowColor;

    BitmapFont(String name) {
        try {
            DataInputStream in = new DataInputStream(GameBase.openResource(name));
            size = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            chars = new char[count];
            advances = new byte[count];
            rects = new byte[count][];
            for (int i = 0; i < count; i++) {
                chars[i] = in.readChar();
                advances[i] = in.readByte();
                rects[i] = new byte[in.readUnsignedByte() * 4];
                in.readFully(rects[i]);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Text in color over a shadow one pixel down and right in shadowColor.
     */
    void setColor(int color, int shadowColor) {
        this.color = color;
        this.shadowColor = shadowColor;
    }

    int getSize() {
        return size;
    }

    static String substring(String text, int start, int end) {
        return text.substring(start, end);
    }

    /**
     * A character that the font lacks becomes glyph 0.
     */
    byte[] toBytes(String text) {
        byte[] encoded = new byte[text.length()];
        for (int i = 0; i < encoded.length; i++)
            for (int j = 0; j < chars.length; j++)
                if (chars[j] == text.charAt(i))
                    encoded[i] = (byte) j;

        return encoded;
    }

    int measure(byte[] text) {
        int width = 0;
        for (int i = 0; i < text.length; i++)
            width += advances[text[i] & 0xFF];

        return width;
    }

    int textWidth(String text) {
        return measure(toBytes(text));
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        draw(g, toBytes(text), x, y, anchor, null, 0, 0);
    }

    /**
     * Draws text at x, y by a Graphics anchor. With offsets, character i is raised by
     * offsets[(frame + i) % count].
     */
    void draw(Graphics g, byte[] text, int x, int y, int anchor, int[] offsets, int frame, int count) {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= measure(text) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= measure(text);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= size >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= size;
        for (int i = 0; i < text.length; i++) {
            int glyph = text[i] & 0xFF;
            int top = offsets == null ? y : y + offsets[(frame + i) % count];
            byte[] r = rects[glyph];
            g.setColor(shadowColor);
            for (int j = 0; j < r.length; j += 4)
                g.fillRect(x + r[j] + 1, top + r[j + 1] + 1, r[j + 2], r[j + 3]);
            g.setColor(color);
            for (int j = 0; j < r.length; j += 4)
                g.fillRect(x + r[j], top + r[j + 1], r[j + 2], r[j + 3]);
            x += advances[glyph];
        }
    }

    /**
     * Wraps text to maxWidth as MenuScreen.wrapText does and draws the lines down from y, or
     * centred on y with a VCENTER anchor.
     */
    void drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int anchor) {
        Vector lines = new Vector();
        MenuScreen.wrapText(text, maxWidth, lines, 0);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= lines.size() * size >> 1;
        for (int i = 0; i < lines.size(); i++)
            draw(g, (byte[]) lines.elementAt(i), x, y + i * size, anchor & ~Graphics.VCENTER | Graphics.TOP, null, 0, 0);
    }
}
