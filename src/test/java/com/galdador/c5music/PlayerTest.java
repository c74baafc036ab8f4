/*
 * Checks local playback and the phone player screen through a PlayerRun, which creates device
 * songs of given lengths, starts the app, taps rows and buttons, and can restart the app. Tests
 * act through clicks, touch events built by touch and drag, and direct calls on listeners and the
 * service. They read the outcome from the service's state, the control texts and the MediaPlayer
 * under local playback. mediaPlayer and playing reach that MediaPlayer through private fields by
 * reflection. Two tests replace the shadow MediaPlayer's media info to make preparation or opening
 * slow.
 */
package com.galdador.c5music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.galdador.c5music.Steps.play;
import static com.galdador.c5music.Steps.service;
import static com.galdador.c5music.Steps.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local playback and the phone player screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void theTappedSongPlaysThenNextAndRepeatAllWrapToTheFirst() throws Exception {
        // Alpha, Beta and Gamma last 3, 4 and 5 seconds.
        PlayerRun run = new PlayerRun(3, 4, 5);
        run.tap(1);
        // Row 1 is Beta; the controls end with its length 00:04, its title and its artist.
        assertTrue(run.controls(), run.controls().endsWith("00:04 | Beta | Ann"));
        assertTrue(service().isPlaying());

        run.click(R.id.btn_next);
        assertEquals("Gamma", song("Gamma"));
        // One tap on repeat sets mode 2, under which the list wraps to the first song.
        run.click(R.id.music_player_repeat);
        assertEquals(2, service().getRepeatMode());
        // 5200 ms outlasts the 5-second Gamma, so the list end is reached and play wraps to Alpha.
        play(5200);
        assertEquals("Alpha", song("Alpha"));
        assertTrue(service().isPlaying());
        assertTrue(run.controls(), run.controls().endsWith("Alpha | Ann"));
    }

    @Test
    public void theListEndStopsPlaybackUnlessShuffleIsOn() throws Exception {
        PlayerRun run = new PlayerRun(3, 4, 5);
        // Gamma, the last song, plays through its 5 seconds.
        run.tap(2);
        play(5200);
        // With repeat off, the end of the list stops playback.
        assertFalse(service().isPlaying());

        // The pause button starts playback again before shuffle is turned on.
        run.click(R.id.btn_pause);
        run.click(R.id.music_player_shuffle);
        assertEquals(1, service().getShuffleMode());
        play(5200);
        assertTrue(service().isPlaying());
        // With shuffle on, play goes past Gamma's end to a different song.
        assertNotEquals("Gamma", song());
    }

    @Test
    public void theNowPlayingListShowsTheQueueAndPlaysATappedRow() throws Exception {
        PlayerRun run = new PlayerRun(3, 4, 5);
        run.tap(1);
        run.click(R.id.btn_listview);
        Host.settle(500);
        AbsListView list = run.player.get().findViewById(R.id.music_player_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The three device songs fill the queue.
        assertEquals(3, Screen.rows(list).size());
        assertTrue(Screen.rows(list).get(2), Screen.rows(list).get(2).startsWith("Gamma | Second , Bob"));

        Steps.tap(list, 0, 300);
        assertEquals("Alpha", song("Alpha"));
        assertTrue(service().isPlaying());
    }

    @Test
    public void previousGoesBackWithinTwoSecondsAndRestartsTheSongAfter() throws Exception {
        // Songs of 30, 40 and 50 seconds leave room to pass the two-second mark.
        PlayerRun run = new PlayerRun(30, 40, 50);
        run.tap(1);
        // Pressed at once, previous goes back to Alpha.
        run.click(R.id.btn_prev);
        assertEquals("Alpha", song("Alpha"));
        // Three seconds into Alpha, previous restarts it instead, so the position falls below 1000
        // ms.
        play(3000);
        run.click(R.id.btn_prev);
        assertEquals("Alpha", song("Alpha"));
        assertTrue(String.valueOf(service().position()), service().position() < 1000);
    }

    @Test
    public void draggingTheBarsSeeksAndSetsTheVolume() throws Exception {
        PlayerRun run = new PlayerRun(30, 40, 50);
        run.tap(1);
        // Dragging from half to three quarters of the bar on the 40-second Beta lands at 0.75 ×
        // 40000 = 30000 ms, within 1500 ms.
        drag(run.player.get().findViewById(R.id.progress), 0.5f, 0.75f);
        assertEquals(30000, service().position(), 1500);

        View volume = run.player.get().findViewById(R.id.volume_bar);
        drag(volume, 0.5f, 0.8f);
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume must be 80% of the stream maximum, within one step; with a maximum of 15 that
        // is 12.
        assertEquals(max * 0.8f, am.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
    }

    @Test
    public void touchingTheBarWithoutMovingItKeepsThePositionAndTheClockRuns() throws Exception {
        PlayerRun run = new PlayerRun(30, 40, 50);
        run.tap(1);
        SeekBar progress = run.player.get().findViewById(R.id.progress);
        drag(progress, 0.5f, 0.75f);
        // After the drag to about 30000 ms, 4000 ms of play puts the position near 34000.
        play(4000);
        // the user touches the bar, holds it a moment and lets go where it is
        SeekBar.OnSeekBarChangeListener l = shadowOf(progress).getOnSeekBarChangeListener();
        // Tracking starts and stops with no progress change between, as a touch that does not move
        // produces.
        l.onStartTrackingTouch(progress);
        play(1000);
        l.onStopTrackingTouch(progress);
        Host.settle(300);
        // The position must stay above 33000 ms rather than jump back to the drag target or to
        // zero.
        assertTrue(String.valueOf(service().position()), service().position() > 33000);

        TextView time = run.player.get().findViewById(R.id.currenttime);
        String shown = time.getText().toString();
        play(2000);
        // The shown time must still change over 2 seconds of play, so the touch does not leave the
        // clock frozen.
        assertNotEquals(shown, time.getText().toString());
    }

    @Test
    public void holdingNextScansForwardAndASwipeOnTheCoverChangesTheSong() throws Exception {
        PlayerRun run = new PlayerRun(30, 40, 50);
        run.tap(1);
        View next = run.player.get().findViewById(R.id.btn_next);
        long t = SystemClock.uptimeMillis();
        // Holding next: down now, up 1500 ms later, with no move between.
        touch(next, MotionEvent.ACTION_DOWN, 5, 5, t, t);
        play(1500);
        touch(next, MotionEvent.ACTION_UP, 5, 5, t, SystemClock.uptimeMillis());
        Host.settle(300);
        assertEquals("Beta", song("Beta"));
        // The hold scans within Beta instead of skipping, leaving it past 5000 ms.
        assertTrue(String.valueOf(service().position()), service().position() > 5000);

        View cover = run.player.get().findViewById(R.id.currentView);
        t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // A left swipe on the cover: x goes 250, 190, 130, 70 at y 100 over 30 ms, with down
            // first and up last.
            touch(cover, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    250 - 60 * i, 100, t, t + 10 * i);
        }
        Host.settle(300);
        assertEquals("Gamma", song("Gamma"));
        play(1200);
        // After 1200 ms the controls show Gamma by Bob.
        assertTrue(run.controls(), run.controls().endsWith("Gamma | Bob"));
    }

    @Test
    public void afterARestartThePlayerRestoresTheLastSongAndModes() throws Exception {
        PlayerRun run = new PlayerRun(3, 4, 5);
        run.tap(1);
        run.click(R.id.btn_next);
        run.click(R.id.music_player_repeat);
        run.click(R.id.music_player_shuffle);

        // restart closes both screens, ends the service and launches the app again.
        run.restart();
        // The last song and both modes survive the restart.
        assertEquals("Gamma", song("Gamma"));
        assertEquals(2, service().getRepeatMode());
        assertEquals(1, service().getShuffleMode());
        run.nowPlaying();
        // Gamma's 5-second length shows as 00:05.
        assertTrue(run.controls(), run.controls().endsWith("00:05 | Gamma | Bob"));
        // The pause button starts the restored Gamma.
        run.click(R.id.btn_pause);
        assertTrue(service().isPlaying());
        assertEquals("Gamma", song("Gamma"));
    }

    @Test
    public void playbackFadesBackInAfterATransientFocusLoss() throws Exception {
        PlayerRun run = new PlayerRun(30, 40, 50);
        run.tap(1);
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener from the app's last focus request is called directly, as the system would
        // when focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // Taken before the loss so that the volume is read from the same player afterwards.
        MediaPlayer mp = mediaPlayer();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.settle(200);
        // After a transient loss the playing state must be other than 1, the state asserted once
        // focus returns.
        assertFalse(service().getPlayingState() == 1);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Idles the main looper 200 ms, enough for the fade to start but not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, service().getPlayingState());
        float v = shadowOf(mp).getLeftVolume();
        // The left volume is partway up, between 0 and 0.5.
        assertTrue(String.valueOf(v), v > 0 && v < 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms more the fade has reached full volume 1.
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0.001f);
    }

    @Test
    public void aSongChosenWhileTheLastIsStillPreparingIsTheOneThatPlays() throws Exception {
        PlayerRun run = new PlayerRun(3, 4, 5);
        // the songs take a second to prepare
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                Host.duration(ReflectionHelpers.getField(dataSource, "dataSource")), 1000));
        run.tap(0);
        // Next is clicked while Alpha is still preparing, and the service is then asked to play at
        // once.
        run.player.get().findViewById(R.id.btn_next).performClick();
        service().play();
        // Two steps of 1500 ms, 3000 ms in all, let every pending preparation finish.
        play(1500);
        play(1500);
        assertEquals("Beta", song());
        // The MediaPlayer's source must be b.wav, so a late Alpha preparation did not win.
        assertTrue(playing(), playing().endsWith("b.wav"));
    }

    @Test
    public void aSongChosenWhileTheLastIsStillOpeningIsTheOneThatPlays() throws Exception {
        PlayerRun run = new PlayerRun(3, 4, 5);
        // the first song's source answers slowly
        AtomicBoolean slow = new AtomicBoolean(true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String path = ReflectionHelpers.getField(dataSource, "dataSource");
            // getAndSet(false) makes only the first open of a.wav slow; later opens return at
            // once.
            if (path.endsWith("a.wav") && slow.getAndSet(false)) {
                try {
                    // Four seconds of real time, during which next is clicked.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(Host.duration(path), 0);
        });
        run.tap(0);
        run.click(R.id.btn_next);
        // Waits up to 8000 ms for any file to be playing.
        Host.settleUntil(() -> !playing().isEmpty(), 8000);
        assertEquals("Beta", song());
        assertTrue(playing(), playing().endsWith("b.wav"));
    }

    /** The device's player that the service's local playback drives. */
    private static MediaPlayer mediaPlayer() {
        // Reached through mCurrentPlayback and mMediaPlayerHelper; renaming either field breaks
        // these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(service(), "mCurrentPlayback"), "mMediaPlayerHelper"), "mMediaPlayer");
    }

    /** The file the device's player plays; empty when it plays none. */
    private static String playing() {
        MediaPlayer mp = mediaPlayer();
        // The shadow's data source object keeps the path in its dataSource field.
        return mp.isPlaying() ? ReflectionHelpers.getField(shadowOf(mp).getDataSource(), "dataSource") : "";
    }

    private static void drag(View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Every touch is at the vertical middle of the bar.
        float y = bar.getHeight() / 2f;
        // x is a fraction of the bar's width; the move and the up follow 30 and 60 ms after the
        // down.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, t, t);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, t, t + 30);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * to, y, t, t + 60);
        Host.settle(300);
    }

    private static void touch(View v, int action, float x, float y, long down, long time) {
        // All events of a gesture share its down time, so the view sees them as one gesture; the
        // meta state is 0.
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // recycle returns the event to the pool once it has been dispatched.
        e.recycle();
    }
}
