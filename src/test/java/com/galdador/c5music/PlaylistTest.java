/*
 * Exercises playlists through the main screen's drawer, list, menus and dialogs. The account is
 * signed in with a cloud PC of five songs and an empty device folder, both set up by start. Each
 * step is a user action followed by a wait. Results are read back from the list rows, the open
 * playlist's titles, the intent handed to the player, and the XML file the cloud PC keeps for a
 * playlist. Helpers wrap the repeated moves: a long press, a menu item, the positive dialog
 * button, adding the selection to a chooser row and dragging a row by its handle.
 */
package com.galdador.c5music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists, from the app's start, signed in with a cloud PC of five songs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The cloud PC's folder; cloudCopy reads playlist files from its playlists subfolder.
     */
    private Music mCloud;
    /**
     * Kept so that the main screen can be stopped and restarted around the player.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * The main activity every helper acts on, set by start or directly by a test.
     */
    private MainActivity mActivity;

    @Test
    public void roadIsMadeFilledRenamedReorderedTrimmedPlayedAndDeleted() throws Exception {
        start(null);
        drawer(2);
        // A fresh account lists only the two built-in playlists: all five cloud songs recently
        // added and none played.
        assertEquals(Arrays.asList("Recently added | 5 songs", "Recently played | 0 songs"), rows());

        menu(Def.MENU_ITEM_ADD_PLAYLIST);
        EditText name = dialog().findViewById(R.id.dialog_pl_edit_new);
        name.setText("");
        // Typed one character at a time, the slash is refused, leaving "Road".
        for (char c : "Ro/ad".toCharArray()) {
            name.append(String.valueOf(c));
        }
        assertEquals("Road", name.getText().toString());
        // Set as a whole, the colon is replaced by an underscore.
        name.setText("Ro:ad");
        assertEquals("Ro_ad", name.getText().toString());
        name.setText("Road");
        save();
        assertEquals("Road | 0 songs", rows().get(2));
        // The cloud PC stores the playlist as XML with a name attribute.
        assertTrue(cloudCopy(), cloudCopy().contains("name=\"Road\""));

        drawer(1);
        // A long press on row 0 starts a selection and a tap on row 3 adds to it; both go into the
        // playlist at chooser row 1.
        longPress(0);
        Steps.tap(list(), 3);
        addTo(1);
        drawer(3);
        assertEquals("Second | Bob , 2 songs", rows().get(1));
        longPress(1);
        addTo(1);
        drawer(2);
        // The two picked songs plus the two-song album give 4.
        assertEquals("Road | 4 songs", rows().get(2));

        longPress(2);
        menu(Def.MENU_ITEM_RENAME_PLAYLIST);
        ((EditText) dialog().findViewById(R.id.dialog_pl_edit_new)).setText("Long Road");
        save();
        assertEquals("Long Road | 4 songs", rows().get(2));
        assertTrue(cloudCopy(), cloudCopy().contains("name=\"Long Road\""));

        Steps.tap(list(), 2);
        // Songs appear in the order they were added: the two picked songs, then the album's.
        assertEquals("[Alpha, Echo, Gamma, Delta]", titles());
        menu(Def.MENU_ITEM_PLAYLIST_REORDER);
        // Moves Delta from the last row to the top.
        drag(3, 0);
        assertEquals("[Delta, Alpha, Echo, Gamma]", titles());
        // The right panel button keeps the new order.
        mActivity.findViewById(R.id.button_panel_right_button).performClick();
        Host.settle(1500);
        // Deletes row 2, which is Echo after the move.
        delete(2);
        assertEquals("[Delta, Alpha, Gamma]", titles());
        String xml = cloudCopy();
        // The cloud copy keeps the new order and no longer holds Echo.
        assertTrue(xml, xml.indexOf("Delta") < xml.indexOf("Alpha") && !xml.contains("Echo"));

        // Played from the top: the first row hands the player the playlist at index 0.
        Steps.tap(list(), 0);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Adapter 5, index 0 and total 3 are what the player receives when the three-song playlist
        // is played from its first row.
        assertEquals(5, intent.getIntExtra("com.galdador.c5music.extra.EXTRA_ADAPTER", -1));
        assertEquals(0, intent.getIntExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", -1));
        assertEquals(3, intent.getIntExtra("com.galdador.c5music.extra.EXTRA_TOTAL_TRACKS", -1));
        // The main screen is stopped as it would be behind the player.
        mMain.pause().stop();
        ActivityController<MusicPlayer> player = Steps.player(intent, 1500);
        assertEquals("Delta", Steps.song("Delta"));
        player.pause().stop().destroy();
        mMain.restart().resume();
        mActivity.onBackPressed();
        Host.settle(1500);
        // Playing Delta put it into Recently played; Long Road keeps its 3 songs.
        assertEquals(Arrays.asList("Recently added | 5 songs", "Recently played | 1 song", "Long Road | 3 songs"),
                rows());
        Steps.tap(list(), 1);
        assertEquals("[Delta]", titles());
        mActivity.onBackPressed();
        Host.settle(1500);

        // Deleting Long Road at row 2 leaves the two built-in lists and no file on the cloud PC.
        delete(2);
        assertEquals(2, rows().size());
        assertEquals("", cloudCopy());
    }

    @Test
    public void renamingAPlaylistOpensTheDialogWithItsName() throws Exception {
        start(null);
        drawer(2);
        menu(Def.MENU_ITEM_ADD_PLAYLIST);
        ((EditText) dialog().findViewById(R.id.dialog_pl_edit_new)).setText("Road");
        save();
        longPress(2);
        menu(Def.MENU_ITEM_RENAME_PLAYLIST);
        // The rename dialog opens with the current name filled in.
        assertEquals("Road", ((EditText) dialog().findViewById(R.id.dialog_pl_edit_new)).getText().toString());
    }

    @Test
    public void anArtistAndAGenreMakeANewPlaylistThatPlaysWholeAndACancelledDragKeepsItsOrder() throws Exception {
        start(null);
        drawer(5);
        longPress(1);
        menu(Def.MENU_ITEM_ADD_TO_PLAYLIST);
        // Chooser row 0 starts a new playlist, whose name dialog follows.
        Steps.tap(dialog().findViewById(R.id.listview_playlist), 0);
        ((EditText) dialog().findViewById(R.id.dialog_pl_edit_new)).setText("Mix");
        save();
        drawer(4);
        longPress(1);
        // Adds the artist's songs to Mix, now at chooser row 1.
        addTo(1);
        drawer(2);
        assertEquals("Mix | 3 songs", rows().get(2));
        // The XML records the genre the songs came from.
        assertTrue(cloudCopy(), cloudCopy().contains("genre=\"Pop\""));

        Steps.tap(list(), 2);
        // Gamma from the genre first, then the artist's Delta and Echo.
        assertEquals("[Gamma, Delta, Echo]", titles());
        menu(Def.MENU_ITEM_PLAYLIST_REORDER);
        drag(2, 0);
        // The left panel button drops the drag, so the earlier order stays.
        mActivity.findViewById(R.id.button_panel_left_button).performClick();
        Host.settle(1500);
        assertEquals("[Gamma, Delta, Echo]", titles());

        mActivity.onBackPressed();
        Host.settle(1500);
        longPress(2);
        menu(Def.MENU_ITEM_SLIDESHOW);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Adapter 0 here, unlike the 5 that a tapped playlist row sends.
        assertEquals(0, intent.getIntExtra("com.galdador.c5music.extra.EXTRA_ADAPTER", -1));
        Steps.player(intent, 1500);
        MusicPlayerService service = Steps.service();
        assertEquals("Gamma", service.getCurrentAudioInfo().title);
        // Play starts at Gamma, index 0, with Echo at index 2.
        assertEquals(0, service.getCurTrackPosition());
        assertEquals("Echo", service.getPlayerAudioInfoByIndex(2).title);
    }

    @Test
    public void onATabletTheGridAndTheListDoTheSameJobs() throws Exception {
        // The same steps as on a phone, under the tablet qualifiers.
        start(Steps.TABLET);
        drawer(2);
        menu(Def.MENU_ITEM_ADD_PLAYLIST);
        ((EditText) dialog().findViewById(R.id.dialog_pl_edit_new)).setText("Road");
        save();
        drawer(1);
        longPress(0);
        Steps.tap(list(), 3);
        addTo(1);
        drawer(3);
        longPress(1);
        addTo(1);
        drawer(2);
        longPress(2);
        menu(Def.MENU_ITEM_RENAME_PLAYLIST);
        ((EditText) dialog().findViewById(R.id.dialog_pl_edit_new)).setText("Long Road");
        save();
        assertEquals("Long Road | 4 songs", rows().get(2));

        Steps.tap(list(), 2);
        menu(Def.MENU_ITEM_PLAYLIST_REORDER);
        drag(3, 0);
        mActivity.findViewById(R.id.button_panel_right_button).performClick();
        Host.settle(1500);
        delete(2);
        assertEquals("[Delta, Alpha, Gamma]", titles());

        mActivity.onBackPressed();
        Host.settle(1500);
        longPress(2);
        menu(Def.MENU_ITEM_SLIDESHOW);
        // The slideshow's song shows in the main screen's panel, which must begin with Delta by
        // Bob.
        String panel = Steps.panel(mActivity);
        assertTrue(panel, panel.startsWith("Delta , Bob"));
        assertEquals(0, Steps.service().getCurTrackPosition());
        delete(2);
        // Only the two built-in playlists remain, Recently played holding one song.
        assertEquals(Arrays.asList("Recently added | 5 songs", "Recently played | 1 song"), rows());
    }

    @Test
    public void signedOutThePlaylistsAskForAPcAndANewOneForSignIn() throws Exception {
        // One 3-second device song and no sign-in.
        Steps.songs("device", MediaFolder.DEVICE, 3);
        Host.install();
        mActivity = Host.launch(MainActivity.class);
        // Cleared so that only the activity started by the menu below is found.
        shadowOf(mActivity).clearNextStartedActivities();
        drawer(2);
        // Signed out, the playlists view shows this text in its details view.
        assertEquals("Connect a PC to your account to listen to its music.",
                Screen.texts(mActivity.findViewById(R.id.details)));
        menu(Def.MENU_ITEM_ADD_PLAYLIST);
        // Adding a playlist while signed out must start the welcome page.
        Steps.started(mActivity, WelcomePageActivity.class);
    }

    /** Signs in, starts the app (on a tablet with qualifiers) and skips the import offer. */
    private void start(String qualifiers) throws Exception {
        // null keeps the default phone qualifiers.
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // Three 3-second songs plus Delta and Echo make the cloud PC's five.
        mCloud = Steps.songs("cloud", MediaFolder.CLOUD_PC, 3, 3, 3);
        mCloud.add("d.wav", "Delta", "Bob", "Second", "Jazz", 2, 3);
        mCloud.add("e.wav", "Echo", "Cy", "Third", "Pop", 1, 3);
        // The device folder holds no songs, so every listed song comes from the cloud PC.
        System.setProperty(MediaFolder.DEVICE, new Music("device").dir().getPath());
        mMain = Steps.startSignedIn(R.id.manual_import_skip, 3000);
        mActivity = mMain.get();
    }

    /** The cloud PC's copy of the playlist, or "" when there is none. */
    private String cloudCopy() throws Exception {
        // listFiles returns null when the folder does not exist.
        File[] files = new File(mCloud.dir(), "playlists").listFiles();
        // Only the first file is read; each test keeps at most one user playlist at a time.
        return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    private AbsListView list() {
        return Steps.list(mActivity);
    }

    private List<String> rows() {
        return Steps.rows(mActivity);
    }

    private String titles() {
        return Steps.titles(mActivity);
    }

    private void drawer(int row) {
        Steps.drawerAndWait(mActivity, row, 1500);
    }

    private void longPress(int pos) {
        Steps.longPress(list(), pos, 300);
    }

    private void menu(int id) {
        Steps.menu(mActivity, id);
        Host.settle(500);
    }

    /** Long-presses a row and deletes it through the menu and the dialog. */
    private void delete(int pos) {
        longPress(pos);
        menu(Def.MENU_ITEM_DELETE);
        save();
    }

    private static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails at once when no dialog is showing, rather than acting on a closed one.
        assertTrue(d.isShowing());
        return d;
    }

    private static void save() {
        // The positive button confirms a create, rename or delete.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(1500);
    }

    /** Adds the selection through the menu to the playlist at that row of the chooser. */
    private void addTo(int row) {
        menu(Def.MENU_ITEM_ADD_TO_PLAYLIST);
        ListView choices = dialog().findViewById(R.id.listview_playlist);
        Steps.tap(choices, row);
        // The chooser must close once a row is tapped.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Drags a row of the list by its handle onto another row and lets go. */
    private void drag(int from, int to) {
        AbsListView list = list();
        // Child indices count from the first visible row, so the list position is offset by it.
        View handle = list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(R.id.layout_function_icon_wrapper);
        int[] l = new int[2];
        int[] h = new int[2];
        list.getLocationOnScreen(l);
        handle.getLocationOnScreen(h);
        // The handle's centre in the list's own coordinates, from the difference of the two screen
        // locations.
        float x = h[0] - l[0] + handle.getWidth() / 2f;
        float y = h[1] - l[1] + handle.getHeight() / 2f;
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        // The target row's vertical centre.
        float ty = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down on the handle, a move halfway, a move onto the target, then up, 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + ty) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, ty, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, ty, 0));
        Host.settle(300);
    }
}
