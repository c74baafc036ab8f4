/*
 * Moves the song playing on the phone player to play-to targets and back to local playback. The
 * targets are a DLNA renderer, a Cast receiver, a cloud PC and a second display. Each target is
 * checked through what it logged, its reported status or the app's own state. A test first builds
 * folders and starts a song through playAlpha or playCirrusOnTheCloudPc; these also keep the
 * player screen in mPlayer for the later taps and drags. choose opens the play-to dialog and taps
 * a route by its name, drag calls a seek bar's listener as a finger would, and said reads a tag's
 * log from the newest line back. Audio that a target pulls is fetched from its URL and compared
 * byte for byte with the file on disk.
 */
package com.galdador.c5music;

import android.app.Dialog;
import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.MediaFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song playing moves to another device chosen with the player's play-to button, and back. */
@RunWith(RobolectricTestRunner.class)
public class PlayToTest {
    /**
     * The device song folder made by playAlpha; its a.wav and b.wav are the reference bytes for
     * what a renderer or receiver downloads.
     */
    private Music mDevice;
    /**
     * The player screen opened by a setup helper; every button tap and bar drag goes through it,
     * so a test must run a setup helper first.
     */
    private MusicPlayer mPlayer;

    @Test
    public void theRendererPlaysTheSongPausesSeeksGoesOnToTheNextAndGivesItBack() throws Exception {
        playAlpha();
        // The returned list is the chooser's rows in order, so the renderer, named after the
        // server folder, must be the third route.
        assertEquals("[This device, Cast receiver, " + mServerName + " renderer]", choose(mServerName + " renderer"));
        assertTrue(Screen.texts(mPlayer.getWindow().getDecorView()).contains("Playing on " + mServerName + " renderer"));
        // The (\S+) group captures the URL the renderer was handed, up to the next space.
        String url = said("DlnaRenderer", "playing (\\S+) from 0 ms");
        // Fetching that URL must give exactly a.wav's bytes, so the renderer gets the same file
        // the phone was playing.
        assertArrayEquals(bytes(new File(mDevice.dir(), "a.wav")), fetch(url));

        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        // Pattern.quote keeps the URL's dots and other regex characters literal, so only this
        // URL's pause line matches.
        said("DlnaRenderer", "paused " + Pattern.quote(url) + " at");
        // The pause button toggles, so this second click resumes before the seek.
        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        drag(mPlayer.findViewById(R.id.progress), 600);
        // The renderer must log a seek to 1000 ms for the bar value 600.
        said("DlnaRenderer", "seeked " + Pattern.quote(url) + " to 1000 ms");
        drag(mPlayer.findViewById(R.id.volume_bar), 0);
        said("DlnaRenderer", "volume 0");

        // Playing 2500 ms more carries Alpha past its end, so the renderer is handed the next
        // song; said then returns the newest "playing" URL.
        Steps.play(2500);
        String next = said("DlnaRenderer", "playing (\\S+) from 0 ms");
        assertArrayEquals(bytes(new File(mDevice.dir(), "b.wav")), fetch(next));
        assertEquals("Beta", Steps.song("Beta"));

        // Taking playback back must stop Beta on the renderer and restart it locally.
        choose("This device");
        said("DlnaRenderer", "stopped " + Pattern.quote(next));
        assertPlaysHere("b.wav");
    }

