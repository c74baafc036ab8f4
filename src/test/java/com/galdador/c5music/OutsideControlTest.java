/*
 * Starts playback through PlayerRun, then drives the player from outside the app: the foreground
 * notification, media-button and audio broadcasts, and the home-screen widget. Each test taps song
 * 1, Beta, then checks the playing state through service() and the shown texts through
 * Screen.texts. notification() inflates the service's last foreground notification so its buttons
 * can be clicked like ordinary views. mediaButton() sends a key broadcast straight to
 * MediaButtonIntentReceiver. Host.settle follows each outside action before results are read.
 */
package com.galdador.c5music;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galdador.c5music.receiver.MediaButtonIntentReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galdador.c5music.Steps.placeWidget;
import static com.galdador.c5music.Steps.service;
import static com.galdador.c5music.Steps.song;
import static com.galdador.c5music.Steps.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Control from outside the app (notification, media buttons, headset, home widget). */
@RunWith(RobolectricTestRunner.class)
public class OutsideControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theNotificationShowsTheSongAndItsNextButtonPlaysTheNext() throws Exception {
        new PlayerRun(3, 4, 5).tap(1);
        View n = notification();
        assertTrue(Screen.texts(n), Screen.texts(n).startsWith("Beta | Ann | First"));

        // Next moves from Beta to Gamma; the notification is inflated again afterwards, since an
        // applied RemoteViews gives views that do not update.
        n.findViewById(R.id.btn_next).performClick();
        Host.settle(500);
        assertEquals("Gamma", song("Gamma"));
        assertTrue(service().isPlaying());
        assertTrue(Screen.texts(notification()), Screen.texts(notification()).startsWith("Gamma | Bob"));
    }

    @Test
    public void aMediaButtonPlayPauseTogglesPlayback() throws Exception {
        new PlayerRun(3, 4, 5).tap(1);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service().isPlaying());
        // A second press resumes the same song rather than moving on.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service().isPlaying());
        assertEquals("Beta", song("Beta"));
    }

    @Test
    public void unpluggingAHeadsetNoisyAudioOrABluetoothDisconnectPauses() throws Exception {
        new PlayerRun(30, 40, 50).tap(1);
        // Three pause triggers: a headset unplug (state 0), audio becoming noisy, and a headset
        // state change to disconnected.
        Intent[] events = {
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0),
                new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                new Intent("android.bluetooth.headset.action.STATE_CHANGED")
                        .putExtra("android.bluetooth.headset.extra.STATE", BluetoothProfile.STATE_DISCONNECTED)};
        for (Intent event : events) {
            assertTrue(event.getAction(), service().isPlaying());
            app.sendBroadcast(event);
            Host.settle(300);
            assertFalse(event.getAction(), service().isPlaying());
            // The headset hook press restarts playback, so the next event again starts from a
            // playing service.
            mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        }
    }

    @Test
    public void theWidgetShowsTheSongAndItsNextButtonPlaysTheNext() throws Exception {
        new PlayerRun(3, 4, 5).tap(1);
        View w = placeWidget();
        assertTrue(Screen.texts(w), Screen.texts(w).startsWith("Beta | Ann"));

        w.findViewById(R.id.btn_next).performClick();
        Host.settle(500);
        assertEquals("Gamma", song("Gamma"));
        // After Next, the widget is fetched again to read its new texts; its pause button then
        // stops playback.
        assertTrue(Screen.texts(widget()), Screen.texts(widget()).startsWith("Gamma | Bob"));
        widget().findViewById(R.id.btn_pause).performClick();
        Host.settle(300);
        assertFalse(service().isPlaying());
    }

    @Test
    public void aWidgetPlacedAfterTheAppClosedShowsTheLastSongAndOpensThePhonePlayer() throws Exception {
        PlayerRun run = new PlayerRun(3, 4, 5);
        run.tap(1);
        // Closing the run before placing the widget checks that the widget shows the last song
        // without the app open.
        run.close();
        View w = placeWidget();
        assertTrue(Screen.texts(w), Screen.texts(w).startsWith("Beta | Ann"));

        w.findViewById(R.id.album_art_frame).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Read from the application's started activities, because the click comes from the widget
        // and not from an activity.
        assertEquals("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER", started.getAction());
    }

    private View notification() {
        // bigContentView is the expanded layout; applying it into a FrameLayout parent inflates
        // real views with the current texts.
        return shadowOf(service()).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
    }

    private void mediaButton(int key) {
        // Naming the receiver's component sends the broadcast to MediaButtonIntentReceiver
        // directly; only a key-down event is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, MediaButtonIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        Host.settle(300);
    }
}
