/*
 * Drives the menus through Emulator key presses and checks the game's statics and record 0 after
 * each step. mainMenu empties record 0 so the next run starts from defaults, boots, answers the
 * sound question and waits for the five main menu entries. screen waits for a screen id, savedInt
 * reads the saved settings as big-endian ints, and shows checks that text appears on screen by
 * wrapping it exactly as the game does and looking for each line among the items.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The menus of the running MIDlet, driven by keys: sound question, main menu, options, help,
 * about, saved settings and music.
 */
public class MenuTest {
    static final int RIGHT = Emulator.RIGHT, LEFT = Emulator.LEFT, UP = Emulator.UP, DOWN = Emulator.DOWN,
            FIRE = Emulator.FIRE, YES = Emulator.SOFT_LEFT, BACK = Emulator.SOFT_RIGHT;

    static void mainMenu(boolean sound) throws Exception {
        // Before the first boot the emulator and its record store do not exist yet, so there is
        // nothing to empty.
        if (Emulator.common != null)
            GameBase.writeRecord(0, new byte[0]);
        Emulator.boot("BoxAL.jad");
        Emulator.press(sound ? YES : BACK);
        Emulator.until(() -> MainCanvas.menu.itemIds.size() == 5);
    }

    static void screen(int screenId) {
        Emulator.until(() -> MainCanvas.menu.screenId == screenId);
    }

