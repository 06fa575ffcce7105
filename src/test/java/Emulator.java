import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs BoxALMidlet in MicroEmulator with no display, as org.microemu.app.Headless does, keeps its
 * memory record store across restarts and records what the game asks of the device.
 */
public class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final List<String> urls = new Vector<>();
    static final List<Integer> vibrations = new Vector<>();
    static final List<MIDletContext> ends = new Vector<>();
    static Common common;

    public static class Device extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    /**
     * Starts the MIDlet with the given JAD, or starts it anew in the same emulator, and presses fire
     * through the splash until the sound question shows.
     */
    static void boot(String jad) throws Exception {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent displayComponent = new NoUiDisplayComponent();
                InputMethod inputMethod = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    urls.add(url);
                    return false;
                }
            };
            common = new Common(context) {
                public void notifyDestroyed(MIDletContext midletContext) {
                    ends.add(midletContext);
                    super.notifyDestroyed(midletContext);
                }
            };
            List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "--propertiesjad", jad, "BoxALMidlet"));
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
        } else {
            // A phone starts each run with fresh statics; the emulator's system class loader keeps
            // them, so the slot table is emptied as a new run would find it.
            ResourceLoader.flags = new int[131];
            MainCanvas.spriteTable = new MainSprite[131];
            Field field = Common.class.getDeclaredField("propertiesJad");
            field.setAccessible(true);
            field.set(common, new java.io.File(jad).toURI().toURL().toString());
            // The old run's tick ends before the new run starts, as on a phone.
            GameBase.canvas.running = false;
            sleep(3 * GameBase.TICK_TIME);
        }
        common.initMIDlet(true);
        // The old run's canvas, hidden, may have left the shared pause set: the first press ends it.
        until(() -> {
            press(FIRE);
            return MainCanvas.state == MainCanvas.STATE_MENU;
        });
        until(() -> MainCanvas.menu.screenId == 15);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void show(Displayable displayable) {
        display().getDisplay().setCurrent(displayable);
    }

    /**
     * Holds the key for three ticks, so the game's key polling sees it, then lets go.
     */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            DisplayAccess display = display();
            display.keyPressed(keyCode);
            sleep(3 * GameBase.TICK_TIME);
            display.keyReleased(keyCode);
            sleep(2 * GameBase.TICK_TIME);
        }
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out: state " + MainCanvas.state + " screen " + MainCanvas.menu.screenId + " items " + MainCanvas.menu.itemIds + " step " + MainCanvas.step);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static MainCanvas canvas() {
        return (MainCanvas) GameBase.canvas;
    }

    /**
     * The item ids of the screen that shows, as the menu scripts gave them.
     */
    static List<Integer> itemIds() {
        return new ArrayList<Integer>(MainCanvas.menu.itemIds);
    }
}
