package com.galdador.c5music;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.fragment.PCloudMusicContentFrag;
import com.galdador.c5music.fragment.SearchResultFrag;
import com.galdador.c5music.fragment.tablet.TMusicListFrag;
import com.galdador.cloudbaselib.component.fragment.FragComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from the menu's search item over the library, on a tablet and on a phone. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static MainActivity start(String qualifiers) throws Exception {
        Music music = new Music("device");
        music.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        music.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        music.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Host.install();
        MainActivity a = Host.launch(MainActivity.class);
        openSearch(a);
        return a;
    }

    static void openSearch(MainActivity a) {
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, a.getActionBarHandler().getMenu().findItem(12));
        Host.settle(1000);
    }

    static void type(MainActivity a, String text) {
        a.getActionBarHandler().getSearchInputBar().setText(text);
        Host.settle(1500);
    }

    static AbsListView results(MainActivity a) {
        return TabletTest.list(a);
    }

    /** Long-presses a row and taps the context menu's item of that text. */
    static void menu(AbsListView l, int pos, String item) {
        View row = l.getAdapter().getView(pos, null, l);
        l.getOnItemLongClickListener().onItemLongClick(l, row, pos, pos);
        Host.settle(300);
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        ViewGroup rows = (ViewGroup) ((ViewGroup) w.getContentView()).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (item.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        Host.settle(2000);
    }

    @Test
    public void onATabletResultsOpenAndPlayInThePanel() throws Exception {
        MainActivity a = start(TabletTest.TABLET);
        type(a, "mm");
        assertEquals(Arrays.asList("Songs , 1 item", "Gamma | Second , Bob , 00:03"), Screen.rows(results(a)));
        TabletTest.tap(results(a), 1);
        assertTrue(TabletTest.panel(a), TabletTest.panel(a).startsWith("Gamma , Bob"));
        assertEquals("Gamma", TabletTest.playing());

        type(a, "irs");
        assertEquals(Arrays.asList("Albums , 1 item", "First | Ann , 2 songs"), Screen.rows(results(a)));
        TabletTest.tap(results(a), 1);
        assertTrue(FragComponent.getTopFragment() instanceof TMusicListFrag);
        assertEquals(Arrays.asList("First , 2 songs , 00:06", "Alpha | Ann | Rock | 00:03", "Beta | Ann | Rock | 00:03"),
                Screen.rows(results(a)));
        a.onBackPressed();
        Host.settle(1000);
        assertTrue(FragComponent.getTopFragment() instanceof SearchResultFrag);

        type(a, "e");
        assertEquals(Arrays.asList("Albums , 1 item", "Second | Bob , 1 song", "Songs , 1 item",
                "Beta | First , Ann , 00:03"), Screen.rows(results(a)));
        menu(results(a), 3, "Play");
        assertEquals("Beta", TabletTest.playing());

        type(a, "ez");
        assertEquals(0, results(a).getCount());
        assertEquals("No items match your search.", Screen.texts(a.findViewById(R.id.no_content_wrapper)));
    }

    @Test
    public void onAPhoneASongOpensThePlayerAndAnArtistItsSongs() throws Exception {
        MainActivity a = start(null);
        type(a, "Bo");
        assertEquals(Arrays.asList("Artists , 1 item", "Bob | 1 album , 1 song"), Screen.rows(results(a)));
        TabletTest.tap(results(a), 1);
        assertTrue(FragComponent.getTopFragment() instanceof PCloudMusicContentFrag);
        assertEquals(Arrays.asList("Second | Bob | 1 song , 00:03", "Gamma | 00:03"), Screen.rows(results(a)));
        a.onBackPressed();
        Host.settle(1000);

        type(a, "lph");
        assertEquals(Arrays.asList("Songs , 1 item", "Alpha | First , Ann , 00:03"), Screen.rows(results(a)));
        TabletTest.tap(results(a), 1);
        assertEquals(MusicPlayer.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
