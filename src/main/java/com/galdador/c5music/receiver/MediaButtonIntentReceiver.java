package com.galdador.c5music.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.galdador.c5music.service.MusicPlayerService;

/**
 * Turns media-button key events (headset, Bluetooth, remote control) into MusicPlayerService
 * commands: the "command" extra of the service's start intent.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    static final String CMD_FAST_FORWARD = "com.galdador.c5music.EXTRA_CMD_FAST_FORWARD";
    static final String CMD_REWIND = "com.galdador.c5music.EXTRA_CMD_REWIND";
    static final String EXTRA_DELTA_TIME = "com.galdador.c5music.EXTRA_CMD_DELTA_TIME";
    static final String EXTRA_REPEAT_COUNT = "com.galdador.c5music.EXTRA_CMD_REPEAT_COUNT";
    static final String ACTION_MEDIA_BUTTON_COMMAND = "com.galdador.c5music.action.MEDIA_BUTTON_COMMAND";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Intent command = toCommand(event, am != null && am.isMusicActive());
        if (command == null) {
            return;
        }
        command.setClass(context, MusicPlayerService.class);
        try {
            // Starting the service also restores the last song when nothing is loaded yet.
            context.startService(command);
        } catch (IllegalStateException e) {
            // Background start not allowed: only a running service can take the command.
            Intent broadcast = new Intent(ACTION_MEDIA_BUTTON_COMMAND).putExtras(command);
            broadcast.setPackage(context.getPackageName());
            context.sendBroadcast(broadcast);
        }
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    /**
     * The service intent for a key-down event, or null for keys it does not handle. Scanning keys
     * are sent on every down and repeat with the time held so far; the others only on the first
     * down, so a held key does not repeat its command. A play key while music plays is ignored.
     */
    static Intent toCommand(KeyEvent event, boolean musicActive) {
        String cmd;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                cmd = event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? CMD_FAST_FORWARD : CMD_REWIND;
                return new Intent().putExtra("command", cmd)
                        .putExtra(EXTRA_DELTA_TIME, event.getEventTime() - event.getDownTime())
                        .putExtra(EXTRA_REPEAT_COUNT, event.getRepeatCount());
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (musicActive) {
                    return null;
                }
                // The service has no play command; togglepause starts a paused or stopped track.
                cmd = "togglepause";
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                cmd = "togglepause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                cmd = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                cmd = "stop";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                cmd = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                cmd = "previous";
                break;
            default:
                return null;
        }
        return event.getRepeatCount() == 0 ? new Intent().putExtra("command", cmd) : null;
    }
}
