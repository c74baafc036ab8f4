package com.galdador.c5music;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.fragment.HomeSharedItemFrag;
import com.galdador.c5music.fragment.tablet.TMusicGridFrag;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 23: home shared (a DLNA media server) on a tablet, from the title's device popup. */
@RunWith(RobolectricTestRunner.class)
public class HomeSharedTest {
    private Music mServer;
    private Music mDevice;
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        mServer = new Music("dlna");
        mServer.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        mServer.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        mServer.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
        mDevice = new Music("device");
        mDevice.add("d.wav", "Delta", "Dan", "Home", "Pop", 1, 3);
        System.setProperty(MediaFolder.DLNA, mServer.dir().getPath());
        System.setProperty(MediaFolder.DEVICE, mDevice.dir().getPath());
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        Host.install();
        mActivity = Host.launch(MainActivity.class);
    }

    @Test
    public void theServerPickedInTheTitlePopupIsBrowsedAndItsSongPlaysFromIt() throws Exception {
        drawerRow(R.string.album);
        assertEquals("[Home]", titles(list()).toString());
        ListView popup = titlePopup();
        assertEquals(Arrays.asList("My library", mServer.dir().getName()), Screen.rows(popup));
        tap(popup, 1);
        assertEquals(mServer.dir().getName() + " | ▾", Screen.texts(mActivity.getSupportActionBar().getCustomView()));
        assertEquals("[First, Second]", titles(list()).toString());

        tap(list(), 0);
        assertTrue(top() instanceof HomeSharedItemFrag);
        assertEquals("[First , 2 songs , 00:06, Alpha, Beta]", titles(list()).toString());
        tap(list(), 2);
        MusicPlayerService service = Host.running(MusicPlayerService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentAudioInfo().url, service.getCurrentAudioInfo().url.matches("http://127\\.0\\.0\\.1:\\d+/dlna/b\\.wav"));
        assertEquals(3000, service.duration());

        mActivity.onBackPressed();
        Host.settle(1000);
        assertTrue(top() instanceof TMusicGridFrag);
        assertEquals("[First, Second]", titles(list()).toString());
        tap(titlePopup(), 0);
        assertEquals("[Home]", titles(list()).toString());
    }

    @Test
    public void aSongLongPressedInAnAlbumIsSavedToTheDevice() throws Exception {
        drawerRow(R.string.album);
        tap(titlePopup(), 1);
        tap(list(), 0);
        longPress(list(), 1, "Save");
        Host.settle(3000);

        File saved = new File(mDevice.dir(), "Alpha.wav");
        assertTrue(Arrays.toString(mDevice.dir().list()), saved.isFile());
        assertArrayEquals(Files.readAllBytes(new File(mServer.dir(), "a.wav").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anArtistsAlbumIsBrowsedIntoAndBackAndPlayedWholeFromItsMenu() throws Exception {
        drawerRow(R.string.artist);
        tap(titlePopup(), 1);
        assertEquals("[Ann, Bob]", titles(list()).toString());
        tap(list(), 0);
        assertEquals("[First]", titles(list()).toString());
        tap(list(), 0);
        assertEquals("[First , 2 songs , 00:06, Alpha, Beta]", titles(list()).toString());
        mActivity.onBackPressed();
        Host.settle(1000);
        assertEquals("[First]", titles(list()).toString());

        longPress(list(), 0, "View details");
        // the details sum up the songs the server has under the album
        assertTrue(Screen.dialogs().toString(), Screen.dialogs().get(1).startsWith(
                "First | Album artist | Ann | Duration | 00:06 | Number of songs | 2"));
        longPress(list(), 0, "Play");
        MusicPlayerService service = Host.running(MusicPlayerService.class);
        assertTrue(service.isPlaying());
        assertEquals("Alpha", service.getCurrentAudioInfo().title);
        assertTrue(service.getCurrentAudioInfo().url, service.getCurrentAudioInfo().url.endsWith("/dlna/a.wav"));
    }

    @Test
    public void aSearchWhileOnTheServerFindsAndPlaysTheServersSong() throws Exception {
        drawerRow(R.string.album);
        tap(titlePopup(), 1);
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(mActivity).getOptionsMenu().findItem(Def.MENU_ITEM_SEARCH));
        Host.settle(1000);
        mActivity.getActionBarHandler().getSearchInputBar().setText("Gam");
        // the app waits a second after the last key before it searches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.settle(2000);
        assertEquals("[Songs , 1 item, Gamma]", titles(list()).toString());

        tap(list(), 1);
        MusicPlayerService service = Host.running(MusicPlayerService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentAudioInfo().url, service.getCurrentAudioInfo().url.endsWith("/dlna/c.wav"));
    }

    // ---- what a user does and sees

    private void drawerRow(int id) {
        ListView drawer = mActivity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == id) {
                tap(drawer, i);
            }
        }
    }

    private ListView titlePopup() {
        mActivity.findViewById(R.id.action_button_title).performClick();
        Host.settle(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    private Object top() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.details);
    }

    private AbsListView list() {
        return Screen.lists(mActivity.findViewById(R.id.details)).get(0);
    }

    private static void tap(AbsListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        Host.settle(2000);
    }

    /** Long-presses a row and picks an entry of the menu it opens. */
    private static void longPress(AbsListView list, int pos, String entry) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
        Host.settle(300);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(Screen.texts(menu), click(menu, entry));
        Host.settle(2000);
    }

    private static boolean click(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Each row's first text. */
    private static List<String> titles(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (String row : Screen.rows(list)) {
            out.add(row.split(" \\| ")[0]);
        }
        return out;
    }
}
