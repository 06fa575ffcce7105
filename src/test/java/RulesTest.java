/*
 * Exercises static game logic with no emulator. readKeys runs by reflection on MainCanvas, and
 * wrapText uses a font placed in MainCanvas.fonts[0]. ResourceLoader's flag helpers act on a fresh
 * flags array, init reads tab.dat, and countUnlockedLevels is called with every level flag set.
 * The tests write shared statics such as keyMask, flags, spriteTable and levelFlags and do not
 * restore them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules that the jobs rest on, without the emulator: keys, text wrapping, slot flags, the
 * tab.dat reader and the demo's level count.
 */
public class RulesTest {

    /**
     * One reflective call is one input tick, turning keyMask into keysPressed and keysHeld.
     */
    static void readKeys() throws Exception {
        Method method = MainCanvas.class.getDeclaredMethod("readKeys");
        method.setAccessible(true);
        method.invoke(null);
    }

    @Test
    public void keysCountOnceWhenPressedAndRepeatWhenPressedAgainSoon() throws Exception {
        MainCanvas.keyMask = 2;
        readKeys();
        assertEquals(2, MainCanvas.keysPressed);
        readKeys();
        assertEquals(0, MainCanvas.keysPressed);
        // Releasing and pressing again right away adds 0x1000000 to both keysPressed and keysHeld.
        MainCanvas.keyMask = 0;
        readKeys();
        MainCanvas.keyMask = 2;
        readKeys();
        assertEquals(2 | 0x1000000, MainCanvas.keysPressed);
        readKeys();
        assertEquals(2 | 0x1000000, MainCanvas.keysHeld);

        MainCanvas.keyMask = 0;
        readKeys();
        // Moving lastKeyTime 500 ms back makes the next press report plain 2 again.
        MainCanvas.lastKeyTime -= 500;
        MainCanvas.keyMask = 2;
        readKeys();
        assertEquals(2, MainCanvas.keysPressed);

        // With the key still held, the queued buy and skip give 0x600 on one tick and nothing on
        // the next.
        MainCanvas.buyQueued = true;
        MainCanvas.skipQueued = true;
        readKeys();
        assertEquals(0x600, MainCanvas.keysPressed);
        readKeys();
        assertEquals(0, MainCanvas.keysPressed);
    }

    /**
     * Each expected string is converted with the same font, since wrapText yields its lines as
     * byte arrays.
     */
    static void assertWraps(String text, int maxWidth, String... expected) {
        BitmapFont font = new BitmapFont("/font13rects");
        MainCanvas.fonts[0] = font;
        Vector lines = new Vector();
        MenuScreen.wrapText(text, maxWidth, lines, 0);
        assertEquals(expected.length, lines.size());
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals(expected[i], font.toBytes(expected[i]), (byte[]) lines.elementAt(i));
    }

    @Test
    public void wrapTextBreaksAtSpacesBarsAndNewlines() throws Exception {
        assertWraps("one two|three\nfour", 1000, "one two", "three", "four");
        // The width fits "aaa bbb" exactly; leading spaces are dropped, and a word wider than it
        // stays whole on its own line.
        int width = new BitmapFont("/font13rects").textWidth("aaa bbb");
        assertWraps("  aaa bbb ccc", width, "aaa bbb", "ccc");
        assertWraps("aaa bbb ccc ddd", width, "aaa bbb", "ccc ddd");
        assertWraps("aaaaaaaaaaaa bb", width, "aaaaaaaaaaaa", "bb");
    }

    @Test
    public void slotFlagsMarkKeepFreeAndCountPending() throws Exception {
        ResourceLoader.flags = new int[131];
        // Marking with 4 leaves slot 3 at 6, and marking with 0 leaves slot 5 at 2; slots 3, 4 and
        // 5 count as pending.
        ResourceLoader.markFlags(new short[] { 3, 4 }, 4);
        ResourceLoader.markFlags(new short[] { 5 }, 0);
        assertEquals(6, ResourceLoader.flags[3]);
        assertEquals(2, ResourceLoader.flags[5]);
        assertEquals(3, ResourceLoader.countPending());

        ResourceLoader.flags[6] = 1;
        MainCanvas.spriteTable[6] = new MainSprite();
        // clearUnlocked zeroes slot 5, which lacks the 4 bit, and keeps slot 4; unloadUnused then
        // frees slot 6 and its sprite, leaving two pending.
        ResourceLoader.clearUnlocked();
        assertEquals(0, ResourceLoader.flags[5]);
        assertEquals(6, ResourceLoader.flags[4]);
        ResourceLoader.unloadUnused();
        assertEquals(0, ResourceLoader.flags[6]);
        assertNull(MainCanvas.spriteTable[6]);
        assertEquals(2, ResourceLoader.countPending());

        // With no archive open the load fails, and the slot stays pending.
        assertTrue(ResourceLoader.loadNextPending());
        assertEquals(6, ResourceLoader.flags[3]);
        assertEquals(2, ResourceLoader.countPending());

        // A loaded slot with any slotData flag takes its frame from slotData.
        ResourceLoader.slotData = new short[131 * 3];
        // Slot 6's three shorts start at index 18; the sprite has 4 frames, so the expected frame
        // 2 is in range.
        ResourceLoader.slotData[6 * 3 + 1] = 2;
        ResourceLoader.slotData[6 * 3 + 2] = 1;
        ResourceLoader.flags[6] = 1;
        MainCanvas.spriteTable[6] = new MainSprite();
        MainCanvas.spriteTable[6].frames = 4;
        ResourceLoader.refreshSlots();
        assertEquals(2, MainCanvas.spriteTable[6].frame);
    }

    @Test
    public void tabFileIsReadLittleEndian() throws Exception {
        ResourceLoader.init();
        // tab.dat yields 131 slots of three shorts each, and the first short of the last slot
        // equals 130.
        assertEquals(131 * 3, ResourceLoader.slotData.length);
        assertEquals(130, ResourceLoader.slotData[130 * 3]);
        assertArrayEquals(new short[] { 8 }, ResourceLoader.extraData);
        assertEquals(131, ResourceLoader.animLinks.length);
        assertEquals(24, AnimData.sequences.length);
        assertArrayEquals(new short[] { 10, 0, 280, 20, 70, 80, 50, 150, 200 }, AnimData.frameData[1]);
    }

    @Test
    public void theDemoUnlocksOneLevelWhateverItsStars() throws Exception {
        // All level flags are set, yet the count stays 1.
        Arrays.fill(MainCanvas.levelFlags, true);
        assertEquals(1, MainCanvas.countUnlockedLevels());
    }
}
