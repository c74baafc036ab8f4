/*
 * Drives the import that follows a signed-in start, and the later add-file flow, checking what
 * lands in the cloud folder against the device folder. Each test first builds both folders with
 * folders(). It then starts the app through one of three first-screen buttons: manual import,
 * quick import or skip. Results are read from the cloud folder's listing via cloudFiles() and from
 * the titles shown in the list. The upload-queue test pauses the queue before adding files, so the
 * queued rows can be checked before anything reaches the cloud.
 */
package com.galdador.c5music;

import android.content.Intent;
import android.widget.ListView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.utility.Def;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import standin.MediaFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Import after the first sign-in, add files to the cloud PC, the upload queue. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Folders rebuilt by folders() for each test; the cloud one starts with c.wav and d.wav, and
     * the device one holds Alpha, Beta and Gamma.
     */
    private Music mCloud;
    private Music mDevice;

    /**
     * JUnit runs this after each test, passed or failed.
     */
    @After
    public void leave() {
        Steps.leave();
    }

    @Test
    public void addFilesUploadsTheTwoChosenSongsToTheCloudPc() throws Exception {
        folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_content_btn).get();

        assertEquals("[Alpha, Beta, Gamma]", Steps.titles(activity));
        // Rows 0 and 2 are Alpha and Gamma; the listing below shows they arrive as a.wav and g.wav
        // next to the existing c.wav and d.wav.
        Steps.click(activity, 0);
        Steps.click(activity, 2);
        activity.findViewById(R.id.button_panel_right_button).performClick();
        Host.settle(8000);

        assertEquals("[a.wav, c.wav, d.wav, g.wav]", cloudFiles().toString());
        // Comparing the bytes of the device and cloud copies of g.wav shows the whole file was
        // uploaded, not just its name.
        assertArrayEquals(Files.readAllBytes(new File(mDevice.dir(), "g.wav").toPath()),
                Files.readAllBytes(new File(mCloud.dir(), "g.wav").toPath()));
        assertEquals("[Alpha, Beta, Cirrus, Delta, Gamma]", Steps.titles(activity));
        // After the sync the uploaded songs are cloud songs kept on the device: they can leave the
        // device (remove cache); a song of the device alone cannot.
        assertEquals("[true, false, true]", Arrays.asList(removable(activity, 0), removable(activity, 1),
                removable(activity, 4)).toString());
    }

    @Test
    public void importAllUploadsEveryDeviceSong() throws Exception {
        folders();
        // Quick import takes no picks, so all three device files, a.wav, b.wav and g.wav, join
        // c.wav and d.wav.
        MainActivity activity = Steps.startSignedIn(R.id.quick_import_content_btn).get();
        Host.settle(5000);

        assertEquals("[a.wav, b.wav, c.wav, d.wav, g.wav]", cloudFiles().toString());
        assertEquals("[Alpha, Beta, Cirrus, Delta, Gamma]", Steps.titles(activity));
    }

    @Test
    public void theUploadQueueListsTheSongsUntilTheyAreUploaded() throws Exception {
        folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        // The queue is paused and closed first, so the two songs added below stay queued and their
        // rows can be read.
        TransmissionFragActivity queue = uploadQueue(activity);
        button(queue, R.string.pause_all);
        queue.finish();

        Steps.menu(activity, Def.MENU_ITEM_ADD_FILE);
        Steps.click(activity, 0);
        Steps.click(activity, 1);
        activity.findViewById(R.id.button_panel_right_button).performClick();
        Host.settle(1000);

        queue = uploadQueue(activity);
        ListView rows = (ListView) Screen.lists(queue.getWindow().getDecorView()).get(0);
        // A TreeSet makes the check ignore queue order; the cloud still lacks a.wav and b.wav
        // because the queue is paused.
        assertEquals("[Alpha | First · Ann   …, Beta | First · Ann   …]", new TreeSet<>(Screen.rows(rows)).toString());
        assertEquals("[c.wav, d.wav]", cloudFiles().toString());

        button(queue, R.string.resume_all);
        Host.settle(5000);
        // An empty adapter shows that finished uploads leave the queue.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals("[a.wav, b.wav, c.wav, d.wav]", cloudFiles().toString());
    }

    /** Device songs Alpha, Beta, Gamma; the cloud PC holds Cirrus and Delta. */
    private void folders() throws Exception {
        mCloud = Steps.folders();
        mDevice = Steps.songs("device", MediaFolder.DEVICE, 3, 3);
        mDevice.add("g.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
    }

    /**
     * Sorted names of the cloud folder's files, without the MediaFolder.INDEX file, so toString
     * gives a stable list such as [c.wav, d.wav].
     */
    private TreeSet<String> cloudFiles() {
        TreeSet<String> names = new TreeSet<>(Arrays.asList(mCloud.dir().list()));
        names.remove(MediaFolder.INDEX);
        return names;
    }

    /** Whether a long press on the song offers Remove cache. */
    private static boolean removable(MainActivity activity, int pos) {
        Steps.longPress(Steps.list(activity), pos, 0);
        // The item's visibility is read while the long-press menu is up; Back comes only after
        // that.
        boolean shown = activity.getActionBarHandler().getMenu().findItem(Def.MENU_ITEM_REMOVE_CACHE).isVisible();
        activity.onBackPressed();
        Host.settle(300);
        return shown;
    }

    private static TransmissionFragActivity uploadQueue(MainActivity activity) {
        Steps.menu(activity, Def.MENU_ITEM_UPLOAD_QUEUE);
        // Robolectric records the started intent instead of opening the activity, so the queue is
        // built from that intent here.
        Intent intent = Steps.started(activity, TransmissionFragActivity.class);
        TransmissionFragActivity queue = Robolectric.buildActivity(TransmissionFragActivity.class, intent)
                .setup().get();
        Host.settle(500);
        return queue;
    }

    private static void button(TransmissionFragActivity queue, int text) {
        // Buttons are found by their shown text, taken from the string resource.
        Steps.find(queue.getWindow().getDecorView(), queue.getString(text)).performClick();
        Host.settle(500);
    }
}
