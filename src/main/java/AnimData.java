import javax.microedition.lcdui.Graphics;

/**
 * The stage world, read from tab.dat. sequences holds one row a stage, at levelIndex = level * 4 +
 * stage, listing its frames as rows of frameData; a frameData row holds three shorts a sprite:
 * slot, x and y. The frames step by MainCanvas.runningTime, so paused time is left out.
 */
public final class AnimData {
    static final int FRAME_TIME = 250;

    static MainCanvas game;
    static Graphics graphics;
    static short[][] sequences;
    static short[][] frameData;
    static int levelIndex;
    static int activePopup = -1;
    static int flags;
    static int phase;
    static int transition;
    static int frame;
    // Play time of the stage, and the runningTime it was last counted at (0 when not counting).
    static long playTime;
    private static long lastTime;

    AnimData(MainCanvas mainCanvas) {
        game = mainCanvas;
    }

    static void save() {
        MainCanvas.saveSettings();
    }

    static void resetWorld() {
        activePopup = -1;
        flags = 0;
        phase = 0;
        transition = 0;
        startWorld();
    }

    /**
     * Marks as wanted every slot that the stage's frames draw, with the slots linked to them.
     */
    static void initWorld() {
        short[] sequence = sequences[levelIndex];
        for (int i = 0; i < sequence.length; i++) {
            short[] sprites = frameData[sequence[i]];
            for (int j = 0; j < sprites.length; j += 3) {
                ResourceLoader.markDirty(sprites[j]);
                ResourceLoader.markLinked(sprites[j]);
            }
        }
    }

    static void startWorld() {
        frame = 0;
        playTime = 0L;
        lastTime = 0L;
    }

    /**
     * The right soft key opens the in-game menu. Time in the menu is not play time.
     */
    static void update() {
        long t = MainCanvas.runningTime;
        if (lastTime != 0L)
            playTime += t - lastTime;
        lastTime = t;
        frame = (int) (playTime / FRAME_TIME % sequences[levelIndex].length);
        if ((MainCanvas.keysPressed & 0x400) != 0) {
            lastTime = 0L;
            game.setState(MainCanvas.STATE_GAME_MENU);
        }
    }

    /**
     * Fills the screen in the level's theme colour and draws the current frame's sprites.
     */
    static void render() {
        MainCanvas.fillBackground(graphics, ResourceLoader.themeColors[levelIndex >> 2]);
        short[] sprites = frameData[sequences[levelIndex][frame]];
        for (int j = 0; j < sprites.length; j += 3) {
            MainSprite sprite = MainCanvas.spriteTable[sprites[j]];
            if (sprite != null)
                sprite.draw(graphics, sprites[j + 1], sprites[j + 2], Graphics.LEFT | Graphics.TOP);
        }
    }

    static void reset() {
        startWorld();
    }

    static void clear() {
        resetWorld();
    }
}