    @Test
    public void theCastReceiverPlaysTheSongPausesSeeksGoesOnToTheNextAndGivesItBack() throws Exception {
        playAlpha();
        choose("Cast receiver");
        // The receiver logs the duration it was told; 3000 ms matches Alpha's 3-second file.
        String url = said("CastReceiver", "playing (\\S+), duration 3000 ms");
        assertArrayEquals(bytes(new File(mDevice.dir(), "a.wav")), fetch(url));

        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        assertEquals(3, receiver().playerState);
        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        drag(mPlayer.findViewById(R.id.progress), 600);
        // Passes for any position from 1701 to 1899 ms; on failure the message shows the actual
        // position.
        assertTrue(String.valueOf(receiver().streamPosition), Math.abs(receiver().streamPosition - 1800) < 100);

        Steps.play(2500);
        // The extra settle gives the receiver time to log Beta's load before the log is read.
        Host.settle(1500);
        // The 4000 ms duration ties the match to Beta's 4-second file, so Alpha's older "playing"
        // line cannot match.
        String next = said("CastReceiver", "playing (\\S+), duration 4000 ms");
        assertArrayEquals(bytes(new File(mDevice.dir(), "b.wav")), fetch(next));
        assertEquals("Beta", Steps.song("Beta"));

        choose("This device");
        assertEquals(1, receiver().playerState);
        assertPlaysHere("b.wav");
    }

    @Test
    public void theCloudPcPlaysItsSongPausesSeeksGoesOnToTheNextAndGivesItBack() throws Exception {
        // With the DLNA property cleared, the chooser lists exactly the three routes asserted
        // below.
        System.clearProperty(MediaFolder.DLNA);
        Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        mPlayer = Steps.tapSong(activity, 2);
        assertEquals("Cirrus", Steps.song("Cirrus"));
        assertEquals("[This device, Cast receiver, Cloud PC]", choose("Cloud PC"));
        String pc = "CloudPCPlayback@MusicPlayer";
        // The load must succeed with ErrorCode 0 in the cloud PC's JSON reply; the dot and braces
        // are escaped for the regex.
        said(pc, "--command load --type Music --objectId c\\.wav responseCode: 200, response: \\{\"ErrorCode\":0\\}");
        said(pc, "play successful");

        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        said(pc, "pause successful");
        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        drag(mPlayer.findViewById(R.id.progress), 600);
        // The cloud PC must log a seek to 1 for the bar value 600.
        said(pc, "seekTo 1 successful");

        // the cloud PC plays on its own clock
        for (int i = 0; i < 6 && !"Delta".equals(Steps.song()); i++) {
            Thread.sleep(500);
            Steps.play(500);
        }
        said(pc, "--command load --type Music --objectId d\\.wav responseCode: 200");
        choose("This device");
        // The newest command the cloud PC logged must be a stop, not another load or play.
        assertEquals("--command stop", said(pc, "(--command \\w+)"));
        assertPlaysHere("/content/ZC53YXY%3D.wav");
    }

    @Test
    public void theCloudPcMissingTheNextSongsFileStopsAndTheAppSaysSo() throws Exception {
        Music cloud = playCirrusOnTheCloudPc();
        // Removing d.wav from the cloud PC's folder makes its load of the next song fail.
        assertTrue(new File(cloud.dir(), "d.wav").delete());

        mPlayer.findViewById(R.id.btn_next).performClick();
        String fail = mPlayer.getString(R.string.toast_playto_fail);
        // Waits up to 10000 ms for the failure toast to appear.
        Host.settleUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The failed load must be logged with ErrorCode 2, where a good load returns 0.
        said(CLOUD_PC, "--command load --type Music --objectId d\\.wav responseCode: 200, response: \\{\"ErrorCode\":2\\}");
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        // After the failure the service must not be playing.
        assertFalse(Steps.service().isPlaying());
    }

    @Test
    public void twoSeeksInARowOnTheCloudPcLandOnTheLast() throws Exception {
        playCirrusOnTheCloudPc();
        MusicPlayerService s = Steps.service();
        // The second seek is issued right after the first, before the first can settle.
        s.seekTo(1000);
        s.seekTo(2000);
        Host.settle(500);
        // Only the newest seekTo line counts, and it must name 2, the second seek's 2000 ms.
        assertEquals("2", said(CLOUD_PC, "seekTo (\\d+) successful"));
    }

