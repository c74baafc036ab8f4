/*
 * Seeds three device songs, opens the menu's search item and types queries, checking result rows
 * grouped under headers such as Songs, Albums or Artists with their counts. On a tablet a song
 * result opens in the side panel and plays, and an album result opens its song list, which back
 * leaves again for the results. On a phone an artist result opens its content screen and a song
 * result starts the MusicPlayer activity. start sets qualifiers only when given, before
 * Host.install and the launch, so the phone test keeps the default configuration.
 */
package com.galdador.c5music;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.fragment.PCloudMusicContentFrag;
import com.galdador.c5music.fragment.SearchResultFrag;
import com.galdador.c5music.fragment.tablet.TMusicListFrag;
import com.galdador.c5music.utility.Def;
import com.galdador.cloudbaselib.component.fragment.FragComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search from the menu's search item over the library, on a tablet and on a phone. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static MainActivity start(String qualifiers) throws Exception {
        Steps.songs("device", MediaFolder.DEVICE, 3, 3, 3);
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Host.install();
        MainActivity a = Host.launch(MainActivity.class);
        Steps.menu(a, Def.MENU_ITEM_SEARCH);
        return a;
    }

    @Test
    public void onATabletResultsOpenAndPlayInThePanel() throws Exception {
        MainActivity a = start(Steps.TABLET);
        // Row 0 of each result list is its header, so the first hit is row 1.
        Steps.type(a, "mm");
        assertEquals(Arrays.asList("Songs , 1 item", "Gamma | Second , Bob , 00:03"), Steps.rows(a));
        Steps.tap(Steps.list(a), 1);
        // The panel text doubles as the failure message, showing what the panel held.
        assertTrue(Steps.panel(a), Steps.panel(a).startsWith("Gamma , Bob"));
        assertEquals("Gamma", Steps.song("Gamma"));

        // Each type call gives a new query; this one matches the album First.
        Steps.type(a, "irs");
        assertEquals(Arrays.asList("Albums , 1 item", "First | Ann , 2 songs"), Steps.rows(a));
        Steps.tap(Steps.list(a), 1);
        assertTrue(FragComponent.getTopFragment() instanceof TMusicListFrag);
        // The album screen starts with a summary row (2 songs, 00:06 in total), then its two
        // songs.
        assertEquals(Arrays.asList("First , 2 songs , 00:06", "Alpha | Ann | Rock | 00:03", "Beta | Ann | Rock | 00:03"),
                Steps.rows(a));
        a.onBackPressed();
        Host.settle(1000);
        assertTrue(FragComponent.getTopFragment() instanceof SearchResultFrag);

        Steps.type(a, "e");
        // "e" yields one album and one song, so row 3 is Beta, whose Play item is pressed.
        assertEquals(Arrays.asList("Albums , 1 item", "Second | Bob , 1 song", "Songs , 1 item",
                "Beta | First , Ann , 00:03"), Steps.rows(a));
        Steps.contextMenu(Steps.list(a), 3, "Play");
        assertEquals("Beta", Steps.song("Beta"));

        Steps.type(a, "ez");
        // No match leaves the list empty and shows the no-content message instead.
        assertEquals(0, Steps.list(a).getCount());
        assertEquals("No items match your search.", Screen.texts(a.findViewById(R.id.no_content_wrapper)));
    }

    @Test
    public void onAPhoneASongOpensThePlayerAndAnArtistItsSongs() throws Exception {
        MainActivity a = start(null);
        Steps.type(a, "Bo");
        assertEquals(Arrays.asList("Artists , 1 item", "Bob | 1 album , 1 song"), Steps.rows(a));
        Steps.tap(Steps.list(a), 1);
        assertTrue(FragComponent.getTopFragment() instanceof PCloudMusicContentFrag);
        // The artist screen starts with a summary row for Bob's album, then the song Gamma.
        assertEquals(Arrays.asList("Second | Bob | 1 song , 00:03", "Gamma | 00:03"), Steps.rows(a));
        a.onBackPressed();
        Host.settle(1000);

        Steps.type(a, "lph");
        assertEquals(Arrays.asList("Songs , 1 item", "Alpha | First , Ann , 00:03"), Steps.rows(a));
        Steps.tap(Steps.list(a), 1);
        // On a phone the song opens the MusicPlayer activity instead of a panel.
        Steps.started(a, MusicPlayer.class);
    }
}
