/*
 * Checks the in-game menu over a running game: the items list with its categories and portraits,
 * and the two-slot puzzle and how answers are judged. It also checks saving and continuing after a
 * new start, returning to the title, and the closed exit that leads to the ending. The helpers
 * chain key taps with waits on the game state: menu picks a row, puzzle goes through states 11 and
 * 12 to the answer slots, and fill picks a character from the list in state 9 and comes back. The
 * portrait helpers read one pixel once a view is drawn.
 */
package app.midlet;

import static app.midlet.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    // portrait colours: the elder, the characters "big" and "person"
    static final int ELDER = 0xE0E0E0, BIG = 0xC03030, PERSON = 0x30A030;

    /** On the map: opens the in-game menu and picks a row. */
    static void menu(int row) {
        // The right soft key opens the menu, DOWN is tapped row times from the row it opens on,
        // and the left soft key confirms.
        tap(RIGHT_SOFT);
        waitForMenu();
        for (int k = 0; k < row; k++) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
    }

    /** On the map: opens the first puzzle's answer slots. */
    static void puzzle() {
        menu(1);
        waitFor(() -> state() == 11, 2000);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 12, 2000);
    }

    /** In the answer slots: puts a collected character (0 big, 1 person) into a slot. */
    static void fill(int slot, int item) {
        while (cursorRow() != slot) {
            tap(DOWN);
        }
        // Two left soft taps lead from the slot to the character list, state 9, where the item
        // index counts DOWN taps from the top.
        tap(LEFT_SOFT);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 9, 2000);
        for (int k = 0; k < item; k++) {
            tap(DOWN);
        }
        tap(LEFT_SOFT);
        // The wait also needs itemPending to be false, so the next fill or check starts only after
        // the chosen character is placed.
        waitFor(() -> state() == 12 && !(Boolean) get("itemPending"), 2000);
    }

    static int dialogPortrait() {
        waitFor(() -> state() == 5, 3000);
        // The 200 ms pause gives the dialog time to be drawn before the portrait pixel at x 30, 43
        // above the panel top, is read.
        sleep(200);
        return pixel(30, 24 + (Integer) get("panelY") - 63 + 20);
    }

    static int listPortrait() {
        int x = (Integer) get("menuX") + (Integer) get("menuPixelWidth");
        // Centres a 40-pixel portrait in the width right of the menu: a menu ending at 120 gives
        // 120 + 40 = 160, sampled at 180. y is centred the same way above the panel, so panelY 200
        // gives 24 + 80 + 20 = 124.
        x += 240 - x - 40 >> 1;
        return pixel(x + 20, 24 + ((Integer) get("panelY") - 40 >> 1) + 20);
    }

    static void closeDialog() {
        // Taps FIVE for as long as the dialog state lasts, so a dialog of any page count gets
        // closed.
        while (state() == 5) {
            tap(FIVE);
        }
    }

    @Test
    public void itemsShowTheCollectedCharactersWithDescriptionsAndAnEmptyCategorySaysSo() throws Exception {
        title();
        newGame();
        menu(0);
        waitFor(() -> state() == 8, 2000);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 9, 2000);
        sleep(200);
        // Before the elder's gift the list is empty and the cursor is -1; two right soft taps go
        // back through the categories to the map.
        assertEquals("nothing collected yet", 0, get("menuRowCount"));
        assertEquals(-1, cursorRow());
        tap(RIGHT_SOFT);
        waitFor(() -> state() == 8, 2000);
        tap(RIGHT_SOFT);
        waitFor(() -> state() == 0, 2000);

        talkToElder();
        menu(0);
        waitFor(() -> state() == 8, 2000);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 9 && cursorRow() == 0, 2000);
        // After the gift both characters are listed, the panel shows a name and a description
        // line, and DOWN moves the portrait from big to person.
        assertEquals(2, get("menuRowCount"));
        assertEquals("name and description in the panel", 2, get("lineCount"));
        int panelTop = 24 + (Integer) get("panelY") - 25;
        assertTrue(count(PANEL, 0, panelTop, 240, panelTop + 20) > 1000);
        assertEquals(BIG, listPortrait());
        tap(DOWN);
        assertEquals(PERSON, listPortrait());

        tap(RIGHT_SOFT);
        waitFor(() -> state() == 8, 2000);
        // The second category holds the key, and it is empty before the puzzle.
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 9, 2000);
        assertEquals("no key before the puzzle", 0, get("menuRowCount"));
    }

    @Test
    public void thePuzzleIsCheckedOnlyWithEverySlotFilledAndIsRightInAnyOrder() throws Exception {
        title();
        newGame();
        talkToElder();
        puzzle();
        // rowPointers[0] is where the first slot's character sits in chars(), with the second slot
        // right after it.
        int slots = ((int[]) get("rowPointers"))[0];
        fill(0, 1);
        // With one slot filled, FIVE does nothing and the state stays 12. With person then big,
        // the elder answers, a third character is collected and the slots are reset to 0.
        tap(FIVE);
        assertEquals("a slot is empty: no check", 12, state());
        fill(1, 0);
        tap(FIVE);
        assertEquals(ELDER, dialogPortrait());
        closeDialog();
        waitFor(() -> (Integer) get("collectedCount") == 3, 2000);
        assertEquals(RED, pixel(22, 28));
        assertEquals("the slots are emptied", 0, chars()[slots]);

        menu(0);
        waitFor(() -> state() == 8, 2000);
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 9, 2000);
        assertEquals("the key, the puzzle's reward", 1, get("menuRowCount"));
    }

    @Test
    public void aWrongAnswerIsCheckedAgainstTheWordList() throws Exception {
        title();
        newGame();
        talkToElder();
        puzzle();
        int slots = ((int[]) get("rowPointers"))[0];
        fill(0, 0);
        fill(1, 0);
        tap(FIVE);
        // Big twice gets the player's own dialog and keeps the slots; person twice, a word in the
        // list, gets the elder's dialog and empties them without adding a character.
        assertEquals("big big: the one-character word big does not match two filled slots", PLAYER, dialogPortrait());
        closeDialog();
        assertNotEquals("the slots stay", 0, chars()[slots]);

        puzzle();
        fill(0, 1);
        fill(1, 1);
        tap(FIVE);
        assertEquals("person person: a word of the list, its own dialog", ELDER, dialogPortrait());
        closeDialog();
        assertEquals(0, chars()[slots]);
        assertEquals(0, chars()[slots + 1]);
        assertEquals(2, get("collectedCount"));
    }

    @Test
    public void aSaveIsContinuedInANewStartOfTheMidlet() throws Exception {
        title();
        newGame();
        talkToElder();
        // Row 2 saves and shows a notice; row 3 returns to the title menu, where UP wraps to the
        // last row, exit, which ends the MIDlet.
        menu(2);
        waitFor(() -> (Integer) get("noticeTimer") > 0, 2000);
        sleep(100);
        assertTrue("the notice", count(FRAME, 100, 28, 140, 32) > 100);
        menu(3);
        waitForMenu();
        tap(UP);
        tap(LEFT_SOFT);
        waitFor(() -> !(Boolean) get("running"), 3000);

        // A new start that finds the save: DOWN from the first title row continues, landing on the
        // map with two red marks and both characters among the items.
        start(true);
        waitFor(() -> (Integer) get("overlayMode") == -1, 20000);
        tap(LEFT_SOFT);
        waitForMenu();
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> (Integer) get("overlayMode") == 1 && state() == 0, 5000);
        sleep(300);
        assertEquals(RED, pixel(14, 28));
        assertNotEquals(RED, pixel(22, 28));
        menu(0);
        waitFor(() -> state() == 8, 2000);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 9, 2000);
        assertEquals("the collected characters", 2, get("menuRowCount"));
    }

    @Test
    public void continueWithoutASaveSaysSoAndKeepsTheTitleMenu() throws Exception {
        title();
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> (Integer) get("noticeTimer") > 0, 2000);
        sleep(100);
        assertTrue("the notice", count(FRAME, 100, 28, 140, 32) > 100);
        // Without a save the title stays: the overlay is still -1, the menu has five rows and
        // nothing is collected.
        assertEquals(-1, get("overlayMode"));
        waitForMenu();
        assertEquals(5, get("menuRowCount"));
        assertEquals(0, get("collectedCount"));
    }

    @Test
    public void titleLeavesTheMapForTheIntroAndTitleMenu() throws Exception {
        title();
        newGame();
        menu(3);
        waitForMenu();
        // Back at the title only one sprite is kept, and the title strip colour is drawn again.
        assertEquals(-1, get("overlayMode"));
        assertEquals(1, get("spriteCount"));
        assertEquals(5, get("menuRowCount"));
        assertEquals(0x3060A0, pixel(120, 18));
    }

    @Test
    public void theExitIsClosedUntilThePuzzleIsSolvedThenTheEndingShowsThePlayTime() throws Exception {
        title();
        newGame();
        // Walking up toward the closed exit raises a notice, and a scripted step walks the player
        // back to y 48 facing down, direction 2.
        walk(UP, () -> (Integer) get("noticeTimer") > 0);
        waitFor(() -> ((int[]) get("spriteCmdPos"))[1] < 0, 3000);
        assertEquals("walked back out", 48, y());
        assertEquals(2, ((int[]) get("spriteDir"))[1]);

        // The elder is then reached from above, and the puzzle is answered big then person, which
        // is also accepted.
        walk(LEFT, () -> x() <= 80);
        walk(DOWN, () -> false);
        tap(LEFT_SOFT);
        closeDialog();
        puzzle();
        fill(0, 0);
        fill(1, 1);
        tap(FIVE);
        closeDialog();
        walk(RIGHT, () -> x() >= 164);
        // With the puzzle solved, walking up from x 164 reaches the ending, state 13, and the
        // script position must then point at 31.
        walk(UP, () -> state() == 13);
        assertEquals("the script goes on after the ending", 31, ((byte[]) get("scriptBytes"))[(Integer) get("scriptPos")]);
        sleep(200);
        // The ending fills most of the lower screen with the panel colour and writes the time in
        // white between y 96 and 108; the right soft key then returns to the title menu.
        assertTrue("the ending", count(PANEL, 0, 150, 240, 300) > 30000);
        assertTrue("the time in white", count(0xFFFFFF, 0, 24 + 72, 240, 24 + 84) > 20);
        tap(RIGHT_SOFT);
        waitForMenu();
        assertEquals(-1, get("overlayMode"));
        assertEquals(5, get("menuRowCount"));
    }
}
