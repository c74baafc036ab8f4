package com.galdador.c5music;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.c5music.activity.ImportMusicActivity;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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
    private MainActivity mActivity;
    private final File[] mFiles = new File[6];

    /** Songs 0..5 on albums 0,0,1,1,2,2 by Ann,Ann,Ann,Ann,Bob,Bob, of 2..7 seconds. */
    private void start() throws Exception {
        Music music = new Music("device");
        for (int i = 0; i < 6; i++) {
            mFiles[i] = music.add("t" + i + ".wav", "Song " + i, i < 4 ? "Ann" : "Bob", "Album " + i / 2, "Rock",
                    i % 2 + 1, 2 + i);
        }
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        Host.install();
        mActivity = Host.launch(MainActivity.class);
    }

    private ListView list() {
        return (ListView) Screen.lists(mActivity.findViewById(R.id.details)).get(0);
    }

    private void tap(int pos) {
        ListView l = list();
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        Host.settle(1000);
    }

    private void longPress(int pos) {
        ListView l = list();
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(pos, null, l), pos, pos);
        Host.settle(300);
    }

    private void menu(int id) {
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mActivity.getActionBarHandler().getMenu().findItem(id));
        Host.settle(1000);
    }

    private void drawer(int pos) {
        ListView drawer = mActivity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, drawer.getAdapter().getItemId(pos));
        Host.settle(2000);
    }

    /** The row of the popup showing now (the multi-select title's or the quick context menu). */
    private View popupRow(String text) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + Screen.texts(rows));
    }

    private void popup(String text) {
        popupRow(text).performClick();
        Host.settle(1000);
    }

    private void answerDelete(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(d.getWindow().getDecorView()).startsWith("Delete | Delete the selected items?"));
        d.getButton(button).performClick();
        Host.settle(3000);
    }

    private int storeRows() {
        try (Cursor c = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    private MusicPlayerService openedPlayer() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        Robolectric.buildActivity(MusicPlayer.class, intent).setup();
        Host.settle(2000);
        return Host.running(MusicPlayerService.class);
    }

    private String lastDialog() {
        List<String> dialogs = Screen.dialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    @Test
    public void twoSelectedSongsAreDeletedFromTheListTheStoreAndTheFolder() throws Exception {
        start();
        longPress(1);
        tap(2);
        menu(Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 songs were deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.getActionBarHandler().isMultiSelect());
        assertEquals(4, Screen.rows(list()).size());
        assertTrue(Screen.rows(list()).get(1).startsWith("Song 3"));
        assertEquals(4, storeRows());
        assertFalse(mFiles[1].exists() || mFiles[2].exists());
    }

    @Test
    public void cancellingTheDeleteDialogDeletesNothing() throws Exception {
        start();
        longPress(1);
        menu(Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(6, Screen.rows(list()).size());
        assertEquals(6, storeRows());
        assertTrue(mFiles[1].exists());
    }

    @Test
    public void deletingAnAlbumOrAnArtistDeletesTheirSongs() throws Exception {
        start();
        drawer(3);
        longPress(0);
        menu(Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Album 1 | Ann , 2 songs, Album 2 | Bob , 2 songs]", Screen.rows(list()).toString());
        drawer(5);
        longPress(1);
        menu(Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Ann | 1 album , 2 songs]", Screen.rows(list()).toString());
        assertEquals(2, storeRows());
        assertTrue(mFiles[2].exists() && mFiles[3].exists());
        assertFalse(mFiles[0].exists() || mFiles[1].exists() || mFiles[4].exists() || mFiles[5].exists());
    }

    @Test
    public void aSongDeletedOnItsAlbumScreenLeavesTheAlbum() throws Exception {
        start();
        drawer(3);
        tap(2);
        longPress(2);
        menu(Def.MENU_ITEM_DELETE);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Album 2 | Bob | 1 song , 00:06, Song 4 | 00:06]", Screen.rows(list()).toString());
        assertFalse(mFiles[5].exists());
        assertEquals(5, storeRows());
    }

    @Test
    public void selectAllOnTheAlbumsPlaysEverySong() throws Exception {
        start();
        drawer(3);
        longPress(0);
        mActivity.findViewById(R.id.layout_spinner).performClick();
        popup("Select all");
        menu(Def.MENU_ITEM_SLIDESHOW);
        MusicPlayerService player = openedPlayer();
        assertEquals(6, player.getTotalTrackNumber());
        assertEquals("Song 0", player.getCurrentAudioInfo().title);
    }

    @Test
    public void twoSelectedSongsArePlayed() throws Exception {
        start();
        longPress(4);
        tap(2);
        menu(Def.MENU_ITEM_SLIDESHOW);
        MusicPlayerService player = openedPlayer();
        assertEquals(2, player.getTotalTrackNumber());
        assertEquals("Song 2", player.getCurrentAudioInfo().title);
    }

    @Test
    public void detailsShowTheSongsTags() throws Exception {
        start();
        longPress(3);
        menu(Def.MENU_ITEM_DETAILS);
        assertTrue(lastDialog(), lastDialog().startsWith(
                "Details | Title | Song 3 | Artist | Ann | Duration | 00:05 | Track number | 2 | Album | Album 1 |"));
    }

    @Test
    public void theSearchResultsQuickMenuShowsDetailsAndDeletes() throws Exception {
        start();
        menu(Def.MENU_ITEM_SEARCH);
        mActivity.getActionBarHandler().getSearchInputBar().setText("Song");
        Host.settle(2000);
        longPress(2);
        popup("View details");
        assertTrue(lastDialog(), lastDialog().startsWith("Details | Title | Song 1 | Artist | Ann | Duration | 00:03"));
        longPress(2);
        popup("Delete");
        answerDelete(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(mFiles[1].exists());
        longPress(2);
        popup("Delete");
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertFalse(mFiles[1].exists());
        assertEquals(5, storeRows());
        assertEquals("Songs , 5 items", Screen.rows(list()).get(0));
    }

    @Test
    public void aDeleteWaitsForTheSelectedRowsStillLoadingThenRuns() throws Exception {
        start();
        ListView drawer = mActivity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, drawer.getAdapter().getItemId(3));
        // Runs the main thread's messages one by one until the albums are placeholders still to load.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !(list().getCount() == 3 && list().getAdapter().getItem(0) == null); ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        ListView l = list();
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(0, null, l), 0, 0);
        mActivity.findViewById(R.id.layout_spinner).performClick();
        popupRow("Select all").performClick();
        mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                mActivity.getActionBarHandler().getMenu().findItem(Def.MENU_ITEM_DELETE));
        assertTrue(lastDialog(), lastDialog().endsWith("Loading…"));
        Host.settle(2000);
        answerDelete(AlertDialog.BUTTON_POSITIVE);
        assertEquals("6 songs were deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storeRows());
    }

    @Test
    public void aCloudSongAndADeviceSongAreDeletedFromTheirFolders() throws Exception {
        Music device = new Music("device");
        File zulu = device.add("z.wav", "Zulu", "Zed", "Last", "Pop", 1, 3);
        Music cloud = new Music("cloud");
        File alpha = cloud.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        cloud.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        System.setProperty(MediaFolder.DEVICE, device.dir().getPath());
        System.setProperty(MediaFolder.CLOUD_PC, cloud.dir().getPath());
        Host.install();
        signIn();
        longPress(0);
        tap(2);
        menu(Def.MENU_ITEM_DELETE);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(d.getWindow().getDecorView()).contains("They are also deleted from your cloud PC."));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(3000);
        assertEquals("[Beta | First , Ann , 00:03]", Screen.rows(list()).toString());
        assertFalse(alpha.exists() || zulu.exists());
        assertFalse(new String(Files.readAllBytes(new File(cloud.dir(), "tags.tsv").toPath())).contains("Alpha"));
    }

    /** Signs in through the welcome and sign-in pages, starts the app and skips the import page. */
    private void signIn() {
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        Host.settle(100);
        ShadowActivity.IntentForResult page = shadowOf(welcome).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, page.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            if (v instanceof EditText) {
                ((EditText) v).setText("Pat");
            } else if (v instanceof Button && ((Button) v).getText().toString().equals("Sign in")) {
                v.performClick();
            }
        }
        shadowOf(welcome).receiveResult(page.intent, shadowOf(signIn).getResultCode(), null);
        Host.settle(100);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = main.get();
        Host.settle(3000);
        Intent next = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        main.pause().stop();
        ActivityController<ImportMusicActivity> importPage = Robolectric.buildActivity(ImportMusicActivity.class, next).setup();
        Host.settle(3000);
        importPage.get().findViewById(R.id.manual_import_skip).performClick();
        main.restart();
        shadowOf(mActivity).receiveResult(next, shadowOf(importPage.get()).getResultCode(), null);
        main.resume();
        importPage.pause().stop().destroy();
        Host.settle(5000);
    }
}
