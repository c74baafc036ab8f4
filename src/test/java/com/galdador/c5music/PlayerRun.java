package com.galdador.c5music;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.MediaFolder;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's songs from the app's start on a phone, as a user does. */
final class PlayerRun {
    ActivityController<MainActivity> main;
    ActivityController<MusicPlayer> player;

    /** Starts the app on a folder of Alpha, Beta and Gamma, lasting the given seconds. */
    PlayerRun(int alpha, int beta, int gamma) throws Exception {
        Music music = new Music("device");
        music.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, alpha);
        music.add("b.wav", "Beta", "Ann", "First", "Rock", 2, beta);
        music.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, gamma);
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        Host.install();
        launch();
    }

    private void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(3000);
    }

    /** Taps a row of the song list and opens the player it starts. */
    MusicPlayer tap(int row) {
        AbsListView list = Screen.lists(main.get().findViewById(R.id.details)).get(0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        return open();
    }

    /** Taps the action bar's now-playing button and opens the player it starts. */
    MusicPlayer nowPlaying() {
        main.get().onOptionsItemSelected(shadowOf(main.get()).getOptionsMenu().findItem(Def.MENU_ITEM_NOW_PLAYING));
        return open();
    }

    private MusicPlayer open() {
        Host.settle(300);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        player = Robolectric.buildActivity(MusicPlayer.class, intent).setup();
        Host.settle(1500);
        return player.get();
    }

    void click(int id) {
        player.get().findViewById(id).performClick();
        Host.settle(300);
    }

    /** What the player's controls show: times, title, artist. */
    String controls() {
        return Screen.texts(player.get().findViewById(R.id.music_control));
    }

    /** Lets playback run for ms on the clock. */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle(200);
    }

    static MusicPlayerService service() {
        return Host.running(MusicPlayerService.class);
    }

    static String song() {
        return service().getCurrentAudioInfo() == null ? null : service().getCurrentAudioInfo().title;
    }

    /** Closes the screens and ends the app's process with its service. */
    void close() {
        if (player != null) {
            player.pause().stop().destroy();
            player = null;
        }
        main.pause().stop().destroy();
        Host.settle(300);
        service().onDestroy();
        Host.install();
    }

    void restart() {
        close();
        launch();
    }
}
