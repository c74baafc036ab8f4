/*
 * Exercises browsing and playing from a home media server on a tablet. Before each test, a server
 * folder and a device folder holding one song are prepared, the device folder is passed to the app
 * by a system property, the tablet qualifiers are set, the host is installed and the main activity
 * is launched. Each test picks a drawer row by its string id, chooses the server in the title
 * popup, and then taps, long-presses or searches through Steps and Screen, settling after every
 * step so that the app's loads and streams can finish. The fields keep the two folders so that the
 * tests can compare files and names.
 */
package com.galdador.c5music;

import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupWindow;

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
import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home shared (a DLNA media server) on a tablet, from the title's device popup. */
@RunWith(RobolectricTestRunner.class)
public class HomeSharedTest {
    private Music mServer;
    private Music mDevice;
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        // The server's music; its folder name is what the popup and the title show.
        mServer = Steps.songs("dlna", MediaFolder.DLNA, 3, 3, 3);
        mDevice = new Music("device");
        mDevice.add("d.wav", "Delta", "Dan", "Home", "Pop", 1, 3);
        // Set before the activity is launched.
        System.setProperty(MediaFolder.DEVICE, mDevice.dir().getPath());
        // Qualifiers must be set before launch for the tablet layout to take effect.
        RuntimeEnvironment.setQualifiers(Steps.TABLET);
        Host.install();
        mActivity = Host.launch(MainActivity.class);
    }

    @Test
    public void theServerPickedInTheTitlePopupIsBrowsedAndItsSongPlaysFromIt() throws Exception {
        // The device's own library is shown first, with its single album Home.
        drawerRow(R.string.album);
        assertEquals("[Home]", Steps.titles(mActivity));
        ListView popup = titlePopup();
        // Row 0 is the device's library and row 1 is the server, named after its folder.
        assertEquals(Arrays.asList("My library", mServer.dir().getName()), Screen.rows(popup));
        Steps.tap(popup, 1, 2000);
        // The title now shows the server's name with the popup arrow.
        assertEquals(mServer.dir().getName() + " | ▾", Screen.texts(mActivity.getSupportActionBar().getCustomView()));
        assertEquals("[First, Second]", Steps.titles(mActivity));

        Steps.tap(Steps.list(mActivity), 0, 2000);
        assertTrue(top() instanceof HomeSharedItemFrag);
        // The album screen lists the album's header entries before its songs.
        assertEquals("[First , 2 songs , 00:06, Alpha, Beta]", Steps.titles(mActivity));
        // Position 2 plays the server's b.wav, streamed through a local port.
        Steps.tap(Steps.list(mActivity), 2, 2000);
        MusicPlayerService service = Steps.service();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentAudioInfo().url, service.getCurrentAudioInfo().url.matches("http://127\\.0\\.0\\.1:\\d+/dlna/b\\.wav"));
        // 3000 ms is the duration that Host.duration reads from the WAV header over HTTP. For
        // example, a byte rate of 16000 and 48000 data bytes give 48000 × 1000 / 16000 = 3000.
        assertEquals(3000, service.duration());

        // Back returns to the server's album grid, not to the device library.
        mActivity.onBackPressed();
        Host.settle(1000);
        assertTrue(top() instanceof TMusicGridFrag);
        assertEquals("[First, Second]", Steps.titles(mActivity));
        // Row 0 of the popup switches back to the device's library.
        Steps.tap(titlePopup(), 0, 2000);
        assertEquals("[Home]", Steps.titles(mActivity));
    }

    @Test
    public void aSongLongPressedInAnAlbumIsSavedToTheDevice() throws Exception {
        drawerRow(R.string.album);
        Steps.tap(titlePopup(), 1, 2000);
        Steps.tap(Steps.list(mActivity), 0, 2000);
        // The long-pressed row is Alpha, so the file must arrive as Alpha.wav.
        Steps.contextMenu(Steps.list(mActivity), 1, "Save");
        // The copy has up to 3 seconds.
        Host.settle(3000);

        File saved = new File(mDevice.dir(), "Alpha.wav");
        // On failure, the message lists what the device folder holds.
        assertTrue(Arrays.toString(mDevice.dir().list()), saved.isFile());
        // The saved file must be byte-for-byte the server's a.wav.
        assertArrayEquals(Files.readAllBytes(new File(mServer.dir(), "a.wav").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anArtistsAlbumIsBrowsedIntoAndBackAndPlayedWholeFromItsMenu() throws Exception {
        drawerRow(R.string.artist);
        Steps.tap(titlePopup(), 1, 2000);
        assertEquals("[Ann, Bob]", Steps.titles(mActivity));
        Steps.tap(Steps.list(mActivity), 0, 2000);
        assertEquals("[First]", Steps.titles(mActivity));
        Steps.tap(Steps.list(mActivity), 0, 2000);
        assertEquals("[First , 2 songs , 00:06, Alpha, Beta]", Steps.titles(mActivity));
        mActivity.onBackPressed();
        Host.settle(1000);
        assertEquals("[First]", Steps.titles(mActivity));

        Steps.contextMenu(Steps.list(mActivity), 0, "View details");
        // the details sum up the songs the server has under the album
        assertTrue(Screen.dialogs().toString(), Screen.dialogs().get(1).startsWith(
                "First | Album artist | Ann | Duration | 00:06 | Number of songs | 2"));
        // Playing the whole album starts at its first song, Alpha from a.wav.
        Steps.contextMenu(Steps.list(mActivity), 0, "Play");
        MusicPlayerService service = Steps.service();
        assertTrue(service.isPlaying());
        assertEquals("Alpha", service.getCurrentAudioInfo().title);
        assertTrue(service.getCurrentAudioInfo().url, service.getCurrentAudioInfo().url.endsWith("/dlna/a.wav"));
    }

    @Test
    public void aSearchWhileOnTheServerFindsAndPlaysTheServersSong() throws Exception {
        drawerRow(R.string.album);
        Steps.tap(titlePopup(), 1, 2000);
        // Selects the search menu item directly, as a tap on it would.
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                shadowOf(mActivity).getOptionsMenu().findItem(Def.MENU_ITEM_SEARCH));
        Host.settle(1000);
        mActivity.getActionBarHandler().getSearchInputBar().setText("Gam");
        // the app waits a second after the last key before it searches
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.settle(2000);
        // The result list has a header before Gamma, so Gamma sits at position 1.
        assertEquals("[Songs , 1 item, Gamma]", Steps.titles(mActivity));

        Steps.tap(Steps.list(mActivity), 1, 2000);
        MusicPlayerService service = Steps.service();
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentAudioInfo().url, service.getCurrentAudioInfo().url.endsWith("/dlna/c.wav"));
    }

    // ---- what a user does and sees

    private void drawerRow(int id) {
        ListView drawer = mActivity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // The drawer adapter's item ids are the rows' string resource ids; every row whose id
            // matches is tapped.
            if (drawer.getAdapter().getItemId(i) == id) {
                Steps.drawer(mActivity, i, 2000);
            }
        }
    }

    private ListView titlePopup() {
        mActivity.findViewById(R.id.action_button_title).performClick();
        Host.settle(300);
        // The popup is read from the application's shadow, since the title button opens it outside
        // the activity's views.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    private Object top() {
        // The fragment currently in the details container.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.details);
    }
}
