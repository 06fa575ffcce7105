import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the MainCanvas, shows it and runs its tick loop on a thread of its own.
 */
public final class BoxALMidlet extends MIDlet {
    static BoxALMidlet instance;
    private MainCanvas canvas;

    public BoxALMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        GameBase.stopSound();
    }
}
