/*
 * Builds the full-screen game canvas in the constructor, shows it on this MIDlet's display and
 * runs it on its own thread. quit() uses the static instance to end the app.
 */
package app.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    private FullscreenGame canvas;
    boolean initialized = false;
    private static MainMidlet instance;
    private Thread thread;

    public MainMidlet() {
        if (!initialized) {
            initialized = true;
            canvas = new FullscreenGame();
            instance = this;
            Display.getDisplay(this)
                    .setCurrent(canvas);
            if (thread == null) {
                thread = new Thread(canvas);
                thread.start();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        // Sets the canvas's keyReleased flag when the app is paused.
        canvas.keyReleased = true;
    }

    /**
     * Needs the instance set by the constructor, and clears it after ending the app.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    public void startApp() { }

}
