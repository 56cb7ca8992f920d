/*
 * Runs the app lifecycle: the first start creates the display and one Game canvas and runs it on
 * its own thread, later starts resume it, and pause and destroy pass on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMidlet extends MIDlet {
    static cMidlet instance;
    static Game canvas = null;
    static Display display = null;

    public cMidlet() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // The canvas is built only once, so a later start after a pause shows and resumes it
        // rather than starting a second thread.
        if (canvas == null) {
            canvas = new Game(instance);
            display.setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        display.setCurrent(canvas);
        canvas.resume();
    }

    public final void pauseApp() {
        notifyPaused();
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Skips shutdown when startApp never built a canvas.
        if (canvas != null) {
            Game.shutdown(true);
        }
        notifyDestroyed();
    }
}