    @Test
    public void aSongJustStartedOnTheCloudPcIsNotTakenForEnded() throws Exception {
        playCirrusOnTheCloudPc();
        mPlayer.findViewById(R.id.btn_next).performClick();
        // Two "play successful" lines mean Cirrus and then Delta have both started.
        Host.settleUntil(() -> ShadowLog.getLogsForTag(CLOUD_PC).stream()
                .filter(item -> item.msg.contains("play successful")).count() == 2, 10000);
        // the player screen asks for the position several times in the song's first second
        MusicPlayerService s = Steps.service();
        // Four position reads, 50 ms apart.
        for (int i = 0; i < 4; i++) {
            s.position();
            Thread.sleep(50);
        }
        Host.settle(300);
        // Delta must still be current and playing, not skipped as if it had ended.
        assertEquals("Delta", Steps.song());
        assertTrue(s.isPlaying());
    }

    @Test
    public void aSecondDisplayPlaysAndShowsTheSongPausesSeeksGoesOnToTheNextAndGivesItBack() throws Exception {
        playAlpha();
        MusicPlayerService s = Steps.service();
        // the user plugs a screen in
        int display = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_WIFI);
        // Waits up to 10000 ms for the presentation to show Alpha's title and artist while the
        // service keeps playing.
        Host.settleUntil(() -> s.isPlaying() && "Alpha | Ann".equals(secondDisplay()), 10000);
        assertEquals(1, s.getDeviceType());
        assertEquals("Alpha | Ann", secondDisplay());
        assertTrue(s.isPlaying());

        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        assertFalse(s.isPlaying());
        mPlayer.findViewById(R.id.btn_pause).performClick();
        Host.settle(500);
        drag(mPlayer.findViewById(R.id.progress), 600);
        // Within 300 ms of 1800, so any position from 1500 to 2100 ms passes.
        assertEquals(1800, s.position(), 300);

        Steps.play(2500);
        assertEquals("Beta", Steps.song("Beta"));
        Host.settleUntil(() -> "Beta | Ann".equals(secondDisplay()), 10000);
        assertEquals("Beta | Ann", secondDisplay());

        choose("This device");
        assertPlaysHere("b.wav");
        // With playback back here, no presentation may be showing.
        assertEquals("", secondDisplay());

