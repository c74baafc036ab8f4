package com.galdador.c5music;

import android.widget.ListView;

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

/** Issue 20: pin for offline, remove cache, show or hide online content. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    @After
    public void leave() {
        new CloudPcTest().leave();
    }

    @Test
    public void pinningAnAlbumDownloadsItsSongsAndRemoveCacheDeletesThem() throws Exception {
        Music cloud = CloudPcTest.folders();
        MainActivity activity = CloudPcTest.startSignedIn(R.id.manual_import_skip).get();
        drawer(activity, 3);
        assertEquals("[First, Sky]", CloudPcTest.titles(activity));
        assertEquals("[false, true]", CloudPcTest.icons(activity));

        CloudPcTest.row(activity, 1).findViewById(R.id.id_album_list_cloud).performClick();
        Host.settle(4000);

        assertEquals("[c.wav, d.wav]", downloaded(activity).keySet().toString());
        assertArrayEquals(Files.readAllBytes(new File(cloud.dir(), "d.wav").toPath()),
                Files.readAllBytes(downloaded(activity).get("d.wav")));
        assertEquals("[false, false]", CloudPcTest.icons(activity));
        drawer(activity, 1);
        assertEquals("[false, false, false, false]", CloudPcTest.icons(activity));

        drawer(activity, 3);
        CloudPcTest.longPress(activity, 1);
        CloudPcTest.menu(activity, Def.MENU_ITEM_REMOVE_CACHE);
        Host.settle(1000);

        assertEquals("[]", downloaded(activity).keySet().toString());
        assertEquals("[false, true]", CloudPcTest.icons(activity));
    }

    @Test
    public void hidingOnlineContentLeavesTheDeviceSongsAndThePinnedOnes() throws Exception {
        Music cloud = CloudPcTest.folders();
        MainActivity activity = CloudPcTest.startSignedIn(R.id.manual_import_skip).get();
        CloudPcTest.row(activity, 3).findViewById(R.id.id_album_list_cloud).performClick();
        Host.settle(3000);
        assertEquals("[d.wav]", downloaded(activity).keySet().toString());

        CloudPcTest.menu(activity, Def.MENU_ITEM_HIDE_CLOUD);
        Host.settle(2000);

        assertEquals("[Alpha, Beta, Delta]", CloudPcTest.titles(activity));
        // The pinned song plays from its copy on the device while the cloud PC is away.
        CloudPc.setState(activity, CloudPc.STATE_UNREACHABLE);
        assertTrue(new File(cloud.dir(), "d.wav").delete());
        CloudPcTest.tap(activity, 2);
        assertTrue(activity.getMusicPlayerServiceBinder().isPlaying());
        assertEquals(3000, activity.getMusicPlayerServiceBinder().duration());
    }

    @Test
    public void withoutFreeSpaceNothingIsDownloaded() throws Exception {
        CloudPcTest.folders();
        MainActivity activity = CloudPcTest.startSignedIn(R.id.manual_import_skip).get();
        ShadowStatFs.registerStats("/", 1000000, 1, 1); // the device has 4 KB free
        CloudPcTest.row(activity, 2).findViewById(R.id.id_album_list_cloud).performClick();
        Host.settle(2000);

        assertEquals(activity.getString(R.string.message_no_enough_space), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", downloaded(activity).keySet().toString());
        assertEquals("[false, false, true, true]", CloudPcTest.icons(activity));
    }

    private static void drawer(MainActivity activity, int pos) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, drawer.getAdapter().getItemId(pos));
        Host.settle(2000);
    }

    /** The files under the download location, by name. */
    private static TreeMap<String, Path> downloaded(MainActivity activity) throws Exception {
        try (Stream<Path> files = Files.walk(Paths.get(Sys.getDownloadStorageLocation(activity)))) {
            return files.filter(Files::isRegularFile).collect(Collectors.toMap(
                    p -> p.getFileName().toString(), p -> p, (a, b) -> a, TreeMap::new));
        }
    }
}
