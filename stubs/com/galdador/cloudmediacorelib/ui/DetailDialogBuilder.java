/*
 * Stand-in for the maker's media library class DetailDialogBuilder: shows an AlertDialog listing
 * the details of one song (type 2) or of a collection (album 4, artist 5, genre 6).
 */
package com.galdador.cloudmediacorelib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdador.c5music.R;

public class DetailDialogBuilder {

    private static final int TYPE_SONG = 2;
    private static final int TYPE_ALBUM = 4;
    // InfoGenerator writes this in place of a file size it does not know.
    private static final String UNKNOWN_FLAG = "unknownFlag";

    /** Filled by the app's InfoGenerator; a title resource of 0 hides its row. */
    public static class DetailDialogInfo {
        public String filename;
        public String album;
        public String artist;
        public String albumArtist;
        public String genre;
        public String title;
        public String composer;
        public String year;
        public String disc;
        public String track;
        public String duration;
        public String fileSize;
        public int type;
        public int folderCount;
        public int itemCount;
        public int albumArtistRes;
        public int artistTitleRes;
        public int songTitleRes;
        public int trackTitleRes;
        public int genreTitleRes;
        public int albumTitleRes;
        public int fileSizeTitleRes;
        public int yearRes;
        public int composerRes;
        public int discNumberRes;
        public int itemCountTitleRes;
        public int totalSizeTitleRes;
    }

    private final Context mContext;
    private DetailDialogInfo mInfo;

    public DetailDialogBuilder(Context context) {
        mContext = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    public void setInfo(DetailDialogInfo info) {
        mInfo = info;
    }

    public void show() {
        DetailDialogInfo info = (mInfo == null) ? new DetailDialogInfo() : mInfo;
        LinearLayout rows = new LinearLayout(mContext);
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        rows.setPadding(pad, pad / 2, pad, pad / 2);
        if (info.type == TYPE_SONG) {
            addRow(rows, info.songTitleRes, info.title);
            addRow(rows, info.artistTitleRes, info.artist);
            addRow(rows, R.string.dialog_detail_duration, info.duration);
            addRow(rows, info.trackTitleRes, info.track);
            addRow(rows, info.albumTitleRes, info.album);
            addRow(rows, info.albumArtistRes, info.albumArtist);
            addRow(rows, info.composerRes, info.composer);
            addRow(rows, info.yearRes, info.year);
            addRow(rows, info.discNumberRes, info.disc);
            addRow(rows, info.genreTitleRes, info.genre);
            addRow(rows, info.fileSizeTitleRes, info.fileSize);
        } else {
            // The collection's own name is the dialog title; only an album repeats it as a row.
            if (info.type == TYPE_ALBUM) {
                addRow(rows, info.albumTitleRes, info.album != null ? info.album : info.filename);
            }
            addRow(rows, info.artistTitleRes, info.artist);
            addRow(rows, R.string.dialog_detail_duration, info.duration);
            addRow(rows, info.itemCountTitleRes, String.valueOf(info.itemCount));
            addRow(rows, info.yearRes, info.year);
            addRow(rows, info.totalSizeTitleRes, info.fileSize);
        }
        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(rows);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (!TextUtils.isEmpty(info.filename)) {
            builder.setTitle(info.filename);
        } else {
            builder.setTitle(R.string.quick_item_details);
        }
        builder.setView(scroll).setPositiveButton(android.R.string.ok, null).show();
    }

    private void addRow(LinearLayout rows, int titleRes, String value) {
        if (titleRes == 0) {
            return;
        }
        if (TextUtils.isEmpty(value) || "0".equals(value) || UNKNOWN_FLAG.equals(value)) {
            value = mContext.getString(R.string.dialog_detail_unknown);
        }
        TextView title = new TextView(mContext);
        title.setText(titleRes);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView content = new TextView(mContext);
        content.setText(value);
        rows.addView(title);
        rows.addView(content);
    }
}
