/*
 * Checks what the main screen lists on start under Robolectric. Songs written into a device folder
 * named by a system property appear as rows. A start with external storage unmounted shows the
 * no-card view until storage is mounted and a scan-finished broadcast arrives, and then the list
 * fills.
 */
package com.galdador.c5music;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;

import com.galdador.c5music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherListsTheDeviceSongsBehindTheExpiryDialog() throws Exception {
        // Three songs: the first two by Ann on First, the third by Bob on Second.
        Music music = new Music("device");
        music.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        music.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        music.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        Host.install();
        MainActivity activity = Host.launch(MainActivity.class);

        List<AbsListView> lists = Screen.lists(activity.findViewById(R.id.details));
        assertEquals(1, lists.size());
        List<String> rows = Screen.rows(lists.get(0));
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Alpha | First , Ann"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Beta"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Gamma | Second , Bob"));
        // A dialog is up at launch and its text carries the expiry date; the list is checked
        // beneath it.
        assertTrue(Screen.dialogs().toString(), Screen.dialogs().get(0).contains("2018/9/30"));
    }

    @Test
    public void aStartWithoutTheCardListsTheDeviceSongsOnceTheCardIsMountedAndScanned() throws Exception {
        // One 3-second song, Alpha.
        Steps.songs("device", MediaFolder.DEVICE, 3);
        Host.install();
        // Set before launch, so the first layout shows the no-card view.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity activity = Host.launch(MainActivity.class);
        View noCard = activity.findViewById(R.id.no_sdcard_wrapper);
        assertEquals(View.VISIBLE, noCard.getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The scan-finished broadcast for the card follows mounting; after settling, the no-card
        // view is gone and only Alpha is listed.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        Host.settle(2000);

        assertEquals(View.GONE, noCard.getVisibility());
        assertEquals("[Alpha]", Steps.titles(activity));
    }
}
