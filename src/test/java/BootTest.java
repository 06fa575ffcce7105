/*
 * Boots the MIDlet in MicroEmulator with BoxAL.jad and checks what the game holds when the sound
 * question shows: menu state, the first font, text 30 and every main menu sprite slot filled;
 * answering yes must then list the main menu's five entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootsThroughSplashAndLoadingToTheSoundQuestionThenTheMainMenu() throws Exception {
        Emulator.boot("BoxAL.jad");
        assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
        assertEquals(7, MainCanvas.paintMode);
        assertNotNull(MainCanvas.fonts[0]);
        assertEquals("Sound on?", GameBase.getText(30));
        for (int i = 0; i < MenuScreen.menuIds.length; i++)
            assertNotNull(MainCanvas.spriteTable[MenuScreen.menuIds[i]]);
        assertEquals(256, MainCanvas.progress);

        // The left soft key answers yes; the entries fill in only after the menu script runs,
        // hence the wait.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.until(() -> MainCanvas.menu.itemIds.size() > 0);
        // Play, Options, Help, About, then the install entry of the demo.
        assertEquals(java.util.Arrays.asList(31, 2, 4, 5, 16), Emulator.itemIds());
    }
}
