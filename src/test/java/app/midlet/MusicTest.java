/*
 * Checks that the title music reaches the silent sound output, and that turning sound off in the
 * title menu stops it and keeps a new game from opening any line.
 */
package app.midlet;

import static app.midlet.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;

import audio.SilentOutput;

public class MusicTest {

    @Test
    public void theTitleMusicReachesTheSoundOutputAndWithSoundOffNoTrackStarts() throws Exception {
        // Only lines added after this index count, because the static list keeps lines from
        // earlier tests.
        int before = SilentOutput.LINES.size();
        title();
        waitFor(() -> SilentOutput.LINES.subList(before, SilentOutput.LINES.size()).stream()
                .anyMatch(line -> line.sound() > 0), 5000);

        tap(DOWN);
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> (Integer) get("menuRowCount") == 2, 2000);
        tap(DOWN);
        tap(LEFT_SOFT);
        waitFor(() -> (Integer) get("menuRowCount") == 5, 2000);
        assertNull("the title music stopped", get("midiPlayer"));
        int opened = SilentOutput.LINES.size();
        newGame();
        sleep(1000);
        assertNull(get("midiPlayer"));
        assertEquals("no map music", opened, SilentOutput.LINES.size());
    }
}
