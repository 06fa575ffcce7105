/*
 * Drives the booted MIDlet in the emulator with key presses and checks the game's static state
 * after each step. stageList boots the jad and walks to screen 27. play continues from there: it
 * steps RIGHT to the wanted stage and holds FIRE through the whole load while sampling progress.
 * The tests then read MainCanvas, AnimData and ResourceLoader statics directly, and field reaches
 * private MainCanvas statics.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Level and stage lists, loading, the stage, the in-game menu and pause in the running MIDlet.
 */
public class PlayTest {
    static final int RIGHT = Emulator.RIGHT, UP = Emulator.UP, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE,
            YES = Emulator.SOFT_LEFT, BACK = Emulator.SOFT_RIGHT;

    /**
     * Boots the jad again, then BACK and FIRE must lead to screen 26, and one more FIRE to screen
     * 27, where play and the level list test begin.
     */
    static void stageList() throws Exception {
        Emulator.boot("BoxAL.jad");
        Emulator.press(BACK, FIRE);
        MenuTest.screen(26);
        Emulator.press(FIRE);
        MenuTest.screen(27);
    }

    /**
     * Chooses the stage and returns the progress figures that the loading showed.
     */
    static Set<Integer> play(int stage) throws Exception {
        stageList();
        for (int i = 0; i < stage; i++)
            Emulator.press(RIGHT);
        // FIRE is pressed here and released only after loading ends, so the key stays down for the
        // whole load.
        Emulator.display().keyPressed(FIRE);
        Emulator.until(() -> MainCanvas.state == MainCanvas.STATE_GAME_LOADING);
        Set<Integer> progress = new HashSet<>();
        // Busy loop with no timeout, so a load that never leaves STATE_GAME_LOADING hangs the
        // test; every sample must see paintMode 6.
        while (MainCanvas.state == MainCanvas.STATE_GAME_LOADING) {
            assertEquals(6, MainCanvas.paintMode);
            progress.add(MainCanvas.progress);
        }
        Emulator.display().keyReleased(FIRE);
        assertEquals(MainCanvas.STATE_GAME, MainCanvas.state);
        return progress;
    }

    /**
     * get(null) reads only static fields, and setAccessible opens private ones; int values come
     * back as Integer, which assertEquals compares with the boxed literal.
     */
    static Object field(String name) throws Exception {
        Field field = MainCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void levelListShowsTheUnlockedLevelAndItsFourStages() throws Exception {
        stageList();
        assertEquals(Arrays.asList(49, 49, 49, 49), Emulator.itemIds());
        assertTrue(MenuTest.shows("Training 1"));
        Emulator.press(BACK);
        MenuTest.screen(26);
        // The demo unlocks one level.
        assertEquals(Arrays.asList(27), Emulator.itemIds());
    }

    @Test
    public void aStageLoadsWithTheBarThenPlaysAndItsLabelSinks() throws Exception {
        Set<Integer> progress = play(2);
        assertEquals(2, AnimData.levelIndex);
        assertEquals(9, MainCanvas.paintMode);
        assertEquals(9, MainCanvas.rightLabelId);
        // The floor, the two blocks of stage 2; the arrows for the in-game menu stay loaded.
        assertEquals(4, field("loadTotal"));
        // Progress ends at 256, and the sampled set must include 0, so the bar was seen from its
        // start.
        assertEquals(256, MainCanvas.progress);
        assertTrue(progress.contains(0));
        for (int slot : new int[] { 8, 10, 22, 52 })
            assertEquals(3, ResourceLoader.flags[slot] & 3);
        assertNull(MainCanvas.spriteTable[1]);

        // The label must sit at screenHeight - 10 two seconds in, then later drop 20 pixels below
        // that.
        int restY = MainCanvas.screenHeight - 10;
        Emulator.sleep(2000);
        assertEquals(restY, Emulator.canvas().barY);
        Emulator.until(() -> Emulator.canvas().barY == restY + 20);
    }

    @Test
    public void framesStepWithTheStageClockAndStagesDiffer() throws Exception {
        play(1);
        Set<Integer> frames = new HashSet<>();
        long end = System.currentTimeMillis() + 1200;
        while (System.currentTimeMillis() < end)
            frames.add(AnimData.frame);
        assertEquals(4, frames.size());
        // In stage 1, slot 21 has bit 0 set and slot 22 does not, while stage 2 loaded slot 22.
        assertNotEquals(0, ResourceLoader.flags[21] & 1);
        assertEquals(0, ResourceLoader.flags[22] & 1);
    }

    @Test
    public void inGameMenuResumesRestartsAndQuits() throws Exception {
        play(0);
        Emulator.sleep(600);
        Emulator.press(BACK);
        Emulator.until(() -> MainCanvas.state == MainCanvas.STATE_GAME_MENU);
        assertEquals(1, MainCanvas.menu.screenId);
        assertEquals(10, MainCanvas.paintMode);
        // playTime is read when the menu opens; after a further second in the menu and a resume,
        // it must have grown by less than 400 ms.
        long played = AnimData.playTime;
        Emulator.sleep(1000);
        Emulator.press(FIRE);
        Emulator.until(() -> MainCanvas.state == MainCanvas.STATE_GAME);
        assertTrue(AnimData.playTime - played < 400);

        Emulator.sleep(1000);
        // The second row restarts: afterwards playTime is under 600 ms, though more than a second
        // was played before.
        Emulator.press(BACK, DOWN, FIRE);
        Emulator.until(() -> MainCanvas.state == MainCanvas.STATE_GAME);
        assertTrue(AnimData.playTime < 600);

        Emulator.press(BACK, DOWN, DOWN, FIRE);
        MenuTest.screen(4);
        Emulator.press(BACK);
        MenuTest.screen(1);
        // Each return restores the row that was chosen: Help, then Options, then Quit.
        Emulator.press(DOWN, FIRE);
        MenuTest.screen(3);
        Emulator.press(BACK);
        MenuTest.screen(1);
        Emulator.press(DOWN, FIRE);
        MenuTest.screen(19);
        Emulator.press(BACK);
        MenuTest.screen(1);
        // FIRE alone reopens screen 19, as the cursor stayed on that row; YES then leaves to
        // STATE_MENU on screen 0.
        Emulator.press(FIRE);
        MenuTest.screen(19);
        Emulator.press(YES);
        Emulator.until(() -> MainCanvas.state == MainCanvas.STATE_MENU && MainCanvas.menu.screenId == 0);
    }

    @Test
    public void hidingTheCanvasPausesUntilAKeyAndLeavesPausedTimeOut() throws Exception {
        play(0);
        Emulator.show(new Form("other"));
        Emulator.until(() -> MainCanvas.rightLabelId == -1);
        Emulator.sleep(1000);
        Emulator.show(Emulator.canvas());
        Emulator.sleep(300);
        // Back on screen, the game is still paused 300 ms later; only the DOWN key resumes it and
        // brings label 9 back.
        assertEquals(1, field("paused"));
        Emulator.press(DOWN);
        Emulator.until(() -> MainCanvas.rightLabelId == 9);
        assertEquals(0, field("paused"));
        assertTrue(System.currentTimeMillis() - MainCanvas.runningTime >= 1000);

        // Pausing through the MIDlet lifecycle, without hiding the canvas, sets paused as well.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, field("paused"));
    }
}
