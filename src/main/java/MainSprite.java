import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites from /res.dat. The archive starts with a short entry count; each entry then holds its
 * frame width and height as shorts (0 means the screen's size), a frame count byte and an ARGB
 * colour int. The art is missing, so every frame is a flat block of that colour.
 */
public final class MainSprite {
    static int screenWidth;
    static int screenHeight;
    private static short[] widths;
    private static short[] heights;
    private static byte[] frameCounts;
    private static int[] colors;

    int width;
    int height;
    int frames;
    int color;
    int frame;
    Image image;

    static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Forgets an earlier run's archive table, so no sprite loads before openArchive.
     */
    static void init() {
        widths = null;
    }

    static void openArchive(String name) {
        try {
            DataInputStream in = new DataInputStream(GameBase.openResource(name));
            int count = in.readShort();
            widths = new short[count];
            heights = new short[count];
            frameCounts = new byte[count];
            colors = new int[count];
            for (int i = 0; i < count; i++) {
                widths[i] = in.readShort();
                heights[i] = in.readShort();
                frameCounts[i] = in.readByte();
                colors[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    static MainSprite load(int id) {
        MainSprite sprite = new MainSprite();
        sprite.width = widths[id] == 0 ? screenWidth : widths[id];
        sprite.height = heights[id] == 0 ? screenHeight : heights[id];
        sprite.frames = frameCounts[id];
        sprite.color = colors[id];
        return sprite;
    }

    static MainSprite loadFrame(int id, int frame) {
        MainSprite sprite = load(id);
        sprite.frame = frame;
        return sprite;
    }

    /**
     * Builds the frame strip, frames stacked from the top. This is where the memory goes.
     */
    void prepare() {
        int[] rgb = new int[width * height * frames];
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = color;
        image = Image.createRGBImage(rgb, width, height * frames, true);
    }

    void update(int newFrame) {
        frame = newFrame % frames;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    /**
     * Room kept for a frame beside a list: one frame's height.
     */
    int getPadding() {
        return height;
    }

    /**
     * An anchor without a vertical part, such as HCENTER alone, is taken from the top.
     */
    void draw(Graphics g, int x, int y, int anchor) {
        if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) == 0)
            anchor |= Graphics.TOP;
        g.drawRegion(image, 0, frame * height, width, height, 0, x, y, anchor);
    }

    /**
     * Draws one frame centred on x, y with a Sprite transform.
     */
    void drawFrameAt(Graphics g, int x, int y, int frameIndex, int transform) {
        g.drawRegion(image, 0, frameIndex * height, width, height, transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
