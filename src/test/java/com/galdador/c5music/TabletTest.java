/*
 * Walks one tablet session with three device songs through the song list and then the album,
 * artist and genre grids. Going by the rows each shows, drawerAndWait opens those grids with 3, 5
 * and 4. Each step taps into a grid and checks the rows and the player panel.
 */
package com.galdador.c5music;

import com.galdador.c5music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library on a tablet: the song list, the grids of collections, their songs, the player panel. */
@RunWith(RobolectricTestRunner.class)
public class TabletTest {
    @Test
    public void theGridsOpenTheirSongsAndATappedSongPlaysInThePanel() throws Exception {
        Steps.songs("device", MediaFolder.DEVICE, 3, 3, 3);
        RuntimeEnvironment.setQualifiers(Steps.TABLET);
        Host.install();
        MainActivity a = Host.launch(MainActivity.class);

        // Row 1 is Beta, the second song, on Ann's album First.
        assertEquals("Beta | First | Ann | 00:03", Steps.rows(a).get(1));
        Steps.tap(Steps.list(a), 1);
        // The panel text is the failure message, so a mismatch shows what the panel held.
        assertTrue(Steps.panel(a), Steps.panel(a).startsWith("Beta , Ann"));
        assertEquals("Beta", Steps.song("Beta"));

        Steps.drawerAndWait(a, 3, 500);
        // Three songs make two albums: First holds Alpha and Beta by Ann, Second holds Gamma by
        // Bob.
        assertEquals(Arrays.asList("First | Ann | 2 songs", "Second | Bob | 1 song"), Steps.rows(a));
        Steps.tap(Steps.list(a), 1);
        assertEquals(Arrays.asList("Second , 1 song , 00:03", "Gamma | Bob | Jazz | 00:03"), Steps.rows(a));
        Steps.tap(Steps.list(a), 1);
        assertTrue(Steps.panel(a), Steps.panel(a).startsWith("Gamma , Bob"));
        assertEquals("Gamma", Steps.song("Gamma"));

        Steps.drawerAndWait(a, 5, 500);
        assertEquals(Arrays.asList("Ann | 1 album | 2 songs", "Bob | 1 album | 1 song"), Steps.rows(a));
        Steps.tap(Steps.list(a), 0);
        // Only the header and the two songs are checked; the header's 00:06 is the sum of the two
        // 3-second songs.
        assertEquals(Arrays.asList("First , 2 songs , 00:06", "Alpha | Rock | 00:03", "Beta | Rock | 00:03"),
                Steps.rows(a).subList(0, 3));
        Steps.tap(Steps.list(a), 1);
        assertTrue(Steps.panel(a), Steps.panel(a).startsWith("Alpha , Ann"));
        assertEquals("Alpha", Steps.song("Alpha"));

        Steps.drawerAndWait(a, 4, 500);
        assertEquals(Arrays.asList("Jazz | 1 album | 1 song", "Rock | 1 album | 2 songs"), Steps.rows(a));
        Steps.tap(Steps.list(a), 0);
        // The Jazz genre page lists Gamma with no header row, unlike the album and artist pages.
        assertEquals(Arrays.asList("Gamma | Second | Bob | 00:03"), Steps.rows(a));
    }
}
