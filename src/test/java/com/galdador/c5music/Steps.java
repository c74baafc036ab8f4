package com.galdador.c5music;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.c5music.activity.ImportMusicActivity;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.widget.MusicWidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps a user takes that the tests share: folders, signing in and starting, taps, menus, what shows. */
final class Steps {
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    private static final String[][] SONGS = {
            {"a.wav", "Alpha", "Ann", "First", "Rock", "1"},
            {"b.wav", "Beta", "Ann", "First", "Rock", "2"},
            {"c.wav", "Gamma", "Bob", "Second", "Jazz", "1"}};
    private static ActivityController<MainActivity> sMain;

    private Steps() {
    }

    // ---- folders and the app's start

    /** Alpha, Beta, Gamma (as many as seconds given, each that long) in a new folder set as that folder setting. */
    static Music songs(String name, String setting, int... seconds) throws IOException {
        Music music = new Music(name);
        for (int i = 0; i < seconds.length; i++) {
            String[] s = SONGS[i];
            music.add(s[0], s[1], s[2], s[3], s[4], Integer.parseInt(s[5]), seconds[i]);
        }
        System.setProperty(setting, music.dir().getPath());
        return music;
    }

    /** A device folder (Alpha, Beta) and a cloud-PC folder (Cirrus, Delta); returns the cloud PC's. */
    static Music folders() throws IOException {
        songs("device", MediaFolder.DEVICE, 3, 3);
        Music cloud = new Music("cloud");
        cloud.add("c.wav", "Cirrus", "Cy", "Sky", "Jazz", 1, 3);
        cloud.add("d.wav", "Delta", "Cy", "Sky", "Jazz", 2, 3);
        System.setProperty(MediaFolder.CLOUD_PC, cloud.dir().getPath());
        return cloud;
    }

    /** Starts the app signed out; it asks for the welcome page. */
    static MainActivity startSignedOut() {
        Host.install();
        MainActivity main = Host.launch(MainActivity.class);
        next(main, WelcomePageActivity.class, MainActivity.REQUEST_SHOW_WELCOME_PAGE);
        return main;
    }

    /** {@link #startSignedIn(int, long)} waiting 5 s for the import page and after it. */
    static ActivityController<MainActivity> startSignedIn(int importButton) {
        return startSignedIn(importButton, 5000);
    }

    /**
     * Signs in through the welcome and sign-in pages, then starts the app. When the first start
     * opens the import page, the user waits ms for it, taps the given button (0: no page is
     * expected) and waits ms again.
     */
    static ActivityController<MainActivity> startSignedIn(int importButton, long ms) {
        Host.install();
        signIn("Pat");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        sMain = main;
        Host.settle(3000);
        IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        if (importButton == 0) {
            assertNull(next);
            return main;
        }
        assertEquals(ImportMusicActivity.class.getName(), next.intent.getComponent().getClassName());
        main.pause().stop();
        ActivityController<ImportMusicActivity> page = Robolectric.buildActivity(ImportMusicActivity.class,
                next.intent).setup();
        Host.settle(ms);
        page.get().findViewById(importButton).performClick();
        main.restart();
        shadowOf(main.get()).receiveResult(next.intent, shadowOf(page.get()).getResultCode(), null);
        main.resume();
        page.pause().stop().destroy();
        Host.settle(ms);
        shadowOf(main.get()).clearNextStartedActivities();
        return main;
    }

    /** The user leaves the app: the main screen startSignedIn started is destroyed (its statics are cleared). */
    static void leave() {
        if (sMain != null) {
            sMain.pause().stop().destroy();
            sMain = null;
        }
    }

