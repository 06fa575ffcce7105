import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The host side of the game: the tick loop, key events, texts, resources, the record store,
 * sounds, vibration and the MIDlet's platform calls.
 */
public abstract class GameBase extends Canvas implements Runnable {
    static final int TICK_TIME = 50;

    static GameBase canvas;
    static int canvasWidth;
    static int canvasHeight;
    static boolean loading;
    static boolean batchLoading;
    static byte storedOption;
    static byte highlightedLanguage;
    static String[] languageCodes = new String[] { "EN" };
    static boolean[] languageFlags = new boolean[] { true };

    private static String[] texts;
    private static RecordStore recordStore;
    static String[] soundFiles;
    private static int tuneCount;
    static boolean soundOn;
    // Index 0 holds the playing tune, index 1 the last effect.
    static Player[] players = new Player[2];
    // Counts stopSound calls, so a sound asked for before a stop does not start after it.
    private static int soundRequest;

    boolean running = true;
    // Set once the MIDlet has been told to end: the host takes a second notice as a new end.
    private boolean ended;

    GameBase() {
        setFullScreenMode(true);
        canvas = this;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public abstract void update();

    abstract void draw(Graphics g);

    public abstract void keyPressed2(int keyCode);

    protected abstract void keyReleased2(int keyCode);

    abstract void queueKey(boolean skip);

    abstract void pauseGame();

    /**
     * One update and one paint per tick. A tick that throws ends only that tick.
     */
    public void run() {
        while (running) {
            long start = now();
            try {
                update();
            } catch (Throwable t) {
                // The next tick runs as usual.
            }
            repaint();
            serviceRepaints();
            long wait = TICK_TIME - (now() - start);
            try {
                Thread.sleep(wait < 1 ? 1 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // A batch load in the middle of a tick leaves the slots half filled, so nothing is drawn.
        if (!batchLoading)
            draw(g);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7)
            queueKey(keyCode == -7);
        else
            keyPressed2(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleased2(keyCode);
    }

    protected void hideNotify() {
        pauseGame();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static void collectGarbage() {
        System.gc();
    }

    static int gameActionOf(int keyCode) {
        return canvas.getGameAction(keyCode);
    }

    static String readAppProperty(String name) {
        return BoxALMidlet.instance.getAppProperty(name);
    }

    static InputStream openResource(String name) {
        return GameBase.class.getResourceAsStream(name);
    }

    /**
     * Keys pressed while a batch held the tick are dropped, so they do not act on the new screen.
     */
    static void finishLoading() {
        MainCanvas.clearKeys();
    }

    /**
     * The language file is UTF-8 with one text a line: line n holds text id n.
     */
    static void loadLanguage(String name, int langId) {
        try {
            InputStream in = openResource(name + langId);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1)
                lines.addElement(all.substring(start, end));
            lines.addElement(all.substring(start));
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
        }
    }

    static String getText(int id) {
        return texts[id];
    }

    /**
     * Opens the settings store and adds empty records until it holds count of them.
     */
    static void initRecordStore(int count) {
        try {
            recordStore = RecordStore.openRecordStore("settings", true);
            while (recordStore.getNumRecords() < count)
                recordStore.addRecord(null, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Record index 0 is record id 1. An empty or unreadable record gives null.
     */
    static byte[] readRecord(int index) {
        try {
            return recordStore.getRecord(index + 1);
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(int index, byte[] data) {
        try {
            recordStore.setRecord(index + 1, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * The .mid files lead the list and are the tunes; the .wav files after them are the effects.
     */
    static void loadSoundFiles(String[] files) {
        soundFiles = files;
        tuneCount = 0;
        while (files[tuneCount].endsWith(".mid"))
            tuneCount++;
    }

    static void enableSound(boolean on) {
        soundOn = on;
        if (!on)
            stopSound();
    }

    static void playTune(int index) {
        startSound(index, true);
    }

    static void playSound(int index) {
        startSound(tuneCount + index, false);
    }

    /**
     * Players can take a while to start, so each one starts on a thread of its own.
     */
    private static void startSound(int file, boolean tune) {
        if (!soundOn)
            return;
        CallbackTask task = new CallbackTask();
        task.first = file;
        task.second = soundRequest;
        task.flag = tune;
        new Thread(task).start();
    }

    static synchronized void stopSound() {
        soundRequest++;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null)
                players[i].close();
            players[i] = null;
        }
    }

    /**
     * Plays sound file number file, unless sound went off or stopSound ran since request.
     */
    static synchronized void runTask(int file, int request, boolean tune) {
        if (!soundOn || request != soundRequest)
            return;
        int slot = tune ? 0 : 1;
        try {
            if (players[slot] != null)
                players[slot].close();
            players[slot] = null;
            String name = soundFiles[file];
            players[slot] = Manager.createPlayer(openResource("/" + name), name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            players[slot].start();
        } catch (Throwable t) {
            // Without a sound device the host's player fails; the game goes on silent.
        }
    }

    static void vibrateDevice(int duration) {
        Display.getDisplay(BoxALMidlet.instance).vibrate(duration);
    }

    static void openUrl(String url) {
        try {
            BoxALMidlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    static void quit() {
        canvas.running = false;
        if (canvas.ended)
            return;
        canvas.ended = true;
        BoxALMidlet.instance.notifyDestroyed();
    }
}
