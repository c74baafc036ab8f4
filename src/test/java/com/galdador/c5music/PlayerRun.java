package com.galdador.c5music;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.utility.Def;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.MediaFolder;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's songs from the app's start on a phone, as a user does. */
final class PlayerRun {
    ActivityController<MainActivity> main;
    ActivityController<MusicPlayer> player;

    /** Starts the app on a folder of Alpha, Beta and Gamma, lasting the given seconds. */
    PlayerRun(int alpha, int beta, int gamma) throws Exception {
        Steps.songs("device", MediaFolder.DEVICE, alpha, beta, gamma);
        Host.install();
        launch();
    }

    private void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(3000);
    }

    /** Taps a row of the song list and opens the player it starts. */
    MusicPlayer tap(int row) {
        Steps.tap(Steps.list(main.get()), row, 0);
        return open();
    }

    /** Taps the action bar's now-playing button and opens the player it starts. */
    MusicPlayer nowPlaying() {
        main.get().onOptionsItemSelected(shadowOf(main.get()).getOptionsMenu().findItem(Def.MENU_ITEM_NOW_PLAYING));
        return open();
    }

    private MusicPlayer open() {
        Host.settle(300);
        player = Steps.player(shadowOf(main.get()).getNextStartedActivity(), 1500);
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

    /** Closes the screens and ends the app's process with its service. */
    void close() {
        if (player != null) {
            player.pause().stop().destroy();
            player = null;
        }
        main.pause().stop().destroy();
        Host.settle(300);
        Steps.service().onDestroy();
        Host.install();
    }

    void restart() {
        close();
        launch();
    }
}
