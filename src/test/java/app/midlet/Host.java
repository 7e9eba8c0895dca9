package app.midlet;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game in MicroEmulator in this JVM, started as the host starts it (headless, 240x320, record store in
 * memory), played by keys and read off its screen or, where the screen cannot tell, off the game's own fields.
 */
final class Host {
    /**
     * Negative codes are the device's codes for the soft and arrow keys; FIVE is the character
     * code of '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;
    // screen colours: panels, their frames, the menu cursor, the red counter squares, the player
    static final int PANEL = 0x6A4C18, FRAME = 0xD0B060, CURSOR = 0xDEAE42, RED = 0xFF0000, PLAYER = 0x3060C0;

    static MIDlet midlet;
    static Object game;

    private Host() {
    }

    /** Ends the MIDlet that runs, then starts the game; keepRecords keeps the record store of earlier runs. */
    static void start(boolean keepRecords) throws Exception {
        // The first start in this JVM launches the emulator itself, and the headless property has
        // to be set before any AWT class loads. Later starts reuse that emulator.
        if (MIDletBridge.getMicroEmulator() == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--resizableDevice", "240", "320", "app.midlet.MainMidlet"});
        } else {
            // The old game is told to stop and given up to 5 s, so its loop is not still running
            // when the new game starts.
            if ((Boolean) get("running")) {
                set("running", false);
                ((Thread) get(midlet, "thread")).join(5000);
            }
            // Without this, each test would see saves left by earlier tests in the same JVM.
            if (!keepRecords) {
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            // MicroEmulator finds a MIDlet's images through the current MIDlet, set only at startApp, and this game
            // loads them from the thread its constructor starts: until then a current MIDlet that finds them too.
            Common host = (Common) MIDletBridge.getMicroEmulator();
            // A fresh thread context is set before each MIDlet is made, so the Launcher and the
            // game do not share one.
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            MIDletBridge.setCurrentMIDlet(new Launcher(host));
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            host.initMIDlet(true);
        }
        // Re-read after every start, so both fields point at this run's MIDlet and canvas.
        midlet = MIDletBridge.getCurrentMIDlet();
        game = get(midlet, "canvas");
    }

    /** Starts the game, waits for the intro after the logos and opens the title menu with a key. */
    static void title() throws Exception {
        start(false);
        // overlayMode -1 marks the intro, which follows the logos.
        waitFor(() -> (Integer) get("overlayMode") == -1, 20000);
        tap(LEFT_SOFT);
        waitForMenu();
    }

    /** From the title menu: New game, until the player can walk the map. */
    static void newGame() throws Exception {
        tap(LEFT_SOFT);
        // overlayMode 1 with screenState 0 is the walkable map. The pause lets the first frames
        // draw.
        waitFor(() -> (Integer) get("overlayMode") == 1 && state() == 0, 10000);
        sleep(200);
    }

    /** From the start of a new game: walks up to the elder and talks to him through all his pages. */
    static void talkToElder() throws Exception {
        // Walks left to the elder's column, then up until the player stops moving, beside him.
        walk(LEFT, () -> x() <= 80);
        walk(UP, () -> false);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 5, 3000);
        while (state() == 5) {
            tap(FIVE);
        }
    }

