/*
 * Walks the navigation drawer of a signed-out app on a phone and on a tablet, checking which
 * fragment each row opens and what it lists. The two tests differ only in the screen qualifiers
 * and in the fragment classes they expect. The helpers share mMain, which rows sets first. Every
 * step ends with frames, which runs the clock and draws the window so that the drawer's slide and
 * the fragment changes complete before the checks.
 */
package com.galdador.c5music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.fragment.PCloudMusicFrag;
import com.galdador.c5music.fragment.tablet.TMusicGridFrag;
import com.galdador.c5music.fragment.tablet.TMusicListFrag;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.fragment.FragComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer's rows, its toggle and back, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Set by rows before any helper reads it.
     */
    private MainActivity mMain;

    @Test
    public void phone() throws Exception {
        rows(PCloudMusicFrag.class, PCloudMusicFrag.class);
    }

    @Test
    public void tablet() throws Exception {
        // Set before the app starts, so the tablet layout and fragments are used.
        RuntimeEnvironment.setQualifiers(Steps.TABLET);
        rows(TMusicListFrag.class, TMusicGridFrag.class);
    }

    private void rows(Class<?> songs, Class<?> collections) throws Exception {
        Steps.songs("device", MediaFolder.DEVICE, 3, 3, 3);
        mMain = Steps.startSignedOut();
        DrawerLayout layout = mMain.findViewById(R.id.drawer_layout);

        // Open, close, then open again; Back must close the drawer without finishing the activity.
        toggle();
        assertTrue(layout.isDrawerOpen(Gravity.START));
        toggle();
        assertFalse(layout.isDrawerOpen(Gravity.START));
        toggle();
        mMain.onBackPressed();
        frames();
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertFalse(mMain.isFinishing());

        // Rows 3, 5 and 4 list collections and row 1 lists songs.
        assertEquals(Arrays.asList("First", "Second"), tap(3, collections));
        assertEquals(Arrays.asList("Ann", "Bob"), tap(5, collections));
        assertEquals(Arrays.asList("Jazz", "Rock"), tap(4, collections));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), tap(1, songs));
        // Not signed in, so no cloud PC: playlists ask to connect one.
        tap(2, collections);
        assertTrue(Screen.texts(mMain.findViewById(R.id.drawer_layout))
                .contains(mMain.getString(R.string.connect_device_before_listen)));

        // The settings row opens another activity, so no fragment or list is checked.
        tap(6, null);
        IntentForResult settings = Steps.next(mMain, SettingsDashboardActivity.class,
                MainActivity.REQUEST_CODE_SETTINGS_ACTIVITY);
        // Its "sign in and connect a device" answer leads to sign-in for that reason.
        shadowOf(mMain).receiveResult(settings.intent, SettingsDashboardActivity.RESULT_SIGN_IN_CONNECT_DEVICE, null);
        // The sign-in screen must be started for the login reason that the test expects.
        assertEquals(1, Steps.next(mMain, WelcomePageActivity.class, MainActivity.REQUEST_CODE_CCM_SIGN_IN)
                .intent.getIntExtra(WelcomePageActivity.EXTRA_LOGIN_REASON, -1));

        tap(7, null);
        // Row 7 opens the settings dashboard on its help page.
        assertEquals(SettingsDashboardActivity.PAGE_HELP, Steps.next(mMain, SettingsDashboardActivity.class, -1)
                .intent.getIntExtra(SettingsDashboardActivity.EXTRA_START_FRAGMENT, -1));
    }

    /** Opens the drawer, taps a row and returns the first texts of the list it shows. */
    private List<String> tap(int position, Class<?> fragment) {
        // Each tap first opens the drawer, since every earlier step leaves it closed.
        toggle();
        Steps.drawer(mMain, position, 1500);
        frames();
        List<String> shown = new ArrayList<>();
        if (fragment != null) {
            // The fragment on top must be of the class that the layout calls for.
            assertEquals(fragment, FragComponent.getTopFragment().getClass());
            for (AbsListView list : Screen.lists(mMain.findViewById(R.id.details))) {
                shown.addAll(Steps.titles(list));
            }
        }
        return shown;
    }

    /** Taps the toolbar's drawer toggle. */
    private void toggle() {
        Toolbar toolbar = mMain.findViewById(R.id.action_bar);
        // Every ImageButton in the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        frames();
    }

    /** A second of the screen's frames: the clock moves on and the window is drawn, as on a device. */
    private void frames() {
        View root = mMain.getWindow().getDecorView();
        // The decor view must already have a size, because a bitmap cannot be zero-sized.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms from 0 to 992 give 63 frames, about 1008 ms.
        for (int ms = 0; ms < 1000; ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
