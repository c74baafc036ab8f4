/*
 * Starts the app signed out over a device folder, then works its menu items on phone and tablet
 * layouts. The phone test also checks that the now-playing item starts MusicPlayer; the tablet
 * test checks that the item is absent. Both then run pullToRefreshAndPick, which adds a song to
 * the folder after the start and pulls the list down to sync it. It then uses select-item and
 * details on the second row.
 */
package com.galdador.c5music;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.utility.Def;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's items reach the handlers written for them, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private MainActivity mMain;
    private Music mMusic;

    @Test
    public void phone() throws Exception {
        start();
        Menu menu = mMain.getActionBarHandler().getMenu();
        // The now-playing item's view takes the tap and opens the player.
        MenuItemCompat.getActionView(menu.findItem(Def.MENU_ITEM_NOW_PLAYING)).performClick();
        // Resolving the intent through the package manager gives the target class whether the
        // intent names it or only carries an action.
        Intent player = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(),
                mMain.getPackageManager().resolveActivity(player, 0).activityInfo.name);
        pullToRefreshAndPick();
    }

    @Test
    public void tablet() throws Exception {
        // Qualifiers are set before start(), so the activity is created with the tablet layout.
        RuntimeEnvironment.setQualifiers(Steps.TABLET);
        start();
        assertNull(mMain.getActionBarHandler().getMenu().findItem(Def.MENU_ITEM_NOW_PLAYING));
        pullToRefreshAndPick();
    }

    private void start() throws Exception {
        mMusic = Steps.songs("device", MediaFolder.DEVICE, 3, 3);
        mMain = Steps.startSignedOut();
    }

    /** A new track shows after a pull; then select items, a row and details. */
    private void pullToRefreshAndPick() throws Exception {
        // Written after the app started, so only a sync can bring Gamma into the list.
        mMusic.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
        AbsListView list = list();
        long t = SystemClock.uptimeMillis();
        float y = 10;
        // One down and two moves, each lower by half the list height plus 10 px: with a 400 px
        // list the pointer goes 10, 220, 430, dragging past the full height.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
            y += list.getHeight() / 2 + 10;
        }
        assertTrue(mMain.getPullToRefreshAttacher().isRefreshing());
        // The sync service waits 3 s for more requests before it syncs.
        Host.settle(6000);
        assertFalse(mMain.getPullToRefreshAttacher().isRefreshing());
        List<String> rows = Steps.rows(mMain);
        // The two earlier songs plus Gamma make three rows, with Gamma last.
        assertTrue(rows.toString(), rows.size() == 3 && rows.get(2).startsWith("Gamma"));

        Menu menu = mMain.getActionBarHandler().getMenu();
        menu.performIdentifierAction(Def.MENU_ITEM_SELECT_ITEM, 0);
        Host.settle(500);
        assertTrue(mMain.getActionBarHandler().isMultiSelect());
        // Row 1 is the second song, Beta, whose details must show in the newest dialog.
        Steps.tap(list(), 1, 500);
        menu.performIdentifierAction(Def.MENU_ITEM_DETAILS, 0);
        Host.settle(500);
        List<String> dialogs = Screen.dialogs();
        assertTrue(dialogs.toString(), dialogs.get(dialogs.size() - 1).contains("Beta"));
    }

    private AbsListView list() {
        return Steps.list(mMain);
    }
}
