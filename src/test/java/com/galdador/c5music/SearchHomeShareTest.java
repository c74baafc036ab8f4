package com.galdador.c5music;

import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galdador.c5music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Search while browsing the home network's media server (home-shared mode), on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class SearchHomeShareTest {
    @Test
    public void theContextMenuPlaysThePressedSong() throws Exception {
        Music dlna = new Music("dlna");
        dlna.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        dlna.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        dlna.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
        System.setProperty(MediaFolder.DLNA, dlna.dir().getPath());
        System.setProperty(MediaFolder.DEVICE, new Music("device").dir().getPath());
        RuntimeEnvironment.setQualifiers(TabletTest.TABLET);
        Host.install();
        MainActivity a = Host.launch(MainActivity.class);
        TabletTest.drawer(a, 3);
        a.findViewById(R.id.action_button_title).performClick();
        Host.settle(500);
        PopupWindow servers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TabletTest.tap((ListView) servers.getContentView(), 1);

        SearchTest.openSearch(a);
        a.getActionBarHandler().getSearchInputBar().setText("a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Host.settle(2000);
        assertEquals(Arrays.asList("Songs , 3 items", "Alpha | First , Ann , 00:03", "Beta | First , Ann , 00:03",
                "Gamma | Second , Bob , 00:03"), Screen.rows(SearchTest.results(a)));
        TabletTest.tap(SearchTest.results(a), 1);
        SearchTest.menu(SearchTest.results(a), 2, "Play");
        assertEquals("Beta", TabletTest.playing());
    }
}
