/*
 * Checks pinning cloud songs for offline use, removing the cache and hiding cloud content. Each
 * test starts the app signed in over the folders from Steps.folders, with the import skipped. Pins
 * are made by clicking a row's id_album_list_cloud view. Results are read from the files under the
 * download location, through downloaded(), and from Steps.icons, one flag per listed row. The
 * free-space test shrinks the reported storage first, so the same click gives a toast and no
 * files.
 */
package com.galdador.c5music;

import com.galdador.aop.serviceclient.CloudPc;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.utility.Def;
import com.galdador.cloudbaselib.utility.Sys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pin for offline, remove cache, show or hide online content. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    @After
    public void leave() {
        Steps.leave();
    }

    @Test
    public void pinningAnAlbumDownloadsItsSongsAndRemoveCacheDeletesThem() throws Exception {
        Music cloud = Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        // Drawer row 3 is the album list, as ALBUMS - 1 in LibraryTest; before pinning, Sky is the
        // only album whose icon is set.
        Steps.drawer(activity, 3, 2000);
        assertEquals("[First, Sky]", Steps.titles(activity));
        assertEquals("[false, true]", Steps.icons(activity));

        // Clicking Sky's cloud view downloads both its songs, so afterwards the song list shows no
        // set icons either.
        Steps.row(activity, 1).findViewById(R.id.id_album_list_cloud).performClick();
        Host.settle(4000);

        assertEquals("[c.wav, d.wav]", downloaded(activity).keySet().toString());
        assertArrayEquals(Files.readAllBytes(new File(cloud.dir(), "d.wav").toPath()),
                Files.readAllBytes(downloaded(activity).get("d.wav")));
        assertEquals("[false, false]", Steps.icons(activity));
        Steps.drawer(activity, 1, 2000);
        assertEquals("[false, false, false, false]", Steps.icons(activity));

        Steps.drawer(activity, 3, 2000);
        // A long press on Sky followed by Remove cache deletes both downloads and restores its
        // icon.
        Steps.longPress(Steps.list(activity), 1, 0);
        Steps.menu(activity, Def.MENU_ITEM_REMOVE_CACHE);
        Host.settle(1000);

        assertEquals("[]", downloaded(activity).keySet().toString());
        assertEquals("[false, true]", Steps.icons(activity));
    }

    @Test
    public void hidingOnlineContentLeavesTheDeviceSongsAndThePinnedOnes() throws Exception {
        Music cloud = Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        // Row 3 of the start list is Delta; pinning it downloads d.wav alone.
        Steps.row(activity, 3).findViewById(R.id.id_album_list_cloud).performClick();
        Host.settle(3000);
        assertEquals("[d.wav]", downloaded(activity).keySet().toString());

        Steps.menu(activity, Def.MENU_ITEM_HIDE_CLOUD);
        Host.settle(2000);

        assertEquals("[Alpha, Beta, Delta]", Steps.titles(activity));
        // The pinned song plays from its copy on the device while the cloud PC is away.
        CloudPc.setState(activity, CloudPc.STATE_UNREACHABLE);
        // With the cloud PC unreachable and its copy deleted, playback can only come from the
        // download; 3000 ms is that copy's length.
        assertTrue(new File(cloud.dir(), "d.wav").delete());
        Steps.tapSong(activity, 2);
        assertTrue(activity.getMusicPlayerServiceBinder().isPlaying());
        assertEquals(3000, activity.getMusicPlayerServiceBinder().duration());
    }

    @Test
    public void withoutFreeSpaceNothingIsDownloaded() throws Exception {
        Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        ShadowStatFs.registerStats("/", 1000000, 1, 1); // the device has 4 KB free
        Steps.row(activity, 2).findViewById(R.id.id_album_list_cloud).performClick();
        Host.settle(2000);

        assertEquals(activity.getString(R.string.message_no_enough_space), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", downloaded(activity).keySet().toString());
        // Row icons stay as they were before the click: the first two rows false, the last two
        // true.
        assertEquals("[false, false, true, true]", Steps.icons(activity));
    }

    /** The files under the download location, by name. */
    private static TreeMap<String, Path> downloaded(MainActivity activity) throws Exception {
        // Walks the tree recursively and keeps only regular files; the TreeMap sorts names, and a
        // duplicate name keeps the first path found. The try closes the walk's directory handles.
        try (Stream<Path> files = Files.walk(Paths.get(Sys.getDownloadStorageLocation(activity)))) {
            return files.filter(Files::isRegularFile).collect(Collectors.toMap(
                    p -> p.getFileName().toString(), p -> p, (a, b) -> a, TreeMap::new));
        }
    }
}
