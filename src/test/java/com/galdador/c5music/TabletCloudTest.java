/*
 * Runs the app under Robolectric as a tablet whose library merges songs in the device folder with
 * a cloud PC folder, then checks what the screens show. start() sets every input before launch:
 * the device songs, the system property that names the cloud folder, and the tablet qualifiers. It
 * then opens the app signed in. One test opens Ann's artist page and checks that each album header
 * keeps its own source. The other searches while the cloud PC is asleep and plays the cloud album.
 */
package com.galdador.c5music;

import android.widget.AbsListView;

import com.galdador.aop.serviceclient.CloudPc;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.utility.Def;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;

/** A tablet signed in to the cloud, whose library holds the device's and the cloud PC's albums. */
@RunWith(RobolectricTestRunner.class)
public class TabletCloudTest {
    /** Signs in on the welcome page (an earlier run), then starts on a tablet and skips the import page. */
    private static MainActivity start() throws Exception {
        Steps.songs("device", MediaFolder.DEVICE, 3, 3);
        Music cloud = new Music("cloud");
        cloud.add("c.wav", "Cirrus", "Ann", "Sky", "Jazz", 1, 3);
        System.setProperty(MediaFolder.CLOUD_PC, cloud.dir().getPath());
        RuntimeEnvironment.setQualifiers(Steps.TABLET);
        return Steps.startSignedIn(R.id.manual_import_skip, 3000).get();
    }

    @Test
    public void anArtistsAlbumHeadersEachKeepTheirAlbumsSource() throws Exception {
        MainActivity a = start();
        Steps.drawerAndWait(a, 5, 500);
        // Ann has 2 albums, First on the device and Sky in the cloud, and 3 songs: Alpha, Beta and
        // Cirrus.
        assertEquals("Ann | 2 albums | 3 songs", Steps.rows(a).get(0));
        Steps.tap(Steps.list(a), 0);
        AbsListView l = Steps.list(a);
        assertEquals(Arrays.asList("First , 2 songs , 00:06", "Alpha | Rock | 00:03", "Beta | Rock | 00:03", "", "",
                "Sky , 1 song , 00:03", "Cirrus | Jazz | 00:03"), Screen.rows(l).subList(0, 7));
        // Item 0 is First's header with source 1, a device album. Item 5 is Sky's header with
        // source 2; it sits after First's two songs and two empty rows.
        assertEquals(1, ((FragItemObj.PlayerAudioInfo) l.getAdapter().getItem(0)).source);
        assertEquals(2, ((FragItemObj.PlayerAudioInfo) l.getAdapter().getItem(5)).source);
    }

    @Test
    public void playingAFoundAlbumWhileTheCloudPcSleepsPlaysItOnceItWakes() throws Exception {
        MainActivity a = start();
        CloudPc.setAwake(a, false);
        Steps.menu(a, Def.MENU_ITEM_SEARCH);
        Steps.type(a, "Sk");
        // "Sk" matches only the album Sky, so row 1 is that album, the row whose context menu is
        // opened next.
        assertEquals(Arrays.asList("Albums , 1 item", "Sky | Ann , 1 song"), Steps.rows(a));
        Steps.contextMenu(Steps.list(a), 1, "Play");
        assertEquals("Cirrus", Steps.song("Cirrus"));
    }
}