    /** Types the name on the sign-in page the welcome page opens and taps "Sign in". */
    private static void signIn(String name) {
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        Host.settle(100);
        IntentForResult page = shadowOf(welcome).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, page.intent).setup().get();
        ((EditText) find(signIn.getWindow().getDecorView(), "Name")).setText(name);
        find(signIn.getWindow().getDecorView(), "Sign in").performClick();
        shadowOf(welcome).receiveResult(page.intent, shadowOf(signIn).getResultCode(), null);
        Host.settle(100);
    }

    // ---- started screens

    /** The activity from started last, which must be of that class. */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity from started for a result, which must be of that class and request code. */
    static IntentForResult next(Activity from, Class<?> cls, int requestCode) {
        IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(cls.getSimpleName() + " not started", r);
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    /** Opens the player screen of that intent and settles ms. */
    static ActivityController<MusicPlayer> player(Intent intent, long ms) {
        ActivityController<MusicPlayer> player = Robolectric.buildActivity(MusicPlayer.class, intent).setup();
        Host.settle(ms);
        Host.settleUntil(() -> service() != null && service().getCurrentAudioInfo() != null, 10000);
        return player;
    }

    /** Taps a song of the list shown and opens the player it starts. */
    static MusicPlayer tapSong(MainActivity activity, int pos) {
        click(activity, pos);
        Host.settle(500);
        return player(started(activity, MusicPlayer.class), 3000).get();
    }

    // ---- lists, menus and popups

    /** The first list or grid the screen shows. */
    static AbsListView list(Activity activity) {
        return Screen.lists(activity.findViewById(R.id.details)).get(0);
    }

    /** Taps a row and settles ms (0: not at all). */
    static void tap(AbsListView list, int pos, long ms) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        if (ms > 0) {
            Host.settle(ms);
        }
    }

    /** Taps a row and settles 1.5 s. */
    static void tap(AbsListView list, int pos) {
        tap(list, pos, 1500);
    }

    /** Taps a row of the list shown, without waiting. */
    static void click(MainActivity activity, int pos) {
        tap(list(activity), pos, 0);
    }

    /** Long-presses a row and settles ms (0: not at all). */
    static void longPress(AbsListView list, int pos, long ms) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
        if (ms > 0) {
            Host.settle(ms);
        }
    }

    /** Long-presses a row and taps the item of that text in the quick context menu. */
    static void contextMenu(AbsListView list, int pos, String item) {
        longPress(list, pos, 300);
        popup(item, 2000);
    }

    /** Taps a row of the navigation drawer and settles ms (0: not at all). */
    static void drawer(Activity activity, int pos, long ms) {
        tap(activity.findViewById(R.id.left_drawer), pos, ms);
    }

    /** A drawer row, then the half second on the clock before the drawer takes taps again. */
    static void drawerAndWait(Activity activity, int pos, long ms) {
        drawer(activity, pos, ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.settle(ms);
    }

    /** Picks a shown item of the action bar's menu, as Android dispatches it. */
    static void menu(MainActivity activity, int id) {
        MenuItem item = activity.getActionBarHandler().getMenu().findItem(id);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Host.settle(1000);
    }

    /** The row of that text in the popup showing now (the quick context menu or the multi-select title's). */
    static View popupRow(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + Screen.texts(rows));
    }

    /** Taps the row of that text in the popup showing now and settles ms. */
    static void popup(String text, long ms) {
        popupRow(text).performClick();
        Host.settle(ms);
    }

    /** Types into the search bar and waits 1.5 s. */
    static void type(MainActivity activity, String text) {
        activity.getActionBarHandler().getSearchInputBar().setText(text);
        Host.settle(1500);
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

    // ---- what shows

    /** The first text of each row. */
    static List<String> titles(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (String row : Screen.rows(list)) {
            out.add(row.split(" \\| ")[0]);
        }
        return out;
    }

    /** The rows of the list shown, each as its texts. */
    static List<String> rows(Activity activity) {
        return Screen.rows(list(activity));
    }

    /** The titles of the rows of the list shown. */
    static String titles(MainActivity activity) {
        return titles(list(activity)).toString();
    }

    /** The row of the list shown, as its adapter makes it. */
    static View row(MainActivity activity, int pos) {
        AbsListView list = list(activity);
        return list.getAdapter().getView(pos, null, list);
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

    /** The cloud icons of the list shown. */
    static String icons(MainActivity activity) {
        return cloudIcons(list(activity)).toString();
    }

    /** The texts of the tablet's player panel. */
    static String panel(MainActivity activity) {
        return Screen.texts(activity.findViewById(R.id.id_music_player));
    }

    // ---- playback

    /** The player service the host runs. */
    static MusicPlayerService service() {
        return Host.running(MusicPlayerService.class);
    }

    /** The title of the song the player service was told to play, or null. */
    static String song() {
        return service().getCurrentAudioInfo() == null ? null : service().getCurrentAudioInfo().title;
    }

    /** The song playing once the service has had up to 10 s (the machine's load) to reach the expected one. */
    static String song(String expected) {
        Host.settleUntil(() -> expected.equals(song()), 10000);
        return song();
    }

    /** Places the home widget as the launcher does: binds an id to the provider and asks it to update. */
    static View placeWidget() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(app, MusicWidgetProvider.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
        Host.settle(500);
        return widget();
    }

    /** The home widget placed, as it shows now. */
    static View widget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(7);
    }

    /** Lets playback run for ms on the clock. */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle(300);
    }
}
