package com.galdador.c5music;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.service.MusicPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library on a tablet: the song list, the grids of collections, their songs, the player panel. */
@RunWith(RobolectricTestRunner.class)
public class TabletTest {
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    static AbsListView list(MainActivity a) {
        return Screen.lists(a.findViewById(R.id.details)).get(0);
    }

    static void tap(AbsListView l, int pos) {
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        Host.settle(1500);
    }

    /** A drawer row, then the wait before the drawer's buttons take taps again. */
    static void drawer(MainActivity a, int row) {
        ListView d = a.findViewById(R.id.left_drawer);
        d.performItemClick(null, row, d.getAdapter().getItemId(row));
        Host.settle(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.settle(500);
    }

    static String panel(MainActivity a) {
        return Screen.texts(a.findViewById(R.id.id_music_player));
    }

    /** The title of the song the player service was told to play, or null. */
    static String playing() {
        FragItemObj.PlayerAudioInfo info = Host.running(MusicPlayerService.class).getCurrentAudioInfo();
        return info == null ? null : info.title;
    }

    @Test
    public void theGridsOpenTheirSongsAndATappedSongPlaysInThePanel() throws Exception {
        Music music = new Music("device");
        music.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        music.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        music.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        RuntimeEnvironment.setQualifiers(TABLET);
        Host.install();
        MainActivity a = Host.launch(MainActivity.class);

        assertEquals("Beta | First | Ann | 00:03", Screen.rows(list(a)).get(1));
        tap(list(a), 1);
        assertTrue(panel(a), panel(a).startsWith("Beta , Ann"));
        assertEquals("Beta", playing());

        drawer(a, 3);
        assertEquals(Arrays.asList("First | Ann | 2 songs", "Second | Bob | 1 song"), Screen.rows(list(a)));
        tap(list(a), 1);
        assertEquals(Arrays.asList("Second , 1 song , 00:03", "Gamma | Bob | Jazz | 00:03"), Screen.rows(list(a)));
        tap(list(a), 1);
        assertTrue(panel(a), panel(a).startsWith("Gamma , Bob"));
        assertEquals("Gamma", playing());

        drawer(a, 5);
        assertEquals(Arrays.asList("Ann | 1 album | 2 songs", "Bob | 1 album | 1 song"), Screen.rows(list(a)));
        tap(list(a), 0);
        assertEquals(Arrays.asList("First , 2 songs , 00:06", "Alpha | Rock | 00:03", "Beta | Rock | 00:03"),
                Screen.rows(list(a)).subList(0, 3));
        tap(list(a), 1);
        assertTrue(panel(a), panel(a).startsWith("Alpha , Ann"));
        assertEquals("Alpha", playing());

        drawer(a, 4);
        assertEquals(Arrays.asList("Jazz | 1 album | 1 song", "Rock | 1 album | 2 songs"), Screen.rows(list(a)));
        tap(list(a), 0);
        assertEquals(Arrays.asList("Gamma | Second | Bob | 00:03"), Screen.rows(list(a)));
    }
}
