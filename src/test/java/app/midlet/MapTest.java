/*
 * Drives the map screen of a running game and checks it through values read by name and through
 * screen pixels. It covers a new map wider than the view with a camera that follows the player,
 * walking into walls, sprites and a tree corner, and the elder's paged dialog and the characters
 * he gives. It also covers the wandering sprite stepping away and text laid out into pages. Where
 * a test changes game values directly, it does so while holding the game's lock or in the Runnable
 * passed to tap.
 */
package app.midlet;

import static app.midlet.Host.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MapTest {

    // the player's block on the screen, and whether it is there
    private static boolean playerShown() {
        // Screen x of the player's block is map x less the camera, plus 8; with x 240 and cameraX
        // 128 it samples column 120.
        int sx = x() - (Integer) get("cameraX") + 8;
        // Screen y adds 24 to map y less the camera, then goes up 12; with y 208 and cameraY 100
        // it samples row 120.
        int sy = 24 + y() - (Integer) get("cameraY") - 12;
        return pixel(sx, sy) == PLAYER;
    }

    @Test
    public void newGameOpensTheMapThatTheViewFollows() throws Exception {
        title();
        newGame();
        // Both map sides, counting 16 pixels a cell, must exceed the 240 by 296 view, so the
        // camera check below has room to move.
        assertTrue("larger than the view", (Integer) get("mapWidth") * 16 > 240 && (Integer) get("mapHeight") * 16 > 296);
        assertEquals(4, get("spriteCount"));
        assertEquals(0, get("collectedCount"));
        assertTrue(playerShown());
        assertEquals("the title strip", 0x3060A0, pixel(120, 18));
        int camera = (Integer) get("cameraX");
        // Walks right until x reaches 240; the camera x must then have grown, and the player must
        // still be drawn where his position says.
        walk(RIGHT, () -> x() >= 240);
        assertTrue("the view follows the player", (Integer) get("cameraX") > camera);
        assertTrue(playerShown());

        // the overlay is read with its own size, also after a map of another size
        byte[] overlay = (byte[]) get("mapOverlayTiles");
        // The reloads run while holding the game's lock, and loadTiles(0, 0) runs last, before the
        // lock is released.
        synchronized (game) {
            int treeTops = overlayTiles(overlay);
            call("loadTiles", 1, -1);
            set("mapHeight", 10);
            // After a reload with mapHeight set to 10, the overlay array captured before must
            // still hold as many non-zero tiles as at first.
            call("loadTiles", 1, 1);
            assertEquals(treeTops, overlayTiles(overlay));
            call("loadTiles", 0, 0);
        }
    }

    /**
     * Counts the non-zero bytes; an empty array gives 0.
     */
    private static int overlayTiles(byte[] overlay) {
        int n = 0;
        for (byte tile : overlay) {
            n += tile != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void thePlayerWalksAndIsStoppedByAWallAndBySprites() throws Exception {
        title();
        newGame();
        Set<Integer> frames = new HashSet<>();
        // The && false keeps the stop condition from ever being true, so the walk ends only when
        // the player is stopped; each step records sprite 1's frame in the set as a side effect.
        walk(LEFT, () -> frames.add(((int[]) get("spriteFrame"))[1]) && false);
        assertEquals("stopped by the wall", 16, x());
        assertTrue("walk frames", frames.contains(-6) && frames.contains(-3));
        // Positions change in steps of 4, so the stop lands on a multiple of 4.
        assertEquals(0, x() % 4);
        // Column 8 at the player's row must show the wall's grey.
        assertEquals("the wall on the screen, the player beside it", 0x707070, pixel(8, 24 + y() - (Integer) get("cameraY") - 8));
        assertTrue(playerShown());

        walk(RIGHT, () -> x() >= 76);
        walk(UP, () -> false);
        // Walking up from x 76 stops 16 below the elder's feet at 112, so y is 128.
        assertEquals("stopped under the elder, whose feet are at 112", 112 + 16, y());
    }

    @Test
    public void theElderTalksOverPagesThenGivesTwoCharactersAndLaterSaysOneLine() throws Exception {
        title();
        newGame();
        // Going left to x 80 or less, then up until blocked, puts the player against the elder, so
        // the left soft key opens his dialog, state 5.
        walk(LEFT, () -> x() <= 80);
        walk(UP, () -> false);
        tap(LEFT_SOFT);
        waitFor(() -> state() == 5, 3000);
        // The name is checked in the 10-pixel band 20 above the panel top, and the portrait is
        // sampled 43 above it.
        int panelTop = 24 + (Integer) get("panelY");
        assertTrue("the elder's name in his colour", count(0xF0D040, 4, panelTop - 20, 120, panelTop - 10) > 5);
        assertEquals("his portrait", 0xE0E0E0, pixel(30, panelTop - 63 + 20));
        assertEquals(9, get("lineCount"));
        // With nine lines at three a page, each FIVE tap turns a page: the first moves
        // scrollOffset to 3 and the third closes the dialog, state 0.
        tap(FIVE);
        assertEquals(3, get("scrollOffset"));
        assertEquals("the player's portrait on the second page", PLAYER, pixel(30, panelTop - 63 + 20));
        tap(FIVE);
        tap(FIVE);
        waitFor(() -> state() == 0, 2000);
        // The gift counts as two collected characters: the marks at x 6 and 14 of row 28 turn red,
        // while the third, at 22, does not.
        waitFor(() -> (Integer) get("collectedCount") == 2, 2000);
        sleep(200);
        assertEquals(RED, pixel(6, 28));
        assertEquals(RED, pixel(14, 28));
        assertNotEquals(RED, pixel(22, 28));
        assertTrue("a notice", (Integer) get("noticeTimer") > 0);

        // Talking again gives a two-line dialog that one tap closes, and the count stays at 2.
        tap(LEFT_SOFT);
        waitFor(() -> state() == 5, 3000);
        assertEquals("one short line", 2, get("lineCount"));
        tap(FIVE);
        waitFor(() -> state() == 0, 2000);
        assertEquals(2, get("collectedCount"));
    }

    // he walks at random: put him and the player where they meet, between two frames, talk and close the line
    private static void talkToTheWanderer(int playerY, int playerDir) throws Exception {
        // The callback passed to tap places the wanderer, sprite 3, and the player, sprite 1, at x
        // 256, with the wanderer at y 320; the callers put the player 16 below or above him.
        int[] sx = (int[]) get("spriteX"), sy = (int[]) get("spriteY"), dir = (int[]) get("spriteDir");
        tap(LEFT_SOFT, () -> {
            sx[3] = sx[1] = 256;
            sy[3] = 320;
            sy[1] = playerY;
            dir[1] = playerDir;
        });
        waitFor(() -> state() == 5, 3000);
        tap(FIVE);
        waitFor(() -> state() == 0, 2000);
    }

    @Test
    public void theWandererSaysALineThenStepsAwayFromThePlayer() throws Exception {
        title();
        newGame();
        int[] sx = (int[]) get("spriteX"), sy = (int[]) get("spriteY"), dir = (int[]) get("spriteDir");
        // With the player below him facing up, he steps up to 304 and faces direction 1; with the
        // player above him facing down, he steps down to 336 and faces 2.
        talkToTheWanderer(336, 1);
        waitFor(() -> sy[3] == 304, 3000);
        assertEquals("he turned up", 1, dir[3]);
        assertEquals(256, sx[3]);
        talkToTheWanderer(304, 2);
        waitFor(() -> sy[3] == 336, 3000);
        assertEquals("he turned down", 2, dir[3]);
    }

    @Test
    public void thePlayerSlidesRoundACornerBlockedOnOneHalfOnly() throws Exception {
        title();
        newGame();
        // the tree trunk at tile (3, 11); the player stands in row 12 beneath it
        int[][] cases = {{60, 64}, {36, 32}, {56, 56}};
        for (int[] c : cases) {
            tap(UP, () -> {
                ((int[]) get("spriteX"))[1] = c[0];
                ((int[]) get("spriteY"))[1] = 208;
            });
            // A negative command position for sprite 1 is taken as the end of the move the UP tap
            // started.
            waitFor(() -> (Integer) ((int[]) get("spriteCmdPos"))[1] < 0, 1000);
            assertEquals("from x " + c[0], c[1], x());
            assertEquals("from x " + c[0], c[0] == c[1] ? 208 : 204, y());
        }
    }

    @Test
    public void aDialogPageHoldsThreeLinesAndALongLineWraps() throws Exception {
        start(false);
        waitFor(() -> (Boolean) get("initialized"), 10000);
        // This is the number of full-width characters that fit in 232 pixels; with a width of 16
        // it is 14, so n is 19.
        int perLine = 232 / (Integer) get("cjkCharWidth");
        int n = perLine + 5;
        char[] text = ("\6\1\n" + new String(new char[n]).replace('\0', '\u5927') + "\1" + "\2x\1y").toCharArray();
        synchronized (game) {
            set("linesPerPage", 3);
            call("layoutText", text, 0, text.length, 232);
        }
        int[] starts = (int[]) get("lineStarts"), lengths = (int[]) get("lineLengths");
        assertEquals("name line", 2, lengths[0]);
        assertEquals("the long line wraps", perLine, lengths[1]);
        assertEquals(5, lengths[2]);
        assertEquals("a new page after a full one", 3 + n + 1, starts[3]);
        assertEquals("a page of one line is padded to three", 0, lengths[4]);
        assertEquals(0, lengths[5]);
        assertEquals(text.length - 1, starts[6]);
        assertEquals(7, get("lineCount"));

        char[] item = "x\1y".toCharArray();
        synchronized (game) {
            set("linesPerPage", 2);
            call("layoutText", item, 0, item.length, 232);
        }
        // With two lines a page the count is 3: a one-line page padded to two lines, plus one more
        // line.
        assertEquals("an item's page of one line is padded to two", 3, get("lineCount"));
    }
}
