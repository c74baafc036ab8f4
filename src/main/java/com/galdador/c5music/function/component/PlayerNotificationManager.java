/*
 * Builds the media playback notification, with song title, artist, album art and a play/pause
 * icon, plus buttons that send commands to MusicPlayerService. One Notification object is created
 * in the constructor with its icon, ongoing flag and tap intent. Each getNotification call
 * rebuilds its normal view and, on API 16 and up, its expanded view, then returns that same
 * instance.
 */
package com.galdador.c5music.function.component;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.galdador.c5music.R;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.cloudbaselib.utility.Sys;

public class PlayerNotificationManager {
    
    private static final String TAG = "PlayerNotificationManager@MusicPlayer";

    private Context mContext = null;
    /**
     * Reused across calls: every getNotification replaces its content views instead of creating a
     * new Notification.
     */
    private Notification mNotification = null;

    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_BIG = 2;

    /** Default constructor. */
    public PlayerNotificationManager(Context context) {
        mContext = context;
        mNotification = new Notification();
        mNotification.icon = R.drawable.stat_ic_playing;
        // Marks the notification as ongoing, so it stays for as long as playback shows it.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Phones and tablets open different viewer actions; both intents end up with only
        // FLAG_ACTIVITY_SINGLE_TOP, since each is a fresh Intent.
        if (Sys.isPhone(mContext)) {
            mNotification.contentIntent = PendingIntent.getActivity(mContext, 0,
                    new Intent("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER")
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        } 
        else {
            mNotification.contentIntent = PendingIntent.getActivity(mContext, 0,
                    new Intent("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER_TABLET")
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    public Notification getNotification(String songTitle, String artist, String albumName, Bitmap bitmap, int playingState) {
        updateNotificationView(TYPE_NORMAL, songTitle, artist, albumName, bitmap, playingState);

        // bigContentView exists only from API 16, so older devices get just the normal view.
        if (Build.VERSION.SDK_INT >= 16) {
            updateNotificationView(TYPE_BIG, songTitle, artist, albumName, bitmap, playingState);
        }
        return mNotification;
    }

    private void updateNotificationView(int type, String songTitle, String artist, String albumName, Bitmap bitmap, int playingState) {
        // Only TYPE_NORMAL and TYPE_BIG are passed in; the expanded layout is picked for TYPE_BIG
        // and the normal one otherwise.
        int layout = R.layout.player_notification_normal;
        if (TYPE_BIG == type) {
            layout = R.layout.player_notification_big;
        }

        RemoteViews rv = getNotificationViewBase(layout, songTitle, artist, bitmap, playingState);
        setPendingIntent(rv, type);

        if (TYPE_BIG == type) {
            // Only the expanded layout shows the album name, so it is set after the shared base
            // views.
            rv.setTextViewText(R.id.albumName, albumName);
            mNotification.bigContentView = rv;
        } 
        else if (TYPE_NORMAL == type) {
            mNotification.contentView = rv;
        }
    }

    private RemoteViews getNotificationViewBase(int layout, String songTitle, String artist, Bitmap bitmap, int playingState) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), layout);

        //Update views.
        if (songTitle == null || songTitle.length() == 0) {
            songTitle = mContext.getString(R.string.dialog_detail_unknown);
        }
        if (artist == null || artist.length() == 0) {
            artist = mContext.getString(R.string.dialog_detail_unknown);
        }

        rv.setTextViewText(R.id.audioTitle, songTitle);
        rv.setTextViewText(R.id.artistName, artist);
        
        // A recycled bitmap cannot be drawn, so it is treated like a missing one and a transparent
        // placeholder is shown.
        if (bitmap != null && !bitmap.isRecycled()) {
            rv.setImageViewBitmap(R.id.id_AlbumThumb, bitmap);
        } 
        else {
            rv.setImageViewResource(R.id.id_AlbumThumb, android.R.color.transparent);
        }

        int resId;
        // States 0, 5 and 2 show the play icon; any other value, e.g. 1, shows the pause icon.
        if ((playingState != 0)
                && (playingState != 5)
                && (playingState != 2)) {
            resId = R.drawable.sel_widget_btn_pause;
        } 
        else {
            resId = R.drawable.sel_widget_btn_play;
        }
        rv.setImageViewResource(R.id.btn_pause, resId);

        return rv;
    }

    private void setPendingIntent(RemoteViews rv, int type) {
        //Set properties.
        Intent nextIntent = new Intent(mContext, MusicPlayerService.class);
        nextIntent.setAction("com.galdador.android.clearfi.musicservicecommand.next");
        // All service intents use request code 0, but their actions differ, so each gets its own
        // PendingIntent instead of reusing one.
        PendingIntent pintent = PendingIntent.getService(mContext, 0, nextIntent, 0);
        rv.setOnClickPendingIntent(R.id.btn_next, pintent);

        Intent toggleIntent = new Intent(mContext, MusicPlayerService.class);
        toggleIntent.setAction("com.galdador.android.clearfi.musicservicecommand.togglepause");
        pintent = PendingIntent.getService(mContext, 0, toggleIntent, 0);
        rv.setOnClickPendingIntent(R.id.btn_pause, pintent);

        Intent closeIntent = new Intent(mContext, MusicPlayerService.class);
        // The close button sends the plain action "stop" to the service.
        closeIntent.setAction("stop");
        pintent = PendingIntent.getService(mContext, 0, closeIntent, 0);
        rv.setOnClickPendingIntent(R.id.btn_close, pintent);

        // The previous button exists only in the expanded layout, so it is wired just for
        // TYPE_BIG.
        if (TYPE_BIG == type) {
            //Set properties.
            Intent preIntent = new Intent(mContext, MusicPlayerService.class);
            preIntent.setAction("com.galdador.android.clearfi.musicservicecommand.previous");
            pintent = PendingIntent.getService(mContext, 0, preIntent, 0);
            rv.setOnClickPendingIntent(R.id.btn_prev, pintent);
        }
    }
}
