/*
 * Reads the packed tables in /tab.dat into static arrays and tracks 131 sprite slots through a bit
 * set per slot in flags: bit 1 means loaded, bit 2 means needed, and bit 4 keeps a slot through
 * clearUnlocked and unloadUnused. Callers mark slots needed with markFlags, markLinked, setSlot or
 * markDirty, clear old needs with clearUnlocked, and free unneeded slots with unloadUnused. They
 * then call loadNextPending repeatedly, one slot per call, while countPending and drawProgress can
 * report progress. init must run before any slot work, since slotData and animLinks come from the
 * tab file. The class also draws the striped background and the pause, loading and progress
 * screens on the shared Graphics.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class ResourceLoader {
    /**
     * Every draw method here uses this target, so it must be set before any of them is called.
     */
    static Graphics graphics;
    /**
     * Slot index i maps to slotData[3*i] through slotData[3*i+2] and to MainCanvas.spriteTable[i].
     */
    static int[] flags = new int[131];
    static int chosenLevel;
    static int[] themeColors = new int[] { 0x80636E, 0x54778F, 0x1F604F, 0x3E514E, 0x35222B, 0x371735, 0xFE7789, 0x460208 };
    static String[] soundFiles = new String[] { "mainTheme.mid", "select.mid", "TrainingCamp.mid", "Pimlico.mid", "Zargoman.mid", "ArmyBase.mid",
            "Blimpys.mid", "danger.mid", "panic.mid", "bonus.mid", "complete.mid", "appear.wav", "door_open.wav", "door_close.wav", "explosion.wav",
            "fire_extinguished.wav", "funzie_finger_flick.wav", "glass_break.wav", "mattress_bounce.wav", "switch.wav" };
    /**
     * Holds one value for each .mid name in soundFiles, in the same order: 11 values for the first
     * 11 names.
     */
    static int[] tuneLengths = new int[] { 48, 25, 35, 44, 38, 42, 76, 20, 69, 51, 18 };
    static InputStream tabStream;
    static DataInputStream tabData;
    static short[] headerData;
    static int[][] animLinks;
    /**
     * Three shorts per slot: the type code passed to GfxLoader.load, the argument for update in
     * refreshSlots, and a field whose nonzero value marks the slot animated.
     */
    static short[] slotData;
    static short[] extraData;

    ResourceLoader(MainCanvas mainCanvas) {
    }

    static void init() {
        loadTabFile();
    }

    /**
     * Drops the splash that boot held in slot 1, so the slot loads the menu header.
     */
    static void releaseIntro() {
        MainCanvas.spriteTable[1] = null;
    }

    static void loadCommon() {
        init();
        loadFonts();
    }

    /**
     * The game-loading twins of what MenuScreen.openScreen does around its batch.
     */
    static void prepareGame() {
        clearUnlocked();
    }

    static void startLoading() {
        unloadUnused();
    }

    static void finishLoading() {
        GameBase.finishLoading();
    }

    static void drawPaused() {
        drawBackground();
        MainCanvas.fonts[0].drawString(graphics, GameBase.getText(10), MainCanvas.centerX, MainCanvas.centerY, 3);
    }

    static void drawLoading() {
        MainCanvas.fillBackground(graphics, 0);
        MainCanvas.fonts[0].drawWrapped(graphics, GameBase.getText(14), MainCanvas.centerX, MainCanvas.centerY, MainCanvas.screenWidth * 3 / 4, 17);
    }

    /**
     * Each listed slot gets bit 2 plus the given bit; passing 4, for example, also pins the slots
     * against clearUnlocked and unloadUnused.
     */
    static void markFlags(short[] flagIndices, int bit) {
        for (int i = 0; i < flagIndices.length; i++)
            flags[flagIndices[i]] |= bit | 2;
    }

    /**
     * Columns 3 and 4 of an animLinks row hold linked slot indices; only positive values are
     * marked, so 0 or a negative value means no link.
     */
    static void markLinked(int index) {
        int val = -1;
        if ((val = animLinks[index][3]) > 0)
            markDirty(val);

        if ((val = animLinks[index][4]) > 0)
            markDirty(val);

    }

    static void setSlot(int index, int value) {
        int base = index * 3;
        // A changed type code invalidates the loaded sprite: clearing bit 1 and the table entry
        // makes the slot pending again, so loadNextPending reloads it with the new code, while an
        // unchanged code keeps the current sprite.
        if (slotData[base] != value) {
            slotData[base] = (short) value;
            flags[index] &= ~1;
            MainCanvas.spriteTable[index] = null;
        }

        flags[index] |= 2;
    }

    static void markDirty(int index) {
        flags[index] |= 2;
    }

    static void clearUnlocked() {
        // Loaded bits are left alone, so a fresh set of needs can be marked before unloadUnused
        // frees whatever was not marked again.
        for (int i = 0; i < flags.length; i++)
            if ((flags[i] & 4) == 0)
                flags[i] &= ~2;

    }

    static int countPending() {
        int count = 0;
        // Pending means needed but not loaded, (flags & 3) == 2: values 2 and 6 count, 3 and 7 do
        // not.
        for (int i = 0; i < flags.length; i++)
            if ((flags[i] & 3) == 2)
                count++;

        return count;
    }

    static boolean loadNextPending() {
        // Only the lowest-index pending slot is loaded per call, so a caller can redraw between
        // slots and stop once this returns false.
        for (int i = 0; i < flags.length; i++)
            if ((flags[i] & 3) == 2) {
                loadSlot(i);
                return true;
            }

        return false;
    }

    private static void loadSlot(int index) {
        int base = index * 3;
        short typeCode = slotData[base];
        int animated = slotData[base + 2];
        boolean hasSprite = false;
        // Any Throwable, including running out of memory, leaves the entry null and bit 1 clear,
        // and System.gc tries to reclaim the partial load; the slot keeps bit 2, so it still
        // counts as pending.
        try {
            MainCanvas.spriteTable[index] = GfxLoader.load(typeCode, animated);
            MainCanvas.spriteTable[index].prepare();
            hasSprite = true;
        } catch (Throwable t) {
            MainCanvas.spriteTable[index] = null;
            System.gc();
        }
        if (hasSprite)
            flags[index] |= 1;
    }

    static void unloadUnused() {
        // A slot with neither bit 2 nor bit 4 is released from GfxLoader and the table, and its
        // loaded bit is cleared.
        for (int i = 0; i < flags.length; i++)
            if ((flags[i] & 6) == 0) {
                flags[i] &= ~1;
                GfxLoader.unload(i);
                MainCanvas.spriteTable[i] = null;
            }

    }

    static void refreshSlots() {
        for (int i = 0; i < flags.length; i++)
            if ((flags[i] & 1) != 0) {
                int base = i * 3;
                int animated = slotData[base + 2];
                // Only loaded slots with a nonzero animated field are updated, each with its
                // second short.
                if (animated != 0)
                    MainCanvas.spriteTable[i].update(slotData[base + 1]);
            }

    }

    static void drawProgress(int progress) {
        drawBackground();
        drawProgressBar(progress);
    }

    private static void drawProgressBar(int progress) {
        // Progress is in 256ths of the bar: on a 240-pixel screen the margin is 30, the bar 180
        // wide, and progress 128 fills 90 pixels. The bar sits at three quarters of the screen
        // height, one pixel wider than filledWidth on each side, as a 4-pixel light band over a
        // 2-pixel darker one.
        int barMargin = MainCanvas.screenWidth >> 3;
        int barWidth = MainCanvas.screenWidth - (barMargin << 1);
        int filledWidth = barWidth * progress >> 8;
        int barY = 3 * MainCanvas.screenHeight >> 2;
        int barX = barMargin;
        MainCanvas.fonts[3].drawString(graphics, GameBase.getText(13), MainCanvas.centerX, barY, 33);
        graphics.setColor(0xFFC000);
        graphics.fillRect(barX - 1, barY, filledWidth + 2, 4);
        graphics.setColor(0xC08000);
        graphics.fillRect(barX - 1, barY + 4, filledWidth + 2, 2);
    }

    static void loadFonts() {
        // One font object serves indices 0, 1 and 3, so colour or state set here applies to all
        // three.
        MainCanvas.fonts[0] = new BitmapFont("/font13rects");
        MainCanvas.fonts[0].setColor(0xEFE537, 0);
        MainCanvas.fonts[0].enabled = true;
        MainCanvas.fonts[1] = MainCanvas.fonts[0];
        MainCanvas.fonts[3] = MainCanvas.fonts[0];
    }

    static void drawBackground() {
        // Each stripe is screenHeight/16 tall; green takes the value of red, the red channel gets
        // half of it, and per stripe red drops by 10 and blue by 4, so the 16th stripe uses red
        // 105 and blue 195.
        int stripeHeight = MainCanvas.screenHeight >> 4;
        int red = 255;
        int blue = 255;
        for (int y = 0; y < MainCanvas.screenHeight; y += stripeHeight) {
            graphics.setColor(red >> 1, red, blue);
            graphics.fillRect(0, y, MainCanvas.screenWidth, stripeHeight);
            red -= 10;
            blue -= 4;
        }

    }

    private static void loadTabFile() {
        // Tables are read strictly in file order, so the unused int matrix after animLinks must
        // still be read to reach the animation tables. Errors are swallowed and leave later fields
        // unset, and the second close covers an exception raised before the first.
        String tabFilename = "/tab.dat";
        try {
            tabStream = GameBase.openResource(tabFilename);
            tabData = new DataInputStream(tabStream);
            headerData = readShortArray();
            slotData = readShortArray();
            extraData = readShortArray();
            animLinks = readIntMatrix();
            readIntMatrix();
            AnimData.sequences = readShortMatrix();
            AnimData.frameData = readShortMatrix();
            tabData.close();
        } catch (Exception exception) {
        }
        try {
            tabData.close();
        } catch (Exception exception) {
        }
        tabData = null;
        tabStream = null;
    }

    private static short readShort() {
        try {
            int lo = tabData.read();
            int hi = tabData.read();
            // Little-endian: bytes 0x34 then 0x12 give 0x1234; a failed read yields 0.
            return (short) (lo + (hi << 8));
        } catch (Exception exception) {
            return 0;
        }
    }

    private static int readInt() {
        try {
            int b0 = tabData.read();
            int b1 = tabData.read();
            int b2 = tabData.read();
            int b3 = tabData.read();
            // Also little-endian, low byte first.
            return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
        } catch (Exception exception) {
            return 0;
        }
    }

    private static short[] readShortArray() {
        // Layout: a skipped short, the element count, another skipped short, then the elements.
        readShort();
        short count = readShort();
        short[] arr = new short[count];
        readShort();
        for (int i = 0; i < arr.length; i++)
            arr[i] = readShort();

        return arr;
    }

    private static short[][] readShortMatrix() {
        // Layout: row count, then for each row its length, a skipped short and the values.
        short count = readShort();
        short[][] matrix = new short[count][];
        for (int i = 0; i < matrix.length; i++) {
            short length = readShort();
            matrix[i] = new short[length];
            readShort();
            for (int j = 0; j < matrix[i].length; j++)
                matrix[i][j] = readShort();

        }

        return matrix;
    }

    private static int[][] readIntMatrix() {
        // Same layout as readShortMatrix, but each value is a 4-byte int.
        short count = readShort();
        int[][] matrix = new int[count][];
        for (int i = 0; i < matrix.length; i++) {
            short length = readShort();
            matrix[i] = new int[length];
            readShort();
            for (int j = 0; j < matrix[i].length; j++)
                matrix[i][j] = readInt();
        }

        return matrix;
    }

}