    // ---------------------------------------------------------------- keys

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletContext(midlet).getMIDletAccess().getDisplayAccess();
    }

    // Key events reach the game between two of its frames (the game takes them unlocked, the frame is locked).
    private static void key(int code, boolean press) {
        // The game's frame holds this lock, so the event arrives between two frames. Waiting
        // inside the lock still works because the game takes keys without it. Waiting for the game
        // to see the press keeps the release after it.
        synchronized (game) {
            if (press) {
                display().keyPressed(code);
                waitFor(() -> (Integer) get("pendingKey") != 0, 2000);
            } else {
                display().keyReleased(code);
                waitFor(() -> (Boolean) get("keyReleased"), 2000);
            }
        }
    }

    /** One press: one action, one step. */
    static void tap(int code) {
        tap(code, () -> { });
    }

    /** One press, after a change made between the same two frames. */
    static void tap(int code, Runnable first) {
        // The change, the press and the release all fall between the same two frames. Afterwards,
        // pendingKey 0 shows the game has used the key.
        synchronized (game) {
            first.run();
            key(code, true);
            key(code, false);
        }
        waitFor(() -> (Integer) get("pendingKey") == 0, 2000);
        sleep(200);
    }

    /** Holds a key until the condition holds or the player stops moving. */
    static void walk(int code, BooleanSupplier until) {
        // Stops when the condition holds, after 4 samples 80 ms apart at one position (about a
        // third of a second standing still), or after 20 s. The position packs x above y: x 16, y
        // 208 gives 0x1000D0.
        key(code, true);
        long end = System.currentTimeMillis() + 20000;
        int last = -1, still = 0;
        while (!until.getAsBoolean() && still < 4 && System.currentTimeMillis() < end) {
            sleep(80);
            int position = x() << 16 | y();
            still = position == last ? still + 1 : 0;
            last = position;
        }
        key(code, false);
        sleep(300);
    }

    // ---------------------------------------------------------------- the screen

    /** What the player sees: a whole frame, painted and copied between two of the game's frames. */
    static BufferedImage screen() {
        // Under the lock, no frame paints halfway. The copy keeps the result from changing with
        // later frames. 240x320 is the size given at start.
        synchronized (game) {
            display().repaint();
            display().serviceRepaints();
            BufferedImage shown = (BufferedImage) ((J2SEMutableImage)
                    DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(shown, 0, 0, null);
            return copy;
        }
    }

    static int pixel(int x, int y) {
        // Drops alpha, so results compare with the RGB constants.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** Pixels of about this colour (text is drawn smoothed) in the rectangle. */
    static int count(int colour, int x0, int y0, int x1, int y1) {
        BufferedImage shown = screen();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = shown.getRGB(x, y);
                boolean near = true;
                for (int shift = 0; shift < 24; shift += 8) {
                    // Each of red, green and blue must be within 0x30: RED matches 0xD02020 but
                    // not 0xC00000. x1 and y1 are exclusive.
                    near &= Math.abs((c >> shift & 255) - (colour >> shift & 255)) <= 0x30;
                }
                n += near ? 1 : 0;
            }
        }
        return n;
    }

    /** The menu row the cursor bar stands on, read off the screen; -1 if there is none. */
    static int cursorRow() {
        // Game y plus 24 is screen y throughout these tests. The first cursor-coloured pixel down
        // this column gives the row: with rowHeight 20, a hit at top+45 is row 2.
        int top = 24 + (Integer) get("menuY") + 5;
        int x = (Integer) get("menuX") + 8;
        BufferedImage shown = screen();
        for (int y = top; y < 320; y++) {
            if ((shown.getRGB(x, y) & 0xFFFFFF) == CURSOR) {
                return (y - top) / (Integer) get("rowHeight");
            }
        }
        return -1;
    }

    /** Waits until a menu page with its cursor bar shows. */
    static void waitForMenu() {
        // States 4, 8, 9, 11 and 12 are the menu pages. The cursor check also waits until the bar
        // has been painted.
        waitFor(() -> (state() == 4 || state() == 8 || state() == 9 || state() == 11 || state() == 12)
                && cursorRow() >= 0, 5000);
    }

    // ---------------------------------------------------------------- the game's fields

    static int state() {
        return (Integer) get("screenState");
    }

    static int x() {
        // Sprite 1 is the player.
        return ((int[]) get("spriteX"))[1];
    }

    static int y() {
        return ((int[]) get("spriteY"))[1];
    }

    static char[] chars() {
        return (char[]) get("scriptChars");
    }

    static Object get(String name) {
        return get(game, name);
    }

    static Object get(Object owner, String name) {
        try {
            // Unchecked, so it can be used inside BooleanSupplier lambdas.
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) throws ReflectiveOperationException {
        field(game, name).set(game, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // Finds only fields declared by the game's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(String name, Object... args) throws ReflectiveOperationException {
        // Takes the first method of that name, whatever its parameters. Boxed ints unbox on
        // invoke.
        for (Method m : game.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---------------------------------------------------------------- time

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked at least once, so one already true never times out. A
            // timeout is an AssertionError and fails the test.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; the wait just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
