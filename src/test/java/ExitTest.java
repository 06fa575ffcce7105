/*
 * Drives the exit, buy and install flows through Emulator under BoxAL.jad and three test JADs.
 * buyScreen boots a JAD, backs out of the sound question and the main menu to screen 14, confirms
 * with the left soft key and waits for the buy state, then clears the recorded links and ends so
 * each test counts only its own. ended waits for two things: the tick loop stopping and the
 * emulator no longer running BoxALMidlet, which shows the host took notifyDestroyed.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit, buy and install flows of the running MIDlet as the JAD and the demo flag set them up.
 */
public class ExitTest {
    /**
     * The link each confirmed buy or install is expected to hand to platformRequest, where
     * Emulator records it in urls.
     */
    static final String URL = "http://localhost/buy";
    /**
     * The soft keys are named by their roles on these screens: left confirms, right goes back.
     */
    static final int LEFT = Emulator.LEFT, FIRE = Emulator.FIRE, YES = Emulator.SOFT_LEFT, BACK = Emulator.SOFT_RIGHT;

    static void buyScreen(String jad) throws Exception {
        Emulator.boot(jad);
        Emulator.press(BACK, BACK);
        MenuTest.screen(14);
        Emulator.press(YES);
        Emulator.until(() -> MainCanvas.state == MainCanvas.STATE_BUY);
        assertEquals(11, MainCanvas.paintMode);
        Emulator.urls.clear();
        Emulator.ends.clear();
    }

    static void ended() {
        // running going false stops only the tick loop; the second wait shows the host also let
        // the MIDlet go.
        Emulator.until(() -> !Emulator.canvas().running);
        Emulator.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof BoxALMidlet));
    }

    @Test
    public void exitAsksThenBuyOpensTheLinkAndEnds() throws Exception {
        Emulator.boot("BoxAL.jad");
        Emulator.press(BACK, BACK);
        MenuTest.screen(14);
        // Back on the exit question returns to the main menu (screen 0) without ending anything.
        Emulator.press(BACK);
        MenuTest.screen(0);

        buyScreen("BoxAL.jad");
        // Under BoxAL.jad the buy screen offers both soft keys; confirming opens the link exactly
        // once.
        assertEquals(6, MainCanvas.leftLabelId);
        assertEquals(2, MainCanvas.rightLabelId);
        Emulator.press(YES);
        ended();
        assertEquals(Arrays.asList(URL), Emulator.urls);
    }

    @Test
    public void buyScreenEndsOnExitOrAfterFourSeconds() throws Exception {
        buyScreen("BoxAL.jad");
        Emulator.press(BACK);
        ended();
        // The skip key ends the game twice over; the host is told once, or its window stays put.
        Emulator.sleep(3 * GameBase.TICK_TIME);
        assertEquals(1, Emulator.ends.size());

        buyScreen("BoxAL.jad");
        // Without any key the buy screen ends by itself; 3500 ms leaves slack below the four
        // seconds, and no link is opened.
        long start = System.currentTimeMillis();
        ended();
        assertTrue(System.currentTimeMillis() - start > 3500);
        assertTrue(Emulator.urls.isEmpty());
    }

    @Test
    public void demoWithoutExitFlowSaysGoodbyeThenEndsAtEightSeconds() throws Exception {
        buyScreen("src/test/resources/menu.jad");
        // Label -1 means no left soft key, so the only ways out are back or the timer.
        assertEquals(-1, MainCanvas.leftLabelId);
        assertEquals(2, MainCanvas.rightLabelId);
        long start = System.currentTimeMillis();
        Emulator.sleep(5000);
        // Still running at five seconds shows this flow does not use the four second timer.
        assertTrue(Emulator.canvas().running);
        ended();
        assertTrue(System.currentTimeMillis() - start > 7500);
    }

    @Test
    public void installEntryOpensTheLinkAndEnds() throws Exception {
        Emulator.boot("BoxAL.jad");
        // Back answers no to the sound question, then left wraps the carousel from the first entry
        // to the last, the install entry.
        Emulator.press(BACK, LEFT);
        assertTrue(MenuTest.shows("Full game"));
        Emulator.press(FIRE);
        MenuTest.screen(16);
        // The confirm screen's title is the install label encoded in font 3.
        assertArrayEquals(MainCanvas.fonts[3].toBytes("Full game"), MainCanvas.menu.titleText);
        Emulator.urls.clear();
        Emulator.press(YES);
        ended();
        assertEquals(Arrays.asList(URL), Emulator.urls);
    }

    @Test
    public void buySetupAndLinkSetTheEntryAndTheExitFlow() throws Exception {
        Emulator.boot("src/test/resources/menu.jad");
        assertTrue(MainCanvas.installShown);
        assertFalse(MainCanvas.buyOnExit);
        // The label's escapes are expanded and it is cut to 16 characters.
        assertEquals("Full version wit", MainCanvas.installLabel);

        // Without C2M-BuySetup both flags stay as they were.
        MainCanvas.buyOnExit = true;
        Emulator.boot("src/test/resources/nosetup.jad");
        assertTrue(MainCanvas.installShown);
        assertTrue(MainCanvas.buyOnExit);

        // Without a link both are off, and the label falls back to the demo text.
        Emulator.boot("src/test/resources/nourl.jad");
        assertFalse(MainCanvas.installShown);
        assertFalse(MainCanvas.buyOnExit);
        // Text 27 is the fallback install label when the JAD gives no link.
        assertEquals(GameBase.getText(27), MainCanvas.installLabel);
        Emulator.press(BACK);
        // Only four main menu entries show because the install entry is gone.
        Emulator.until(() -> MainCanvas.menu.itemIds.size() == 4);
        assertTrue(MainCanvas.isDemo);
    }
}
