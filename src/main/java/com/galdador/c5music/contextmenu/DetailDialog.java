/*
 * Shows a light-themed alert dialog with label and value rows describing one song or one album.
 * The row views are inflated and collected once in the constructor. setItem stores the item and
 * immediately fills the rows according to the flag given at construction, and show then displays
 * the dialog. Flags 4, 6, 7 and 8 read the item as a PlayerAudioInfo across eleven rows, flag 1
 * reads it as a BaseListItem across six rows, and any other flag leaves the rows as they are.
 */
package com.galdador.c5music.contextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.cloudbaselib.utility.Sys;

public class DetailDialog {

    private Activity mActivity = null;
    /**
     * Held as Object because its concrete type depends on mFlag. showInfo casts it, so an item of
     * the wrong type for the flag throws ClassCastException.
     */
    private Object mItem = null;
    private AlertDialog mDialog;
    /**
     * Chooses which set of details showInfo lays out; it is fixed for the dialog's lifetime.
     */
    private int mFlag = -1;
    /**
     * Parallel arrays: index i of each holds the label view and the value view of the same row.
     */
    private TextView[] mTitleView = null;
    private TextView[] mContentView = null;

    public DetailDialog(Activity activity, int flag){
        mActivity = activity;
        mFlag = flag;
        // The dialog is created once here and reused; each setItem only rewrites its rows.
        mDialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog)).create();
        mDialog.setTitle(R.string.quick_item_details);
        // The OK listener can be empty because pressing an AlertDialog button already dismisses
        // the dialog.
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Must run in the constructor so the view arrays exist before setItem calls showInfo.
        initView();
    }
    
    private void initView() {     
        View contentView = mActivity.getLayoutInflater().inflate(R.layout.detail_dialog_content, null);
        
        // Eleven rows matches the largest case in showInfo; the views item1 to item11 go to
        // indexes 0 to 10.
        mTitleView = new TextView[11];
        mTitleView[0] = (TextView) contentView.findViewById(R.id.detail_title_item1);
        mTitleView[1] = (TextView) contentView.findViewById(R.id.detail_title_item2);
        mTitleView[2] = (TextView) contentView.findViewById(R.id.detail_title_item3);
        mTitleView[3] = (TextView) contentView.findViewById(R.id.detail_title_item4);
        mTitleView[4] = (TextView) contentView.findViewById(R.id.detail_title_item5);
        mTitleView[5] = (TextView) contentView.findViewById(R.id.detail_title_item6);
        mTitleView[6] = (TextView) contentView.findViewById(R.id.detail_title_item7);
        mTitleView[7] = (TextView) contentView.findViewById(R.id.detail_title_item8);
        mTitleView[8] = (TextView) contentView.findViewById(R.id.detail_title_item9);
        mTitleView[9] = (TextView) contentView.findViewById(R.id.detail_title_item10);
        mTitleView[10] = (TextView) contentView.findViewById(R.id.detail_title_item11);
        mContentView = new TextView[11];
        mContentView[0] = (TextView) contentView.findViewById(R.id.detail_content_item1);
        mContentView[1] = (TextView) contentView.findViewById(R.id.detail_content_item2);
        mContentView[2] = (TextView) contentView.findViewById(R.id.detail_content_item3);
        mContentView[3] = (TextView) contentView.findViewById(R.id.detail_content_item4);
        mContentView[4] = (TextView) contentView.findViewById(R.id.detail_content_item5);
        mContentView[5] = (TextView) contentView.findViewById(R.id.detail_content_item6);
        mContentView[6] = (TextView) contentView.findViewById(R.id.detail_content_item7);
        mContentView[7] = (TextView) contentView.findViewById(R.id.detail_content_item8);
        mContentView[8] = (TextView) contentView.findViewById(R.id.detail_content_item9);
        mContentView[9] = (TextView) contentView.findViewById(R.id.detail_content_item10);
        mContentView[10] = (TextView) contentView.findViewById(R.id.detail_content_item11);
        
        mDialog.setView(contentView);
    }
    
    private void showInfo() {
        if (mItem != null) {
            switch (mFlag) {
            case 4:
            case 6:
            case 7:
            case 8:
                // Every row is first made visible and set to the unknown string, so a field with
                // no value keeps that text instead of the previous item's value.
                for (int i = 0; i < 11; i++) {
                    mTitleView[i].setVisibility(View.VISIBLE);
                    mContentView[i].setVisibility(View.VISIBLE);
                    mContentView[i].setText(R.string.unknown);
                }
                if (mItem != null) {
                    // count walks the rows in a fixed order: title, artist, duration, track
                    // number, album, album artist, composer, year, disc, genre and file size,
                    // ending at index 10.
                    int count = 0;
                    FragItemObj.PlayerAudioInfo item = (FragItemObj.PlayerAudioInfo) mItem;
                    String disc = item.discNumber;
                    int trackNumber = item.trackNumber;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_song_title));
                    if (!TextUtils.isEmpty(item.title)) {
                        mContentView[count].setText(item.title);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_artist));
                    if (!TextUtils.isEmpty(item.artistName)) {
                        mContentView[count].setText(item.artistName);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_duration));
                    if (!TextUtils.isEmpty(item.durationText)) {
                        mContentView[count].setText(item.durationText);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_track_number));
                    // A track number of zero or less counts as absent, so that row reads unknown;
                    // for example, trackNumber 3 shows 3.
                    if (trackNumber > 0) {
                        mContentView[count].setText(String.valueOf(trackNumber));
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_album_name));
                    if (!TextUtils.isEmpty(item.albumName)) {
                        mContentView[count].setText(item.albumName);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_album_artist));
                    if (!TextUtils.isEmpty(item.albumArtistName)) {
                        mContentView[count].setText(item.albumArtistName);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_composer));
                    if (!TextUtils.isEmpty(item.composer)) {
                        mContentView[count].setText(item.composer);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_year));
                    // Year is a string, and both an empty value and the string 0 count as absent.
                    if (!TextUtils.isEmpty(item.year) && !"0".equals(item.year)) {
                        mContentView[count].setText(item.year);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_disc));
                    // Disc number follows the same empty-or-0 rule as the year.
                    if (!TextUtils.isEmpty(disc) && !"0".equals(item.discNumber)) {
                        mContentView[count].setText(disc);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_genre_name));
                    if (!TextUtils.isEmpty(item.genreName)) {
                        mContentView[count].setText(item.genreName);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_file_size));
                    // File size has no absence check: it is always formatted by Sys.getSizeString,
                    // even when the size is zero.
                    mContentView[count].setText(Sys.getSizeString(mActivity, item.size));
                }
                break;
            case 1:
                // Only the first six rows are reset here; rows 6 to 10 keep whatever visibility
                // and text they already had.
                for (int i = 0; i < 6; i++) {
                    mTitleView[i].setVisibility(View.VISIBLE);
                    mContentView[i].setVisibility(View.VISIBLE);
                    mContentView[i].setText(R.string.unknown);
                }
                if (mItem != null) {
                    int count = 0;
                    // Album rows reuse the generic fields: item.title is shown as the album name
                    // and item.artistName as the album artist.
                    FragItemObj.BaseListItem item = (FragItemObj.BaseListItem) mItem;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_album_name));
                    if (!TextUtils.isEmpty(item.title)) {
                        mContentView[count].setText(item.title);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_album_artist));
                    if (!TextUtils.isEmpty(item.artistName)) {
                        mContentView[count].setText(item.artistName);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_duration));
                    if (!TextUtils.isEmpty(item.durationText)) {
                        mContentView[count].setText(item.durationText);
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_song_number));
                    // Song count is always shown, so an album with no songs reads 0 rather than
                    // unknown.
                    mContentView[count].setText(String.valueOf(item.songCount));
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_year));
                    if (!TextUtils.isEmpty(item.year) && !"0".equals(item.year)) {
                        // Same empty-or-0 rule as the song year; String.valueOf returns the string
                        // unchanged.
                        mContentView[count].setText(String.valueOf(item.year));
                    }
                    
                    count++;
                    mTitleView[count].setText(mActivity.getString(R.string.dialog_detail_total_size));
                    // Labelled as total size and, as in the song case, always formatted, even when
                    // the size is zero.
                    mContentView[count].setText(Sys.getSizeString(mActivity, item.size));
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Refreshes the rows at once, so a call while the dialog is showing updates the visible
     * content; a null item leaves the rows untouched.
     */
    public void setItem(Object itemObject) {
        mItem = itemObject;
        showInfo();
    }
    
    public boolean isShowing() {
        return mDialog.isShowing();
    }
    
    /**
     * Guarded so that a repeated call while the dialog is visible does nothing.
     */
    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }
    
}
