/*
 * Runs a mobile game as a per-tick state machine. Each call to update() reads the key mask,
 * handles pause, keeps repeating music going, then advances the current state. Each call to draw()
 * paints whatever paintMode selects and then overlays the soft-key labels. Boot runs one step per
 * tick: archive and splash, properties and saved settings, common resources, then the queued menu
 * resources while a progress fraction is kept. Game loading works the same way but loads in
 * batches of up to about 100 ms per tick. Every state change goes through setState(), whose leave
 * and enter hooks set paintMode and the soft keys. Settings and 24 level flags are stored as
 * record 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GameBase {
    // Game states
    static final int STATE_BOOT         = 0;
    static final int STATE_BUY          = 1;
    static final int STATE_MENU         = 2;
    static final int STATE_START_MENU   = 3;
    static final int STATE_GAME_LOADING = 4;
    static final int STATE_GAME         = 5;
    static final int STATE_GAME_MENU    = 6;
    static final int STATE_BUY_EXIT     = 7;

    /**
     * Current STATE_ constant; step counts sub-steps inside multi-tick states and is reset to 0 by
     * enterState().
     */
    static int state;
    static int step;
    /**
     * Selects what draw() paints: 1 loading overlay, 2 splash, 6 progress bar, 7 menu, 9 world, 10
     * world plus menu, 11 buy screen; 0 paints nothing.
     */
    static int paintMode;
    static MenuScreen menu;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;
    MainSprite sprite;
    static long stateStartTime;
    /**
     * keysHeld mirrors keyMask for this tick, keysPressed holds only bits newly set since
     * keysLast, and both may carry the repeat bit 0x1000000.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysLast;
    /**
     * Bit layout written by the key handlers: 1 left, 2 right, 4 up, 8 down, 0x10 fire, bits 12 to
     * 21 number keys 0 to 9, 22 GAME_D, 23 GAME_C.
     */
    static int keyMask = 0;
    /**
     * One-shot soft-key events set by queueKey() and turned into keysPressed bits 0x200 and 0x400
     * by the next readKeys().
     */
    static boolean buyQueued;
    static boolean skipQueued;
    static boolean sliding = false;
    /**
     * Time and key set of the last new press; a matching press within 400 ms counts as a repeat.
     */
    static long lastKeyTime;
    static int newKey;
    static boolean keyRepeated = false;

    /**
     * Label texts already converted to font bytes; an id of -1 means no label on that side.
     */
    byte[] leftLabel = null;
    byte[] rightLabel = null;
    static int leftLabelId = -1;
    static int rightLabelId = -1;
    /**
     * -1 (set by setSoftKeys) keeps the bar at its resting height; 1 to 3 move it lower and 0
     * hides the labels.
     */
    static int slideTimer = 0;
    static int targetY = 0;
    /**
     * Pixel width of the right label, used to right-align it.
     */
    static int rightWidth;

    static String appName;
    static String appVersion;
    static String demoProperty;
    /**
     * Stays true unless loadAppProperties() finds the matching demo property value.
     */
    static boolean isDemo = true;
    static String installLabel;
    static boolean installShown = false;
    static boolean buyOnExit = false;
    static String buyAction;

    static int counter = 0;
    /**
     * Clock with paused time removed, so time spent paused does not count.
     */
    static long runningTime = 1L;
    static int languageId;
    private static long pauseStart;
    private static long pausedTotal;
    /**
     * 0 while running; pauseGame() sets 1, and draw() paints the pause screen only at exactly 1.
     */
    private static int paused = 0;
    /**
     * Persisted as 19 ints; index 0 is sound on, 1 the stored option, 2 vibration on.
     */
    static int[] settings = new int[19];

    /**
     * Fixed-point load fraction on a 0 to 256 scale, drawn in paintMode 6.
     */
    static int progress = 0;
    static int loadStep;
    private static int loadTotal;
    /**
     * Soft-key ids saved by pauseGame() and restored when a key ends the pause.
     */
    private static int savedLeftId;
    private static int savedRightId;
    private static int savedSlide;

    /**
     * Slot 1 receives the splash sprite during boot step 1.
     */
    static MainSprite[] spriteTable = new MainSprite[131];
    static BitmapFont[] fonts = new BitmapFont[4];

    /**
     * barY is the current label row; prevLeftId and prevRightId detect a label change between
     * frames, which restarts slideStart.
     */
    int barY;
    int prevLeftId;
    int prevRightId;
    long slideStart;
    MainSprite overlay;

    /**
     * Groups of four flags per level, of which countUnlockedLevels() reads the first three as
     * stars; stored packed eight per byte.
     */
    static boolean[] levelFlags;

    private static int musicIndex;
    private static int musicLength;
    private static boolean musicRepeat;
    static long musicStart;

    static {
        levelFlags = new boolean[] {
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false,
        };
        // -1 means no tune, which keeps restartTuneIfElapsed() idle.
        musicIndex = -1;
    }

    /**
     * Caches canvas size and centre, sets up MainSprite, and starts at boot step 0 with nothing
     * painted.
     */
    public MainCanvas() {
        screenWidth  = GameBase.canvasWidth;
        screenHeight = GameBase.canvasHeight;
        centerX = GameBase.canvasWidth / 2;
        centerY = GameBase.canvasHeight / 2;
        MainSprite.setScreenSize(screenWidth, screenHeight);
        MainSprite.init();

        state = STATE_BOOT;
        step = 0;
        paintMode = 0;
        pausedTotal = 0L;
    }

    // called every game tick
    public final void update() {

        // Runs even while paused, because a newly pressed key is what ends the pause.
        readKeys();

        // While paused nothing else advances. The first new key press adds the paused span to
        // pausedTotal and restores the soft keys that pauseGame() saved.
        if (paused > 0) {
            if (keysPressed != 0) {
                pausedTotal += GameBase.now() - pauseStart;
                paused = 0;

                setSoftKeys(savedLeftId, savedRightId);
            }
            return;
        }

        runningTime = GameBase.now() - pausedTotal;

        // Needs the runningTime update above it in the same tick to have already happened.
        restartTuneIfElapsed();

        switch (state) {
            // Boot runs one case per tick and the step++ below advances it; step 2 undoes that
            // increment to repeat itself.
            case STATE_BOOT:    switch (step) {
                                    case 0:
                                        MainSprite.openArchive("/res.dat");
                                        showLoadingOverlay();
                                        paintMode = 1;
                                        stateStartTime = GameBase.now();
                                        GameBase.loading = true;
                                        break;
                                    case 1:
                                        menu = new MenuScreen(this);
                                        new ResourceLoader(this);
                                        new AnimData(this);
                                        new Hud(this);
                                        sprite = MainSprite.load(7);
                                        sprite.prepare();
                                        spriteTable[1] = sprite;
                                        break;
                                    case 2: {
                                        long ticks;
                                        // Mask 0x20210 is fire (0x10), the queued buy event
                                        // (0x200) and key 5 (bit 17 = 12 + 5); any of them ends
                                        // the 4-second splash early.
                                        if ((ticks = GameBase.now()) - stateStartTime < 4000L && (keysPressed & 0x20210) == 0) {
                                            step--;
                                            break;
                                        }
                                        clearOverlay();
                                        paintMode = 2;
                                        stateStartTime = ticks;
                                        break;
                                    }
                                    case 3:
                                        sprite = null;
                                        ResourceLoader.releaseIntro();
                                        loadAppProperties();
                                        initSettings();
                                        loadSettings();
                                        break;
                                    case 4: ResourceLoader.loadCommon(); break;
                                    // loadAppProperties() in step 3 must come before
                                    // setLanguage(0), which can clear installShown and buyOnExit,
                                    // and queueMenuSlots() sets the loadTotal that the default
                                    // branch divides by.
                                    case 5: loadSounds();
                                            paused = 0;
                                            setLanguage(0);
                                            queueMenuSlots();
                                            break;
                                    // From step 6 on, one pending resource loads per tick until
                                    // loadStep reaches loadTotal.
                                    default:
                                        ResourceLoader.loadNextPending();
                                        loadStep++;
                                        // Progress is fixed point on a 0..256 scale: loadStep 3 of
                                        // loadTotal 12 gives (3 << 8) / 12 = 64, a quarter.
                                        // loadTotal comes from queueMenuSlots() in boot step 5,
                                        // which must run before this branch.
                                        progress = (loadStep << 8) / loadTotal;
                                        if (loadStep >= loadTotal) {
                                            GameBase.collectGarbage();
                                            setState(STATE_MENU);
                                            GameBase.loading = false;
                                            GameBase.collectGarbage();
                                        }
                                        break;
                                }
                                step++;
                                return;

            // Demo mode without buy-on-exit exits after 8 seconds; any other mode exits after 4.
            case STATE_BUY:
                                    if (GameBase.now() - stateStartTime >= 4000L) {
                                        if (isDemo && !buyOnExit) {
                                            if (GameBase.now() - stateStartTime >= 8000L) {
                                                exitApp();
                                            }
                                        } else {
                                            exitApp();
                                        }
                                    }
                                    // Keys are only read in demo mode or when buy-on-exit is set.
                                    if (!isDemo && !buyOnExit) {
                                        break;
                                    }
                                    // Buy opens the language's buy URL, then exits.
                                    if ((keysPressed & 0x200) != 0) { // buy
                                        GameBase.openUrl(buyAction);
                                        exitApp();
                                    }
                                    if ((keysPressed & 0x400) != 0) { // skip
                                        if (isDemo && !buyOnExit) {
                                            if (GameBase.now() - stateStartTime < 4000L) {
                                                // Backdating the start by 4000 ms makes the elapsed
                                                // time reach the 4-second mark that draw() uses to
                                                // leave the text page.
                                                stateStartTime = GameBase.now() - 4000L;
                                            } else {
                                                exitApp();
                                            }
                                        } else {
                                            exitApp();
                                        }
                                        exitApp();
                                        return;
                                    }
                                    break;

            // Both menu states hand input to the shared MenuScreen.
            case STATE_MENU :
            case STATE_GAME_MENU : menu.handleInput(); return;

            // Step 0 resets the world and step 1 queues its resources, so loading starts on the
            // third tick.
            case STATE_GAME_LOADING: switch (step) {
                                    case 0: GameBase.loading = true;
                                            ResourceLoader.prepareGame();
                                            AnimData.resetWorld();
                                            step++;
                                            return;

                                    case 1: AnimData.initWorld();
                                            ResourceLoader.markFlags(ResourceLoader.extraData, 0);
                                            ResourceLoader.startLoading();
                                            // Steps 0 and 1 are already used, so the total is
                                            // offset by the current step. With 10 pending items,
                                            // loadTotal is 11 and loadNextPending() runs at
                                            // steps 2 to 11, ten calls.
                                            loadTotal = step + ResourceLoader.countPending();
                                            step++;
                                            return;

                                    // Loads items until all are done or more than 100 ms have
                                    // passed this tick, so progress still repaints between batches
                                    // on slow devices.
                                    default: {
                                        long t = GameBase.now();
                                        boolean moreWork = true;
                                        while (moreWork) {
                                            ResourceLoader.loadNextPending();

                                            // With loadTotal 11 at step 6, progress is (6 << 8) /
                                            // 11 = 139, just over half.
                                            progress = (step << 8) / loadTotal;
                                            if (step >= loadTotal) {
                                                GameBase.collectGarbage();
                                                AnimData.startWorld();
                                                setState(STATE_GAME);
                                                GameBase.loading = false;
                                                GameBase.collectGarbage();
                                                ResourceLoader.finishLoading();
                                                moreWork = false;
                                            }

                                            step++;

                                            long t2 = GameBase.now();
                                            if ((t2 - t) > 100L) {
                                                moreWork = false;
                                            }
                                        }
                                        return;
                                    }
                                  }

            // Each tick hands control to the world update.
            case STATE_GAME: AnimData.update(); break;

            // Opens the buy URL and quits in the same tick.
            case STATE_BUY_EXIT: GameBase.openUrl(buyAction);
                    exitApp();
                    return;
        }
    }

    /**
     * After boot, each frame's Graphics is stored in the helper classes so their static drawing
     * code targets it.
     */
    final void draw(Graphics g) {
        if (state > STATE_BOOT) {
            ResourceLoader.graphics = g;
            AnimData.graphics = g;
            MenuScreen.screenGraphics  = g;
        }

        // if paused, stop drawing
        if (paused > 0) {
            if (paused == 1) ResourceLoader.drawPaused();
            return;
        }

        switch (paintMode) {
            case 1: paintOverlay(g, false); break;
            case 2: paintSplash(g); break;

            case 6: ResourceLoader.drawProgress(progress); break;

            case 7: menu.render(g); break;
            case 9: AnimData.render(); break;
            case 10: AnimData.render(); menu.render(g); break;

            case 11: {
                // Demo mode without buy-on-exit shows wrapped text 42 on white for the first 4
                // seconds, then the overlay; other modes show the overlay at once.
                if (isDemo && !buyOnExit) {
                    if (GameBase.now() - stateStartTime < 4000L) {
                        fillBackground(g, 0xFFFFFF);
                        fonts[fontIndex()].drawWrapped(g, GameBase.getText(42), centerX, centerX, screenWidth - 10, 3);
                        break;
                    }
                    paintOverlay(g, true);
                    break;
                }
                paintOverlay(g, true);
                break;
            }
        }

        // nothing more to draw while booting
        if (state == STATE_BOOT) return;

        int currentFont = fontIndex();

        // The shift binds after the subtraction, so slideTimer 3 gives screenHeight - 6, 2 gives
        // -2, 1 gives +2, and 0 gives screenHeight; -1 or values above 3 give screenHeight - 10.
        if (slideTimer != -1 && slideTimer <= 3) {
            if (slideTimer != 0) {
                targetY = screenHeight - 10 + (4 - slideTimer << 2);
            } else {
                targetY = screenHeight;
            }
        } else {
            targetY = screenHeight - 10;
        }

        // Counts down one per frame and stops at 0, which hides the labels below.
        if (slideTimer > 0) slideTimer--;

        // during play the labels slide off screen after a while
        sliding = state == STATE_GAME;
        if (sliding) {
            if (AnimData.activePopup != -1) sliding = false;
            if ((AnimData.flags & 1) != 0) sliding = false;
            if (AnimData.phase == 2) sliding = false;
            if (AnimData.transition != 0) sliding = false;
        }
        // A label change snaps the bar back and restarts the timer. After 3 s it drops one pixel
        // per frame until it is 20 px below targetY, which is 10 px below the screen edge at rest.
        if (sliding) {
            if (prevLeftId != leftLabelId || prevRightId != rightLabelId) {
                slideStart = System.currentTimeMillis();
                barY = targetY;
            }
            if (System.currentTimeMillis() - slideStart > 3000L && barY < targetY + 20) {
                barY++;
            }
        } else {
            barY = targetY;
        }

        prevLeftId = leftLabelId; prevRightId = rightLabelId;

        // draw soft key labels
        if (slideTimer != 0 && targetY <= screenHeight) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (leftLabelId != -1)
                drawLabel(g, leftLabel,  2, barY, currentFont, Graphics.LEFT|Graphics.TOP);
            if (rightLabelId != -1)
                drawLabel(g, rightLabel, screenWidth - 2 - rightWidth, barY, currentFont, Graphics.LEFT|Graphics.TOP);
        }

        // Reset at the end of every frame; the next draw() computes it again.
        sliding = false;
    }

    /**
     * Font 0 serves the game, the in-game menu and the buy screen. Every other state uses 3.
     */
    private static int fontIndex() {
        int font = 3;
        if (state == STATE_GAME || state == STATE_GAME_MENU || state == STATE_BUY)
            font = 0;
        return font;
    }

    /**
     * fetch application stuff
     */
    private static void loadAppProperties() {
        // The version string gets a "v" prefix, for example "v" plus "1.0" gives "v1.0".
        appName = GameBase.readAppProperty("MIDlet-Name");
        appVersion = "v" + GameBase.readAppProperty("MIDlet-Version");

        // If the property is missing, toLowerCase() throws and the catch leaves both flags as they
        // were.
        try {
            String str = GameBase.readAppProperty("C2M-BuySetup").toLowerCase();

            // Substring tests, so a value naming both menu and exit turns on both.
            if (str.indexOf("menu") != -1) {
                installShown = true;
            } else {
                installShown = false;
            }

            if (str.indexOf("exit") != -1) {
                buyOnExit = true;
            } else {
                buyOnExit = false;
            }
        } catch (Exception ex) {
        }

        try {
            demoProperty = GameBase.readAppProperty("C2M-Demo");
            // A missing property throws before the comparison, which leaves isDemo true.
            if (demoProperty.trim().hashCode() == -617740400) isDemo = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Frame 0 of sprite 6 serves as both the loading screen and the buy screen background.
     */
    private void showLoadingOverlay() {
        overlay = MainSprite.loadFrame(6, 0);
        overlay.prepare();
    }

    private void clearOverlay() {
        overlay = null;
    }

    /**
     * Clears the whole screen, then draws the overlay centred with anchor 3, HCENTER | VCENTER.
     */
    private void paintOverlay(Graphics g, boolean animate) {
        fillBackground(g, 0xF8F8F8);
        if (overlay != null) {
            overlay.draw(g, screenWidth >> 1, screenHeight >> 1, 3);
        }
    }

    /**
     * Draws nothing, not even the background, once the splash sprite is released.
     */
    private void paintSplash(Graphics g) {
        if (sprite != null) {
            fillBackground(g, 0x20D0E0);
            sprite.draw(g, centerX, centerY, 3);
        }
    }

    /**
     * The leave hook sees the old state before enterState() overwrites it, and the old state is
     * passed on so entering can depend on where it came from.
     */
    final void setState(int newState) {
        leaveState(state);
        enterState(newState, state);
    }

    /**
     * Leaving boot drops the overlay and splash sprite and leaving the menu closes its screen;
     * other states need no cleanup.
     */
    private void leaveState(int state) {
        switch (state) {
            case STATE_BOOT: clearOverlay();
                             sprite = null;
                             return;

            case STATE_MENU: menu.close();
                             break;
        }
    }

    /**
     * state and step are set before the switch, so the hooks and the recursive call for
     * STATE_START_MENU see the new state.
     */
    private void enterState(int newState, int oldState) {
        state = newState;
        step = 0;

        switch (newState) {
            // Soft keys follow the buy mode: buy-on-exit shows text 6 (demo) or 26 on the left
            // with 2 on the right; demo alone shows only 2; full version shows none.
            case STATE_BUY:
                    showLoadingOverlay();
                    if (buyOnExit) {
                        if (isDemo) {
                            setSoftKeys(6, 2);
                        } else {
                            setSoftKeys(26, 2);
                        }
                    } else if (isDemo) {
                        setSoftKeys(-1, 2);
                    } else {
                        setSoftKeys(-1, -1);
                    }
                    stateStartTime = GameBase.now();
                    paintMode = 11;
                    break;

            case STATE_MENU: {
                    // Menu screen 1 opens after boot, 3 after the start menu, 0 otherwise.
                    int t = 0;
                    if (oldState == STATE_BOOT) t = 1;
                    if (oldState == STATE_START_MENU) t = 3;
                    menu.openScreen(t);
                    paintMode = 7;
                    return;
            }

            case STATE_START_MENU:
                    // Re-enters as STATE_MENU coming from STATE_MENU, so screen 0 opens and state
                    // ends as STATE_MENU rather than STATE_START_MENU.
                    enterState(STATE_MENU, STATE_MENU);
                    menu.showStartScreen();
                    return;

            case STATE_GAME_LOADING:
                    setSoftKeys(-1, -1);
                    progress = 0;
                    paintMode = 6;
                    return;

            case STATE_GAME:
                    // Clears the menu's saved selection 1 when play begins and shows only right
                    // label 9.
                    menu.savedSelections[1] = 0;
                    setSoftKeys(-1, 9);
                    paintMode = 9;
                    return;

            case STATE_GAME_MENU: menu.openScreen(2); paintMode = 10; return;
        }
    }

    private static void exitApp() {
        state = STATE_BUY;
        BoxALMidlet.instance.destroyApp(false);
        GameBase.quit();
    }

    /**
     * Newly pressed bits are those in keyMask but not in keysLast. Tapping fire twice within 400
     * ms makes the second delta 0x10 equal newKey, so keysPressed becomes 0x1000010.
     */
    private static void readKeys() {
        keysHeld = keyMask;
        int delta;
        keysPressed = delta = (keyMask & (~keysLast));

        keysLast = keyMask;
        // queued soft key events
        if (buyQueued) keysPressed |= 0x200;
        if (skipQueued) keysPressed |= 0x400;
        buyQueued = false;
        skipQueued = false;

        // new keypress
        if (delta != 0) {
            // key repeat
            if ((delta == newKey) && (GameBase.now() - lastKeyTime) < 400L) {
                keysPressed |= 0x1000000;
                keyRepeated = true;
            } else {
                newKey = delta;
            }
            lastKeyTime = GameBase.now();
        }

        // if same key held
        if (keyRepeated && (keysHeld == newKey)) {
            keysHeld |= 0x1000000;
            return;
        }

        keyRepeated = false;
    }

    static void clearKeys() {
        keyMask = 0;
    }

    public final void keyPressed2(int keyCode) {
        // Number keys map to bits 12 to 21; for example KEY_NUM5 sets 1 << 17.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keyMask |= 1 << (12 + (keyCode - Canvas.KEY_NUM0));
            return;
        }

        switch (GameBase.gameActionOf(keyCode)) {
            // Each direction clears its opposite first, so up and down, or left and right, are
            // never both set.
            case Canvas.UP   : keyMask &= ~8;
                               keyMask |= 4;  return;

            case Canvas.LEFT : keyMask &= ~2;
                               keyMask |= 1;  return;

            case Canvas.RIGHT: keyMask &= ~1;
                               keyMask |= 2;  return;

            case Canvas.DOWN : keyMask &= ~4;
                               keyMask |= 8;  return;

            case Canvas.FIRE : keyMask |= 0x10; return;

            // Game actions C and D use bits 23 and 22.
            case Canvas.GAME_C: keyMask |= (1 << 23); return;
            case Canvas.GAME_D: keyMask |= (1 << 22); break;
        }
    }

    /**
     * Clears the same bits keyPressed2() sets; releasing a key whose opposite was pressed later
     * changes nothing.
     */
    protected final void keyReleased2(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keyMask &= ~(1 << (12 + (keyCode - Canvas.KEY_NUM0)));
            return;
        }

        switch (GameBase.gameActionOf(keyCode)) {
            case Canvas.UP   : keyMask &= ~4; return;
            case Canvas.LEFT : keyMask &= ~1; return;
            case Canvas.RIGHT: keyMask &= ~2; return;
            case Canvas.DOWN : keyMask &= ~8; return;
            case Canvas.FIRE : keyMask &= ~0x10; return;
            case Canvas.GAME_C: keyMask &= ~(1 << 23); return;
            case Canvas.GAME_D: keyMask &= ~(1 << 22); break;
        }
    }

    /**
     * The event is consumed by the next readKeys(), so two calls before a tick count once.
     */
    final void queueKey(boolean skip) {
        if (skip) {
            skipQueued = true;
            return;
        }
        buyQueued = true;
    }

    /**
     * The font is chosen from the current state, so this must run after state is set. slideTimer
     * -1 puts the bar back at its resting height.
     */
    final void setSoftKeys(int left, int right) {
        leftLabelId = left; rightLabelId = right;
        slideTimer = -1;
        leftLabel = null; rightLabel = null;
        rightWidth = 0;
        BitmapFont font = fonts[fontIndex()];
        if (left != -1) {
            leftLabel = font.toBytes(GameBase.getText(left));
        }
        if (right != -1) {
            rightLabel = font.toBytes(GameBase.getText(right));
            rightWidth = font.measure(rightLabel);
        }
    }

    final void pauseGame() {
        // Acts only once per pause and only from the menu states onward, not during boot or the
        // buy screen.
        if (paused == 0 && state >= STATE_MENU) {
            GameBase.collectGarbage();
            // musicStart becomes 0 while musicIndex and musicRepeat stay, so after resume
            // restartTuneIfElapsed() sees the length as passed and replays a repeating tune on the
            // first tick.
            stopMusicAndReset();
            paused = 1;
            pauseStart = GameBase.now();

            savedLeftId = leftLabelId;
            savedRightId = rightLabelId;
            savedSlide = slideTimer;
            setSoftKeys(-1, -1);

            // force button clear
            keyMask = 0;
            keysPressed = 0;
            keysHeld = 0;
        }
    }

    /**
     * Resets the clip to the full screen before filling.
     */
    static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Marks the menu resources as pending and counts them for boot's default branch, which must
     * run after this.
     */
    private static void queueMenuSlots() {
        ResourceLoader.markFlags(MenuScreen.menuIds, 0);
        progress = 0;
        loadStep = 0;
        loadTotal = ResourceLoader.countPending();
    }

    private static void drawLabel(Graphics g, byte[] text, int x, int y, int font, int anchor) {
        fonts[font].draw(g, text, x, y, anchor, null, 0, 0);
    }

    /**
     * Level 1 is always open. In the full version each further level opens when the previous one
     * has all three star flags. The loop checks (24 >> 2) - 1 = 5 levels, so at most 6 open;
     * levels 0 and 1 full and level 2 with two stars gives 3.
     */
    static int countUnlockedLevels() {
        int unlockedLevelsCount = 1;
        if (!isDemo) {
            for (int levelId = 0; levelId < (levelFlags.length >> 2) - 1; levelId++) {
                int countOfStarInThisLevel = 0;
                for (int starId = 0; starId < 3; starId++) {
                    if (levelFlags[(levelId << 2) + starId]) {
                        countOfStarInThisLevel++;
                    }
                }
                if (countOfStarInThisLevel < 3) {
                    return unlockedLevelsCount;
                }
                unlockedLevelsCount++;
            }
        }
        return unlockedLevelsCount;
    }

    /**
     * Defaults for a first run, which loadSettings() then overwrites from storage: sound on,
     * option 0, vibration on.
     */
    private static void initSettings() {
        GameBase.initRecordStore(1);

        settings[0] = 1;
        setSoundEnabled(true);
        settings[1] = 0;
        settings[2] = 1;
        clearFlags();
    }

    static void clearFlags() {
        for (int levelId = 0; levelId < levelFlags.length; levelId++) {
            levelFlags[levelId] = false;
        }
    }

    /**
     * Record layout is 19 big-endian ints, then 3 flag bytes where bit i of byte j is flag 8j + i.
     * With no record, defaults stay; a short record keeps the values read before the failure.
     */
    private static void loadSettings() {
        DataInputStream ds = null;
        try {
            byte data[] = GameBase.readRecord(0);

            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ds = new DataInputStream(bais);

                for (int i = 0; i < settings.length; i++) {
                    settings[i] = ds.readInt();
                }

                for (int i = 0; i < levelFlags.length >> 3; i++) {
                    int enabledLevels = ds.read();
                    for (int enabledLevelId = 0; enabledLevelId < 8; enabledLevelId++) {
                        // For example byte 0x05 sets flags 0 and 2 of its group of eight.
                        levelFlags[enabledLevelId + (i << 3)] = ((enabledLevels & 0x00000001) == 1);
                        enabledLevels = enabledLevels >> 1;
                    }
                }
                try {
                    ds.close();
                } catch (Exception ignored) { }
            }
        } catch (Exception e) {
            // ignore
        }

        // Applied whether or not a record was read, so the defaults take effect on a first run.
        GameBase.storedOption = (byte) settings[1];
        setSoundEnabled(settings[0] > 0);
    }

    /**
     * Writes the same layout loadSettings() reads; any change to one must match the other.
     */
    static void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(baos);
        try {
            for (int i = 0; i < settings.length; i++) {
                ds.writeInt(settings[i]);
            }

            for (int i = 0; i < levelFlags.length >> 3; i++) {
                int enabledLevels = 0;
                for (int enabledLevelId = 0; enabledLevelId < 8; enabledLevelId++) {
                    if (levelFlags[enabledLevelId + (i << 3)])
                        enabledLevels |= 1 << enabledLevelId;
                }
                ds.writeByte(enabledLevels);
            }

        } catch (Throwable e) {
            // If serialising fails, nothing is written, so the previous record stays.
            return;
        }

        try {
            ds.close();
        } catch (Exception e) { }

        GameBase.writeRecord(0, baos.toByteArray());
    }

    private static void loadSounds() {
        GameBase.loadSoundFiles(ResourceLoader.soundFiles);
    }

    static void playSfx(int soundId) {
        GameBase.playSound(soundId);
    }

    /**
     * Replaces any sound that is playing, and with repeat set the tune is restarted from update()
     * once it ends.
     */
    static void playMusic(int index, boolean repeat) {
        musicIndex = index;
        musicRepeat = repeat;
        // tuneLengths are in seconds. For example, 30 gives 30000 ms before a repeat.
        musicLength = ResourceLoader.tuneLengths[index] * 1000;
        musicStart = GameBase.now();

        GameBase.stopSound();
        GameBase.playTune(index);
    }

    private static void stopMusicAndReset() {
        GameBase.stopSound();
        musicStart = 0L;
    }

    /**
     * Checked once per tick, so a repeat can start up to one tick after the tune's length.
     */
    private static void restartTuneIfElapsed() {
        long t;
        if (musicRepeat && musicIndex >= 0 && (t = GameBase.now()) - musicStart > musicLength) {
            GameBase.stopSound();
            GameBase.playTune(musicIndex);
            musicStart = t;
        }
    }

    /**
     * Clearing both fields stops restartTuneIfElapsed() from starting the tune again.
     */
    static void stopMusic() {
        GameBase.stopSound();
        musicRepeat = false;
        musicIndex = -1;
    }

    static void setSoundEnabled(boolean soundOn) {
        GameBase.enableSound(soundOn);
    }

    static void stopAllMusic() {
        stopMusic();
    }

    /**
     * Vibrates only when setting 2 is exactly 1.
     */
    static void vibrate(int duration) {
        if (settings[2] == 1) {
            GameBase.vibrateDevice(duration);
        }
    }

    /**
     * The buy URL is looked up per language code; with none, both buy placements are turned off.
     * The label falls back to text 27 in demo mode or 26 otherwise.
     */
    final void setLanguage(int langId) {
        GameBase.loadLanguage("/language", langId);
        buyAction = GameBase.readAppProperty("C2M-URL-" + GameBase.languageCodes[langId]);
        if (buyAction == null) {
            installShown = false;
            buyOnExit = false;
        }
        installLabel = readLocalizedText("C2M-Label-" + GameBase.languageCodes[langId]);
        if (installLabel == null) {
            installLabel = GameBase.getText(isDemo ? 27 : 26);
        }
    }

    // reads a property, expanding \\uXXXX escapes, at most 16 characters
    private static String readLocalizedText(String url) {
        String text = GameBase.readAppProperty(url);
        if (text == null || text.length() <= 0) {
            return null;
        }
        // Each backslash followed by u and four hex digits is collapsed into one character: the
        // char replaces the backslash and the next five characters are deleted, so i already
        // points past it.
        if (text.indexOf("\\u") >= 0) {
            StringBuffer sb = new StringBuffer(text);
            int i = 0;
            char code[] = new char[4];
            do {
                if (sb.charAt(i++) == '\\' && sb.charAt(i) == 'u') {
                    sb.getChars(i + 1, i + 5, code, 0);
                    sb.setCharAt(i - 1, (char) Integer.parseInt(new String(code), 16));
                    sb.delete(i, i + 5);
                }
            } while (i < sb.length());
            text = sb.toString();
        }
        // Truncation runs after escape expansion, so the limit counts decoded characters.
        if (text.length() > 16) {
            text = text.substring(0, 16);
        }
        return text;
    }
}
