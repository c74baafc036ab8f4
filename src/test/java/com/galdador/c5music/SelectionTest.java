/*
 * Writes six device songs with known tags, launches the phone's main screen and drives
 * multi-select: long presses and taps pick rows, menu items act on them and the delete dialog is
 * answered. Results are checked in three places: the rows shown, the count of MediaStore audio
 * rows and whether each song's file still exists. Play selection hands the chosen songs to
 * MusicPlayerService, which is read after the player activity it asked for is started. The helpers
 * read mActivity, so start, or the cloud test's own setup, has to run first.
 */
package com.galdador.c5music;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.AbsListView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Multi-select, select all, play selection, delete, details and the quick context menu on a phone. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    /**
     * Set by start or by the cloud test; each helper reaches the list through it.
     */
    private MainActivity mActivity;
    /**
     * The files start creates, indexed like the songs, so a test can check which of them remain.
     */
    private final File[] mFiles = new File[6];

    /** Songs 0..5 on albums 0,0,1,1,2,2 by Ann,Ann,Ann,Ann,Bob,Bob, of 2..7 seconds. */
    private void start() throws Exception {
        Music music = new Music("device");
        for (int i = 0; i < 6; i++) {
            // For i = 3: t3.wav titled Song 3 by Ann on Album 1 (3 / 2), track 2 (3 % 2 + 1), 5
            // seconds long (2 + 3), as the details test expects.
            mFiles[i] = music.add("t" + i + ".wav", "Song " + i, i < 4 ? "Ann" : "Bob", "Album " + i / 2, "Rock",
                    i % 2 + 1, 2 + i);
        }
        // The device folder property must point at these files before Host.install.
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        Host.install();
        mActivity = Host.launch(MainActivity.class);
    }

    private AbsListView list() {
        return Steps.list(mActivity);
    }

    private void tap(int pos) {
        Steps.tap(list(), pos, 1000);
    }

    private void longPress(int pos) {
        Steps.longPress(list(), pos, 300);
    }

    private void answerDelete(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the delete dialog is the one showing before pressing, so a different dialog
        // fails here.
        assertTrue(Screen.texts(d.getWindow().getDecorView()).startsWith("Delete | Delete the selected items?"));
        // button is AlertDialog.BUTTON_POSITIVE to confirm or BUTTON_NEGATIVE to cancel.
        d.getButton(button).performClick();
        // The settle lets the list, the store and the files catch up before anything is checked.
        Host.settle(3000);
    }

    private int storeRows() {
        // Counts every row of the external audio table, that is, the songs the store still knows.
        try (Cursor c = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    private MusicPlayerService openedPlayer() {
        // Starts the activity the selection asked for as the player, then returns the service it
        // drives.
        Steps.player(shadowOf(mActivity).getNextStartedActivity(), 2000);
        return Steps.service();
    }

    private String lastDialog() {
        List<String> dialogs = Screen.dialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    @Test
    public void twoSelectedSongsAreDeletedFromTheListTheStoreAndTheFolder() throws Exception {
        start();
        // The long press on row 1 starts multi-select with Song 1; tapping row 2 adds Song 2.
        longPress(1);
        tap(2);
        Steps.menu(mActivity, Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 songs were deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.getActionBarHandler().isMultiSelect());
        assertEquals(4, Steps.rows(mActivity).size());
        // With Songs 1 and 2 gone, the second row is Song 3.
        assertTrue(Steps.rows(mActivity).get(1).startsWith("Song 3"));
        assertEquals(4, storeRows());
        assertFalse(mFiles[1].exists() || mFiles[2].exists());
    }

    @Test
    public void cancellingTheDeleteDialogDeletesNothing() throws Exception {
        start();
        longPress(1);
        Steps.menu(mActivity, Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(6, Steps.rows(mActivity).size());
        assertEquals(6, storeRows());
        assertTrue(mFiles[1].exists());
    }

    @Test
    public void deletingAnAlbumOrAnArtistDeletesTheirSongs() throws Exception {
        start();
        // Drawer entry 3 lists albums; Album 0 in row 0 holds Songs 0 and 1.
        Steps.drawer(mActivity, 3, 2000);
        longPress(0);
        Steps.menu(mActivity, Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Album 1 | Ann , 2 songs, Album 2 | Bob , 2 songs]", Steps.rows(mActivity).toString());
        // Entry 5 lists artists; row 1 is Bob, whose Songs 4 and 5 make up Album 2.
        Steps.drawer(mActivity, 5, 2000);
        longPress(1);
        Steps.menu(mActivity, Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Ann | 1 album , 2 songs]", Steps.rows(mActivity).toString());
        assertEquals(2, storeRows());
        // Only Album 1's Songs 2 and 3 survive, so 2 store rows remain.
        assertTrue(mFiles[2].exists() && mFiles[3].exists());
        assertFalse(mFiles[0].exists() || mFiles[1].exists() || mFiles[4].exists() || mFiles[5].exists());
    }

    @Test
    public void aSongDeletedOnItsAlbumScreenLeavesTheAlbum() throws Exception {
        start();
        Steps.drawer(mActivity, 3, 2000);
        // Tapping Album 2 opens its screen, where row 0 is the album summary, so row 2 is its
        // second song, Song 5.
        tap(2);
        longPress(2);
        Steps.menu(mActivity, Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        // The summary now counts one song, and Song 4 remains at 6 seconds (2 + 4).
        assertEquals("[Album 2 | Bob | 1 song , 00:06, Song 4 | 00:06]", Steps.rows(mActivity).toString());
        assertFalse(mFiles[5].exists());
        assertEquals(5, storeRows());
    }

    @Test
    public void selectAllOnTheAlbumsPlaysEverySong() throws Exception {
        start();
        Steps.drawer(mActivity, 3, 2000);
        longPress(0);
        // The spinner in the selection bar offers Select all.
        mActivity.findViewById(R.id.layout_spinner).performClick();
        Steps.popup("Select all", 1000);
        // This menu id is the one that plays the selection.
        Steps.menu(mActivity, Def.MENU_ITEM_SLIDESHOW);
        MusicPlayerService player = openedPlayer();
        // All six songs are queued, starting with Song 0.
        assertEquals(6, player.getTotalTrackNumber());
        assertEquals("Song 0", player.getCurrentAudioInfo().title);
    }

    @Test
    public void twoSelectedSongsArePlayed() throws Exception {
        start();
        // Song 4 is picked first and Song 2 second, yet Song 2 is expected to play first, the
        // earlier of the two in the list.
        longPress(4);
        tap(2);
        Steps.menu(mActivity, Def.MENU_ITEM_SLIDESHOW);
        MusicPlayerService player = openedPlayer();
        assertEquals(2, player.getTotalTrackNumber());
        assertEquals("Song 2", player.getCurrentAudioInfo().title);
    }

    @Test
    public void detailsShowTheSongsTags() throws Exception {
        start();
        longPress(3);
        Steps.menu(mActivity, Def.MENU_ITEM_DETAILS);
        // Expected values follow from start for Song 3: Ann, 5 seconds, track 2, Album 1.
        assertTrue(lastDialog(), lastDialog().startsWith(
                "Details | Title | Song 3 | Artist | Ann | Duration | 00:05 | Track number | 2 | Album | Album 1 |"));
    }

    @Test
    public void theSearchResultsQuickMenuShowsDetailsAndDeletes() throws Exception {
        start();
        Steps.menu(mActivity, Def.MENU_ITEM_SEARCH);
        // "Song" matches all six titles; row 0 is the Songs header, so row 2 is Song 1.
        Steps.type(mActivity, "Song");
        Host.settle(500);
        longPress(2);
        Steps.popup("View details", 1000);
        assertTrue(lastDialog(), lastDialog().startsWith("Details | Title | Song 1 | Artist | Ann | Duration | 00:03"));
        longPress(2);
        Steps.popup("Delete", 1000);
        // The first Delete is cancelled and the file must stay; the second is confirmed.
        answerDelete(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(mFiles[1].exists());
        longPress(2);
        Steps.popup("Delete", 1000);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertFalse(mFiles[1].exists());
        assertEquals(5, storeRows());
        // The header count drops from 6 to 5.
        assertEquals("Songs , 5 items", Steps.rows(mActivity).get(0));
    }

    @Test
    public void aDeleteWaitsForTheSelectedRowsStillLoadingThenRuns() throws Exception {
        start();
        // A zero allowance returns before the albums load, so the loop below can catch the rows
        // while still empty.
        Steps.drawer(mActivity, 3, 0);
        // Runs the main thread's messages one by one until the albums are placeholders still to load.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !(list().getCount() == 3 && list().getAdapter().getItem(0) == null); ) {
            // When no message is queued, sleeps briefly so background loading can post more; the
            // loop also gives up after 5 seconds.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Zero allowances here, and a direct menu call, keep the rows unloaded while the selection
        // and delete are made.
        Steps.longPress(list(), 0, 0);
        mActivity.findViewById(R.id.layout_spinner).performClick();
        Steps.popupRow("Select all").performClick();
        // Picks the delete item through onMenuItemSelected with the action bar's own menu item,
        // with no waiting before it.
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                mActivity.getActionBarHandler().getMenu().findItem(Def.MENU_ITEM_DELETE));
        // While the selected rows are still loading, the dialog ends with Loading….
        assertTrue(lastDialog(), lastDialog().endsWith("Loading…"));
        Host.settle(2000);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        // Once loaded, select all covered all six songs, and none remain in the store.
        assertEquals("6 songs were deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storeRows());
    }

    @Test
    public void aCloudSongAndADeviceSongAreDeletedFromTheirFolders() throws Exception {
        // One device song plus the cloud PC's songs; the cloud folder keeps its tags in tags.tsv.
        Music device = new Music("device");
        File zulu = device.add("z.wav", "Zulu", "Zed", "Last", "Pop", 1, 3);
        System.setProperty(MediaFolder.DEVICE, device.dir().getPath());
        Music cloud = Steps.songs("cloud", MediaFolder.CLOUD_PC, 3, 3);
        File alpha = new File(cloud.dir(), "a.wav");
        // Signs in and skips manual import, then lets the combined list load.
        mActivity = Steps.startSignedIn(R.id.manual_import_skip, 3000).get();
        Host.settle(2000);
        // Rows 0 and 2 are picked; the expected survivor, Beta, sits between them in row 1.
        longPress(0);
        tap(2);
        Steps.menu(mActivity, Def.MENU_ITEM_DELETE);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a cloud song selected, the confirmation adds a note about the cloud PC.
        assertTrue(Screen.texts(d.getWindow().getDecorView()).contains("They are also deleted from your cloud PC."));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(3000);
        assertEquals("[Beta | First , Ann , 00:03]", Steps.rows(mActivity).toString());
        assertFalse(alpha.exists() || zulu.exists());
        // The cloud song is also gone from the folder's tags.tsv, not only as a file.
        assertFalse(new String(Files.readAllBytes(new File(cloud.dir(), "tags.tsv").toPath())).contains("Alpha"));
    }
}
