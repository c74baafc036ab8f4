/*
 * Runs one tablet search in home-shared mode. Three songs are served from the dlna folder, the
 * drawer's entry 3 is opened and the second server in the popup is chosen; typing "a" in the
 * search bar must list all three songs under a Songs header. Pressing Play in Beta's context menu
 * must make Beta the playing song.
 */
package com.galdador.c5music;

import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.utility.Def;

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
        // Three songs from the dlna folder, and the device folder property pointed at a separate
        // folder.
        Steps.songs("dlna", MediaFolder.DLNA, 3, 3, 3);
        System.setProperty(MediaFolder.DEVICE, new Music("device").dir().getPath());
        RuntimeEnvironment.setQualifiers(Steps.TABLET);
        Host.install();
        MainActivity a = Host.launch(MainActivity.class);
        Steps.drawerAndWait(a, 3, 500);
        a.findViewById(R.id.action_button_title).performClick();
        Host.settle(500);
        // The server chooser opens as a popup window, found as the application's latest, and its
        // row 1 is tapped.
        PopupWindow servers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Steps.tap((ListView) servers.getContentView(), 1);

        Steps.menu(a, Def.MENU_ITEM_SEARCH);
        a.getActionBarHandler().getSearchInputBar().setText("a");
        // Advances the main looper's clock by a second after the text is set, then lets background
        // work settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Host.settle(2000);
        assertEquals(Arrays.asList("Songs , 3 items", "Alpha | First , Ann , 00:03", "Beta | First , Ann , 00:03",
                "Gamma | Second , Bob , 00:03"), Steps.rows(a));
        // Row 0 is the Songs header, so row 2 in the context menu call is Beta.
        Steps.tap(Steps.list(a), 1);
        Steps.contextMenu(Steps.list(a), 2, "Play");
        assertEquals("Beta", Steps.song("Beta"));
    }
}