        // The display's route is chosen by the name the DisplayManager gives that display.
        choose(mPlayer.getSystemService(DisplayManager.class).getDisplay(display).getName());
        Host.settleUntil(() -> "Beta | Ann".equals(secondDisplay()), 10000);
        assertEquals(1, s.getDeviceType());
        // unplugged, the song stops on the display and plays here again at the next Play
        ShadowDisplayManager.removeDisplay(display);
        Host.settle(1000);
        assertEquals("", secondDisplay());
        // Removing the display must leave the service not playing, rather than moving the song
        // here on its own.
        assertFalse(s.isPlaying());
        // The pause button, acting as play, resumes Beta locally.
        mPlayer.findViewById(R.id.btn_pause).performClick();
        assertPlaysHere("b.wav");
    }

    // ---- what a user does and sees

    /** The texts the presentation on the second display shows, "" when none shows. */
    private static String secondDisplay() {
        // Only a Presentation that is showing counts; other shown dialogs, such as the chooser,
        // are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof Presentation && d.isShowing()) {
                return Screen.texts(d.getWindow().getDecorView());
            }
        }
        return "";
    }

    private String mServerName;

    /** A device folder (Alpha, Beta), the DLNA stand-in's folder (its renderer), and Alpha playing. */
    private void playAlpha() throws Exception {
        // Two device songs: Alpha of 3 seconds and Beta of 4.
        mDevice = Steps.songs("device", MediaFolder.DEVICE, 3, 4);
        // A separate folder with the one song Xeno serves as the DLNA server; its folder name also
        // names the renderer route.
        Music server = new Music("dlna");
        server.add("x.wav", "Xeno", "Xi", "Far", "Pop", 1, 3);
        mServerName = server.dir().getName();
        // Set before install and launch so that the app finds the server when it starts.
        System.setProperty(MediaFolder.DLNA, server.dir().getPath());
        Host.install();
        MainActivity activity = Host.launch(MainActivity.class);
        // Row 0 of the song list is Alpha.
        Steps.tap(Steps.list(activity), 0, 500);
        mPlayer = Steps.player(Steps.started(activity, MusicPlayer.class), 2000).get();
        // Later checks assume local playback is running before any route is chosen.
        assertTrue(Steps.service().isPlaying());
    }

    /**
     * The log tag the cloud PC's playback writes under; said reads its lines.
     */
    private static final String CLOUD_PC = "CloudPCPlayback@MusicPlayer";

    /** A device folder, the cloud PC's folder (Cirrus, Delta), and Cirrus playing on the cloud PC; returns the cloud PC's folder. */
    private Music playCirrusOnTheCloudPc() throws Exception {
        System.clearProperty(MediaFolder.DLNA);
        // Kept so that a test can change the cloud PC's files afterwards.
        Music cloud = Steps.folders();
        MainActivity activity = Steps.startSignedIn(R.id.manual_import_skip).get();
        mPlayer = Steps.tapSong(activity, 2);
        assertEquals("Cirrus", Steps.song("Cirrus"));
        choose("Cloud PC");
        // Returns only after the cloud PC has logged a successful play, so callers start from a
        // playing song.
        said(CLOUD_PC, "play successful");
        return cloud;
    }

    /** Opens the play-to chooser, picks the route of that name; returns the routes it listed. */
    private String choose(String name) {
        mPlayer.findViewById(R.id.btn_playto).performClick();
        Host.settle(300);
        // The chooser is the newest dialog, an AlertDialog with one row per route.
        ListView routes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < routes.getAdapter().getCount(); i++) {
            // Each adapter item's toString is the route name the user sees.
            names.add(routes.getAdapter().getItem(i).toString());
        }
        int pos = names.indexOf(name);
        Steps.tap(routes, pos, 2000);
        // List.toString gives the "[a, b, c]" form that the tests compare against.
        return names.toString();
    }

    /** The user drags a bar to this value. */
    private static void drag(SeekBar bar, int value) {
        // The listener comes from the shadow and is called by hand, in the order a touch produces:
        // start, change, stop.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        // fromUser is true here, marking the change as the user's, as a finger drag would.
        l.onProgressChanged(bar, value, true);
        l.onStopTrackingTouch(bar);
        Host.settle(500);
    }

    private void assertPlaysHere(String song) {
        MusicPlayerService s = Steps.service();
        // Waits up to 10000 ms for local playback to resume before the route is checked.
        Host.settleUntil(() -> s.isPlaying(), 10000);
        // The selected route id must be "local", not any play-to target.
        assertEquals("local", s.getSelectedRouteId());
        assertTrue(s.isPlaying());
        // The song is checked by the end of its URL; the URL itself is the failure message.
        assertTrue(s.getCurrentAudioInfo().url, s.getCurrentAudioInfo().url.endsWith(song));
        // The player screen must show the current song's title.
        assertTrue(Screen.texts(mPlayer.getWindow().getDecorView()).contains(s.getCurrentAudioInfo().title));
    }

    private static PlayToRouteManager.StatusHolder receiver() {
        // Read fresh on each call, so it gives the status after the latest action.
        return Steps.service().getPlayToRouteManager().getCurrentStatus();
    }

    /** The first group of the last line the tag logged that holds a match (the match without groups). */
    private static String said(String tag, String regex) {
        // The messages are copied out in log order so that the scan below can run from the newest.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        for (int i = lines.size() - 1; i >= 0; i--) {
            // find, not matches, so the regex may match any part of a line.
            Matcher m = Pattern.compile(regex).matcher(lines.get(i));
            if (m.find()) {
                // With a group, group 1 is returned, for example the URL from "playing (\S+) from
                // 0 ms"; without a group, the whole match is returned.
                return m.groupCount() > 0 ? m.group(1) : m.group();
            }
        }
        // When no line matches, the error lists every line the tag logged.
        throw new AssertionError(tag + " did not say " + regex + ": " + lines);
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream; readAllBytes reads to the end of the response.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
