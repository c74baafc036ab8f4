/*
 * Tests of the signed-in main screen when music lives both on the device and on a cloud PC. Each
 * test prepares the folders through Steps, starts the activity and then moves time forward with
 * Host.settle so that the app's threads and services can answer before the assertions. Toggles of
 * connectivity and cloud PC state come from the platform's shadow and from the CloudPc helper, and
 * Steps.leave runs after every test to tear down what the test set up.
 */
package com.galdador.c5music;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.galdador.aop.serviceclient.CloudPc;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.utility.Def;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud PC's library beside the device's, streaming, refresh, wake-up, banner. */
@RunWith(RobolectricTestRunner.class)
public class CloudPcTest {
    /**
     * Runs after failed tests too, so one test's leftovers do not leak into the next.
     */
    @After
    public void leave() {
        Steps.leave();
    }

    @Test
    public void theLibraryListsBothKindsAndACloudSongStreamsFromTheCloudPc() throws Exception {
        Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();

        // The flags line up with the titles. Echo, added to the cloud folder in the refresh test,
        // also gets true, so the last two songs here are the cloud PC's.
        assertEquals("[Alpha, Beta, Cirrus, Delta]", Steps.titles(activity));
        assertEquals("[false, false, true, true]", Steps.icons(activity));

        // Position 2 is Cirrus, the first of the cloud songs.
        MusicPlayer player = Steps.tapSong(activity, 2);
        String url = Steps.service().getCurrentAudioInfo().url;
        // The stream goes through the loopback address on any port, with the cloud PC id written
        // as 16 zero-padded hex digits; for example, id 255 becomes 00000000000000ff.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/cloudpc/"
                + String.format("%016x", activity.getCloudPCId()) + "/content/.*\\.wav"));
        assertTrue(activity.getMusicPlayerServiceBinder().isPlaying());
        // The duration comes from the file's header, read over HTTP from the proxy agent.
        assertEquals(3000, activity.getMusicPlayerServiceBinder().duration());
        assertTrue(Screen.texts(player.getWindow().getDecorView()).contains("Cirrus"));
    }

    @Test
    public void anAsleepCloudPcIsWokenBeforeTheSongPlays() throws Exception {
        Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        CloudPc.setState(activity, CloudPc.STATE_ASLEEP);
        // The short settle lets the app see the new state before the tap.
        Host.settle(200);

        // Position 3 is Delta, a cloud song, so playing it needs the sleeping PC.
        Steps.click(activity, 3);
        assertTrue(Screen.dialogs().toString(), Screen.dialogs().toString().contains("Waking up"));
        // The wake-up has up to a second; after it the dialog must be gone and the player must
        // have started.
        Host.settle(1000);

        assertEquals(CloudPc.STATE_ONLINE, CloudPc.state(activity));
        assertFalse(Screen.dialogs().toString(), Screen.dialogs().toString().contains("Waking up"));
        Steps.started(activity, MusicPlayer.class);
    }

    @Test
    public void aTrackAddedToTheCloudPcIsListedAfterPullToRefresh() throws Exception {
        Music cloud = Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        // The track is added after start-up, so only a refresh can list it.
        cloud.add("e.wav", "Echo", "Cy", "Sky", "Jazz", 3, 2);

        // Wall-clock time, because Host.settle runs in real time.
        long start = System.currentTimeMillis();
        pull(Steps.list(activity));
        Host.settle(100);
        // The sync waits a moment for more changes, but not on the screen's thread.
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertTrue(activity.getPullToRefreshAttacher().isRefreshing());
        // Up to 6 seconds for the sync to finish and the spinner to stop.
        Host.settle(6000);
        assertFalse(activity.getPullToRefreshAttacher().isRefreshing());

        assertEquals("[Alpha, Beta, Cirrus, Delta, Echo]", Steps.titles(activity));
        assertEquals("[false, false, true, true, true]", Steps.icons(activity));
    }

    @Test
    public void aCloudSongDoesNotPlayWhileOfflineOrWhileTheCloudPcIsUnreachable() throws Exception {
        Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored for the second half of the test.
        NetworkInfo network = cm.getActiveNetworkInfo();

        // With no active network, the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Steps.click(activity, 2);
        Host.settle(500);
        assertEquals(activity.getString(R.string.client_offline), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, but now the cloud PC itself is marked unreachable.
        CloudPc.setState(activity, CloudPc.STATE_UNREACHABLE);
        Host.settle(200);
        Steps.click(activity, 2);
        Host.settle(500);
        assertEquals(activity.getString(R.string.cloud_pc_unreachable), ShadowToast.getTextOfLatestToast());
        // Neither tap may have opened the player.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutACloudPcTheBannerOffersToConnectOne() throws Exception {
        Steps.songs("device", MediaFolder.DEVICE, 3);
        // With the property cleared, no cloud folder exists, so only device songs are listed.
        System.clearProperty(MediaFolder.CLOUD_PC);
        MainActivity activity = Steps.startSignedIn(0).get();

        View banner = activity.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(activity.getString(R.string.banner_message), Screen.texts(banner));
        banner.performClick();
        // The banner opens the connect screen while the library stays device-only.
        Steps.started(activity, ConnectDeviceActivity.class);
        assertEquals("[Alpha]", Steps.titles(activity));

        // The user links a computer: the cloud service finds it and tells the app.
        System.setProperty(MediaFolder.CLOUD_PC, new Music("cloud").dir().getPath());
        CloudPc.announce(activity);
        Host.settle(1000);
        // Once the cloud PC is announced, the banner hides itself.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void searchDoesNotRestartTheAppWhenTheCloudServiceFindsNoCloudPc() throws Exception {
        Steps.songs("device", MediaFolder.DEVICE, 3);
        System.clearProperty(MediaFolder.CLOUD_PC);
        MainActivity activity = Steps.startSignedIn(0).get();
        // The cloud service finds that the user has no cloud PC: it stores -1 and tells the app.
        CloudPc.announce(activity);
        Host.settle(1000);

        Steps.menu(activity, Def.MENU_ITEM_SEARCH);
        // The search must keep the activity running instead of restarting the app.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theWakeUpDialogGoesWithThePlayerClosedBeforeTheCloudPcAnswers() throws Exception {
        Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        Steps.click(activity, 2);
        Host.settle(500);
        // The player is opened on a cloud song first, so pressing next needs the cloud PC again.
        ActivityController<MusicPlayer> player = Steps.player(Steps.started(activity, MusicPlayer.class), 3000);
        CloudPc.setState(activity, CloudPc.STATE_ASLEEP);
        Host.settle(200);

        // Next is pressed while the cloud PC is asleep.
        player.get().findViewById(R.id.btn_next).performClick();
        // The dialog shows; the cloud PC's answer waits on the screen's thread behind it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(Screen.dialogs().toString(), Screen.dialogs().toString().contains("Loading"));
        // The player is torn down before the queued answer runs; the dialog must still go away
        // afterwards.
        player.pause().stop().destroy();
        Host.settle(1000);
        assertFalse(Screen.dialogs().toString(), Screen.dialogs().toString().contains("Loading"));
    }

    /** A finger pulls the list down from its top by its height. */
    private static void pull(AbsListView list) {
        // Every event shares down time t, as the events of one gesture must.
        long t = SystemClock.uptimeMillis();
        float bottom = list.getHeight();
        // The gesture starts 1 px below the list's top, where a pull-to-refresh begins.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
        // A single move of the list's full height within 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, bottom, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, bottom, 0));
    }
}