    static int savedInt(int index) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameBase.readRecord(0)));
        // Each setting takes four bytes, so setting 2 (vibration) starts at byte 8.
        in.skipBytes(index * 4);
        return in.readInt();
    }

    /**
     * Whether the screen's items hold the text's lines as wrapText breaks them.
     */
    static boolean shows(String text) {
        java.util.Vector lines = new java.util.Vector();
        MenuScreen.wrapText(text, MainCanvas.menu.wrapWidth, lines, 0);
        for (Object line : lines)
            if (MainCanvas.menu.items.stream().noneMatch(item -> Arrays.equals((byte[]) line, (byte[]) item)))
                return false;
        // An empty text wraps to no lines and counts as not shown.
        return !lines.isEmpty();
    }

    @Test
    public void soundQuestionYesStartsTheThemeAndNoSilencesIt() throws Exception {
        mainMenu(true);
        // Yes stores 1 in settings[0] and the theme starts on player 0.
        assertEquals(1, MainCanvas.settings[0]);
        Emulator.until(() -> GameBase.players[0] != null && GameBase.players[0].getState() == Player.STARTED);

        mainMenu(false);
        assertEquals(0, MainCanvas.settings[0]);
        assertFalse(GameBase.soundOn);
        assertNull(GameBase.players[0]);
    }

    @Test
    public void mainMenuIsACarouselThatWrapsWithTheSwipe() throws Exception {
        mainMenu(false);
        // The key is held rather than pressed so the swipe direction can be read while the move is
        // under way.
        Emulator.display().keyPressed(RIGHT);
        Emulator.until(() -> MainCanvas.menu.selected == 1);
        assertEquals(1, MainCanvas.menu.swipeDir);
        Emulator.display().keyReleased(RIGHT);
        Emulator.press(LEFT, LEFT);
        // From entry 1, two lefts pass 0 and wrap to the last entry, 4; one right then wraps back
        // to 0.
        assertEquals(4, MainCanvas.menu.selected);
        assertEquals(-1, MainCanvas.menu.swipeDir);
        Emulator.press(RIGHT);
        assertEquals(0, MainCanvas.menu.selected);

        Emulator.press(BACK);
        screen(14);
    }

    @Test
    public void soundOptionShowsTheCurrentValueAndSavesTheChange() throws Exception {
        mainMenu(true);
        // Right then fire opens Options (screen 2); fire there opens the sound choice (screen 6).
        Emulator.press(RIGHT, FIRE);
        screen(2);
        Emulator.press(FIRE);
        screen(6);
        // Item 1 stands for on and item 0 for off, and the selection opens on the current value.
        assertEquals(1, MainCanvas.menu.selected);
        Emulator.press(UP, FIRE);
        screen(33);
        assertTrue(shows(GameBase.getText(32)));
        assertEquals(0, MainCanvas.settings[0]);
        // Choosing off saves 0 into the record at once and closes the theme player.
        assertEquals(0, savedInt(0));
        assertNull(GameBase.players[0]);
        Emulator.press(YES);
        screen(2);
    }

    @Test
    public void vibrationOptionVibratesWhenSwitchedOn() throws Exception {
        mainMenu(false);
        Emulator.press(RIGHT, FIRE, DOWN, FIRE);
        // Down from the sound entry and fire open the vibration choice (screen 7), which defaults
        // to on.
        screen(7);
        assertEquals(1, MainCanvas.menu.selected);
        Emulator.press(UP, FIRE);
        screen(35);
        // Choosing off saves 0 for setting 2 right away.
        assertEquals(0, savedInt(2));
        Emulator.vibrations.clear();
        Emulator.press(YES, FIRE);
        screen(7);
        assertEquals(0, MainCanvas.menu.selected);
        Emulator.press(DOWN, FIRE);
        screen(34);
        assertEquals(1, savedInt(2));
        // Switching vibration on vibrates the device once for 100 ms as proof.
        assertEquals(Arrays.asList(100), Emulator.vibrations);
    }

    @Test
    public void resetProgressAsksFirst() throws Exception {
        mainMenu(false);
        MainCanvas.levelFlags[0] = true;
        Emulator.press(RIGHT, FIRE, DOWN, DOWN, FIRE);
        screen(8);
        // Back on the confirmation leaves progress alone.
        Emulator.press(BACK);
        screen(2);
        assertTrue(MainCanvas.levelFlags[0]);
        Emulator.press(FIRE);
        screen(8);
        Emulator.press(YES);
        screen(36);
        assertFalse(MainCanvas.levelFlags[0]);
        assertTrue(shows(GameBase.getText(38)));
        // Yes clears the level flags in memory and the matching record byte 76.
        assertEquals(0, GameBase.readRecord(0)[76]);
    }

    @Test
    public void helpTopicsScrollWithKeyRepeatAndTopicElevenIsBuiltInCode() throws Exception {
        mainMenu(false);
        Emulator.press(RIGHT, RIGHT, FIRE);
        screen(4);
        // The full-version topic (13) shows in the demo.
        assertEquals(Arrays.asList(9, 10, 11, 12, 13), Emulator.itemIds());
        Emulator.press(FIRE);
        screen(9);
        // Topic 9 is long enough that scrolling more than three lines is possible.
        assertTrue(MainCanvas.menu.itemCount > MainCanvas.menu.visibleCount + 3);
        Emulator.press(DOWN);
        assertEquals(1, MainCanvas.menu.scrollOffset);
        Emulator.display().keyPressed(DOWN);
        // Holding down for 600 ms must scroll further than one press per tick of held key would
        // give in three ticks, which shows key repeat works.
        Emulator.sleep(600);
        Emulator.display().keyReleased(DOWN);
        assertTrue(MainCanvas.menu.scrollOffset > 3);
        Emulator.press(FIRE, BACK);
        screen(4);

        Emulator.press(DOWN, DOWN, FIRE);
        screen(11);
        // Topic 11 gets its title from text 53 and its body from texts 60 and 63.
        assertArrayEquals(MainCanvas.fonts[3].toBytes(GameBase.getText(53)), MainCanvas.menu.titleText);
        assertTrue(shows(GameBase.getText(60)));
        assertTrue(shows(GameBase.getText(63)));

        // Fire on a text screen selects nothing. With the loop stopped, the tick runs here.
        GameBase.canvas.running = false;
        Emulator.sleep(3 * GameBase.TICK_TIME);
        MainCanvas.keysPressed = 0x10;
        // handleInput is called on the test thread, so the tick loop must be stopped first or the
        // two would race.
        MainCanvas.menu.handleInput();
        assertEquals(11, MainCanvas.menu.screenId);
    }

    @Test
    public void aboutShowsTheMidletNameAndDemoVersion() throws Exception {
        mainMenu(false);
        Emulator.press(LEFT, LEFT, FIRE);
        screen(5);
        assertTrue(shows("BoxAL"));
        assertTrue(shows("Demo v1.0.0"));
        assertTrue(shows(GameBase.getText(45)));
        Emulator.press(BACK);
        Emulator.until(() -> MainCanvas.menu.screenId == 0);
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        mainMenu(false);
        Emulator.press(RIGHT, FIRE, DOWN, FIRE, UP, FIRE);
        screen(35);
        // These in-memory changes come after the save, so a restart must drop them.
        MainCanvas.settings[0] = 1;
        MainCanvas.settings[2] = 1;

        Emulator.boot("BoxAL.jad");
        // The new run reads record 0: sound off from the first answer and vibration off as chosen
        // on screen 35.
        assertEquals(0, MainCanvas.settings[0]);
        assertEquals(0, MainCanvas.settings[2]);
        Emulator.press(YES);
        Emulator.press(RIGHT, FIRE, DOWN, FIRE);
        screen(7);
        // The vibration choice opens on off, confirming the saved value.
        assertEquals(0, MainCanvas.menu.selected);
    }

    @Test
    public void aShortRecordKeepsTheDefaultsItDoesNotReach() throws Exception {
        Emulator.boot("BoxAL.jad");
        // Eight bytes reach only ints 0 and 1: sound 0 and a second int whose low byte, 7, becomes
        // storedOption.
        GameBase.writeRecord(0, new byte[] { 0, 0, 0, 0, 0, 0, 0, 7 });
        MainCanvas.levelFlags[1] = true;
        Emulator.boot("BoxAL.jad");
        assertEquals(0, MainCanvas.settings[0]);
        assertEquals(7, GameBase.storedOption);
        // The vibration setting, beyond the record's end, keeps its default of on.
        assertEquals(1, MainCanvas.settings[2]);
        // levelFlags set before the boot are reset by the new run and are not restored from a
        // record this short.
        assertFalse(MainCanvas.levelFlags[1]);
        assertFalse(GameBase.soundOn);
    }

    @Test
    public void themeRepeatsAfterItsLengthAndSelectPlaysEffectZero() throws Exception {
        mainMenu(true);
        // A musicStart of 1 makes the theme look long over; the game restarts it and moves
        // musicStart forward.
        MainCanvas.musicStart = 1L;
        Emulator.until(() -> MainCanvas.musicStart > 1L);
        Emulator.until(() -> GameBase.players[0] != null);
        // Effect 0 is a .wav that needs a sound device: a tune stands in for it.
        GameBase.soundFiles = GameBase.soundFiles.clone();
        // playSound adds the tune count to the effect index, so index 11 being effect 0 means
        // eleven .mid tunes lead the list.
        GameBase.soundFiles[11] = "select.mid";
        Emulator.press(FIRE);
        Emulator.until(() -> GameBase.players[1] != null);

        mainMenu(false);
        // With sound off, neither an overdue theme nor a fire press may open a player.
        MainCanvas.musicStart = 1L;
        Emulator.press(FIRE);
        Emulator.sleep(200);
        assertNull(GameBase.players[0]);
        assertNull(GameBase.players[1]);
    }
}
