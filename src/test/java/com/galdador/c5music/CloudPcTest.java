package com.galdador.c5music;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.aop.serviceclient.CloudPc;
import com.galdador.c5music.activity.ImportMusicActivity;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 21: the cloud PC's library beside the device's, streaming, refresh, wake-up, banner. */
@RunWith(RobolectricTestRunner.class)
public class CloudPcTest {
    private static ActivityController<MainActivity> sMain;

    /** The user leaves the app: the main screen is destroyed (its statics are cleared then). */
    @After
    public void leave() {
        if (sMain != null) {
            sMain.pause().stop().destroy();
            sMain = null;
        }
    }

    @Test
    public void theLibraryListsBothKindsAndACloudSongStreamsFromTheCloudPc() throws Exception {
        folders();
        MainActivity activity = startSignedIn(R.id.manual_import_skip).get();

        assertEquals("[Alpha, Beta, Cirrus, Delta]", titles(activity));
        assertEquals("[false, false, true, true]", icons(activity));

        MusicPlayer player = tap(activity, 2);
        String url = Host.running(MusicPlayerService.class).getCurrentAudioInfo().url;
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/cloudpc/"
                + String.format("%016x", activity.getCloudPCId()) + "/content/.*\\.wav"));
        assertTrue(activity.getMusicPlayerServiceBinder().isPlaying());
        // The duration comes from the file's header, read over HTTP from the proxy agent.
        assertEquals(3000, activity.getMusicPlayerServiceBinder().duration());
        assertTrue(Screen.texts(player.getWindow().getDecorView()).contains("Cirrus"));
    }

    @Test
    public void anAsleepCloudPcIsWokenBeforeTheSongPlays() throws Exception {
        folders();
        MainActivity activity = startSignedIn(R.id.manual_import_skip).get();
        CloudPc.setState(activity, CloudPc.STATE_ASLEEP);
        Host.settle(200);

        click(activity, 3);
        assertTrue(Screen.dialogs().toString(), Screen.dialogs().toString().contains("Waking up"));
        Host.settle(1000);

        assertEquals(CloudPc.STATE_ONLINE, CloudPc.state(activity));
        assertFalse(Screen.dialogs().toString(), Screen.dialogs().toString().contains("Waking up"));
        assertEquals(MusicPlayer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTrackAddedToTheCloudPcIsListedAfterPullToRefresh() throws Exception {
        Music cloud = folders();
        MainActivity activity = startSignedIn(R.id.manual_import_skip).get();
        cloud.add("e.wav", "Echo", "Cy", "Sky", "Jazz", 3, 2);

        long start = System.currentTimeMillis();
        pull(songs(activity));
        Host.settle(100);
        // The sync waits a moment for more changes, but not on the screen's thread.
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertTrue(activity.getPullToRefreshAttacher().isRefreshing());
        Host.settle(6000);
        assertFalse(activity.getPullToRefreshAttacher().isRefreshing());

        assertEquals("[Alpha, Beta, Cirrus, Delta, Echo]", titles(activity));
        assertEquals("[false, false, true, true, true]", icons(activity));
    }

    @Test
    public void aCloudSongDoesNotPlayWhileOfflineOrWhileTheCloudPcIsUnreachable() throws Exception {
        folders();
        MainActivity activity = startSignedIn(R.id.manual_import_skip).get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, 2);
        Host.settle(500);
        assertEquals(activity.getString(R.string.client_offline), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        CloudPc.setState(activity, CloudPc.STATE_UNREACHABLE);
        Host.settle(200);
        click(activity, 2);
        Host.settle(500);
        assertEquals(activity.getString(R.string.cloud_pc_unreachable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutACloudPcTheBannerOffersToConnectOne() throws Exception {
        Music device = new Music("device");
        device.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        System.setProperty(MediaFolder.DEVICE, device.dir().getPath());
        System.clearProperty(MediaFolder.CLOUD_PC);
        MainActivity activity = startSignedIn(0).get();

        View banner = activity.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(activity.getString(R.string.banner_message), Screen.texts(banner));
        banner.performClick();
        assertEquals(ConnectDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[Alpha]", titles(activity));

        // The user links a computer: the cloud service finds it and tells the app.
        System.setProperty(MediaFolder.CLOUD_PC, new Music("cloud").dir().getPath());
        CloudPc.announce(activity);
        Host.settle(1000);
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---- steps a user takes, shared with the pin and import tests

    /** A device folder (Alpha, Beta) and a cloud-PC folder (Cirrus, Delta); returns the cloud PC's. */
    static Music folders() throws Exception {
        Music device = new Music("device");
        device.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        device.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        Music cloud = new Music("cloud");
        cloud.add("c.wav", "Cirrus", "Cy", "Sky", "Jazz", 1, 3);
        cloud.add("d.wav", "Delta", "Cy", "Sky", "Jazz", 2, 3);
        System.setProperty(MediaFolder.DEVICE, device.dir().getPath());
        System.setProperty(MediaFolder.CLOUD_PC, cloud.dir().getPath());
        return cloud;
    }

    /**
     * Signs in through the welcome and sign-in pages, then starts the app. When the first start
     * opens the import page, the user waits for it and taps the given button (0: none is expected).
     */
    static ActivityController<MainActivity> startSignedIn(int importButton) {
        Host.install();
        signIn("Pat");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        sMain = main;
        Host.settle(3000);
        ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        if (importButton == 0) {
            assertNull(next);
            return main;
        }
        assertEquals(ImportMusicActivity.class.getName(), next.intent.getComponent().getClassName());
        main.pause().stop();
        ActivityController<ImportMusicActivity> page = Robolectric.buildActivity(ImportMusicActivity.class,
                next.intent).setup();
        Host.settle(5000);
        page.get().findViewById(importButton).performClick();
        main.restart();
        shadowOf(main.get()).receiveResult(next.intent, shadowOf(page.get()).getResultCode(), null);
        main.resume();
        page.pause().stop().destroy();
        Host.settle(5000);
        shadowOf(main.get()).clearNextStartedActivities();
        return main;
    }

    static void signIn(String name) {
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        Host.settle(100);
        ShadowActivity.IntentForResult page = shadowOf(welcome).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, page.intent).setup().get();
        ((EditText) find(signIn.getWindow().getDecorView(), "Name")).setText(name);
        find(signIn.getWindow().getDecorView(), "Sign in").performClick();
        shadowOf(welcome).receiveResult(page.intent, shadowOf(signIn).getResultCode(), null);
        Host.settle(100);
    }

    /** The view under root that shows this text (or hint). */
    static TextView find(View root, String text) {
        if (root instanceof TextView && (text.equals(((TextView) root).getText().toString())
                || text.equals(String.valueOf(((TextView) root).getHint())))) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks an item of the action bar's menu, as Android dispatches it. */
    static void menu(MainActivity activity, int id) {
        MenuItem item = activity.getActionBarHandler().getMenu().findItem(id);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Host.settle(1000);
    }

    static AbsListView songs(MainActivity activity) {
        return Screen.lists(activity.findViewById(R.id.details)).get(0);
    }

    /** The titles of the rows of the list shown. */
    static String titles(MainActivity activity) {
        List<String> out = new ArrayList<>();
        for (String row : Screen.rows(songs(activity))) {
            out.add(row.split(" \\| ")[0]);
        }
        return out.toString();
    }

    static String icons(MainActivity activity) {
        return cloudIcons(songs(activity)).toString();
    }

    /** Whether each row shows the cloud icon (a song or album not on the device). */
    static List<Boolean> cloudIcons(AbsListView list) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(row.findViewById(R.id.id_album_list_cloud).getVisibility() == View.VISIBLE);
        }
        return out;
    }

    static void click(MainActivity activity, int pos) {
        songs(activity).performItemClick(row(activity, pos), pos, pos);
    }

    static void longPress(MainActivity activity, int pos) {
        songs(activity).getOnItemLongClickListener().onItemLongClick(songs(activity), row(activity, pos), pos, pos);
    }

    static View row(MainActivity activity, int pos) {
        return songs(activity).getAdapter().getView(pos, null, songs(activity));
    }

    /** Taps a song and opens the player it starts. */
    static MusicPlayer tap(MainActivity activity, int pos) {
        click(activity, pos);
        Host.settle(500);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), intent.getComponent().getClassName());
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        Host.settle(3000);
        return player;
    }

    /** A finger pulls the list down from its top by its height. */
    static void pull(AbsListView list) {
        long t = SystemClock.uptimeMillis();
        float bottom = list.getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, bottom, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, bottom, 0));
    }
}
