/*
 * Tests the title sequence from a start: three logos, then the intro, then a title menu opened by
 * a key. It also covers the sound and help rows, exit, and cursor wrapping, each checked through
 * state read by name and screen pixels after key taps.
 */
package app.midlet;

import static app.midlet.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {

    @Test
    public void startShowsTheLogosAndTheIntroThenAKeyOpensTheTitleMenu() throws Exception {
        start(false);
        // Each logo colour must show at the screen centre in turn, waiting up to 10 seconds for
        // each.
        for (int logo : new int[]{0xC03030, 0x30A030, 0x3050C0}) {
            waitFor(() -> pixel(120, 24 + 148) == logo, 10000);
        }
        waitFor(() -> (Integer) get("overlayMode") == -1 && pixel(120, 18) == 0x3060A0, 5000);
        sleep(500);
        // There is no menu until a key is pressed, so the cursor row reads -1.
        assertEquals("no menu before a key", -1, cursorRow());
        tap(LEFT_SOFT);
        waitForMenu();
        assertEquals(0, cursorRow());
        assertEquals(5, get("menuRowCount"));
    }

    @Test
    public void soundTurnsTheSoundOffAndOn() throws Exception {
        title();
        tap(DOWN);
        tap(DOWN);
        tap(LEFT_SOFT);
        // Row 2 opens a two-row sound setting with the cursor on the current value; DOWN and
        // confirm turn sound off, and opening the setting again puts the cursor on row 1.
        waitFor(() -> (Integer) get("menuRowCount") == 2, 2000);
        assertEquals("cursor on the current setting: on", 0, cursorRow());
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> (Integer) get("menuRowCount") == 5, 2000);
        assertFalse((Boolean) get("soundEnabled"));

        tap(DOWN);
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> (Integer) get("menuRowCount") == 2 && cursorRow() == 1, 2000);
        tap(UP);
        tap(LEFT_SOFT);
        waitFor(() -> (Integer) get("menuRowCount") == 5, 2000);
        assertTrue((Boolean) get("soundEnabled"));
    }

    @Test
    public void helpShowsALongTextThatScrollsAndCloses() throws Exception {
        title();
        for (int k = 0; k < 3; k++) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
        waitFor(() -> state() == 7, 2000);
        sleep(200);
        int lineHeight = (Integer) get("rowHeight");
        int firstLine = 24 + 6;
        assertTrue("a full-screen panel", count(PANEL, 100, 250, 140, 260) > 300);
        assertTrue("the first line is red", count(RED, 4, firstLine, 236, firstLine + lineHeight) > 10);
        // There are more lines than fit in 264 pixels of rows, so the text must scroll.
        assertTrue("longer than the screen", (Integer) get("lineCount") > 264 / lineHeight);

        tap(DOWN);
        assertEquals(1, get("scrollOffset"));
        // One DOWN scrolls one line and takes the red first line out of view; UP stops at offset
        // 0.
        assertEquals("the red line scrolled away", 0, count(RED, 4, firstLine, 236, firstLine + lineHeight));
        tap(UP);
        assertEquals(0, get("scrollOffset"));
        tap(UP);
        assertEquals(0, get("scrollOffset"));

        tap(RIGHT_SOFT);
        waitForMenu();
        assertEquals(5, get("menuRowCount"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        title();
        tap(UP);
        tap(LEFT_SOFT);
        // The MIDlet has ended once the bridge's current MIDlet is another one and its context is
        // gone.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertFalse((Boolean) get("running"));
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void titleMenuCursorWrapsAtBothEndsAndBackKeepsTheMenu() throws Exception {
        title();
        tap(UP);
        // UP from row 0 wraps to row 4, and DOWN from 4 back to 0; the right soft key reopens the
        // menu at row 0, in state 4.
        assertEquals(4, cursorRow());
        tap(DOWN);
        assertEquals(0, cursorRow());
        tap(DOWN);
        assertEquals(1, cursorRow());

        tap(RIGHT_SOFT);
        waitForMenu();
        assertEquals("the title menu again, from its top", 0, cursorRow());
        assertEquals(5, get("menuRowCount"));
        assertEquals(4, state());
    }
}
