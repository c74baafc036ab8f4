/*
 * Feeds a list of song entries into list rows, reusing recycled row views and caching their child
 * views in a ViewHolder stored as the view's tag. Each row is filled from its entry, and a null
 * entry gets a blank row. The owning fragment supplies the cloud-icon click listener, the per-row
 * view updater and downloads of missing thumbnails. An optional ActionBarHandler, set after
 * construction, switches rows between normal mode and multi-select mode, where the cloud icons are
 * disabled and a checkbox is shown.
 */
package com.galdador.c5music.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.c5music.R;
import com.galdador.c5music.fragment.PCloudMusicFrag;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.utility.ActionBarHandler;

import java.util.List;

public class SongListAdapter extends BaseAdapter{
    
    /**
     * Child views of one row, looked up once per inflated view and then reused on every rebind, so
     * findViewById is not repeated while scrolling.
     */
    private class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView imgCloud;
        public ImageView imgCheckBox;
        public View nowPlaying;
        public ImageView imgProgressing;
        public ImageView imgWaiting;
        public ImageView imageThumbnail;
        public View albumArtFrame;
        public View transparentMargin;
    }
    
    /**
     * The caller's list, held by reference; entries may be null, and getView renders such entries
     * as empty rows.
     */
    private List<FragItemObj.PlayerAudioInfo> mSongListItems;
    private LayoutInflater mInflater;
    private PCloudMusicFrag mFrag = null;
    /**
     * Null until setActionBarHandler is called; while it is null, getView skips all multi-select
     * handling.
     */
    private ActionBarHandler mActionBarHandler = null;
    
    public SongListAdapter(FragmentActivity activity,
            List<FragItemObj.PlayerAudioInfo> listItem, PCloudMusicFrag frag) {
        mSongListItems = listItem;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFrag = frag;
    }
    
    @Override
    public int getCount() {
        return mSongListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mSongListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order and shift whenever entries are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null list or an out-of-range position falls to the else branch, which returns a
        // freshly inflated row with no data bound.
        if (mSongListItems != null && position < mSongListItems.size()) {
            FragItemObj.PlayerAudioInfo item = mSongListItems.get(position);
            if (convertView == null) {
                // Inflating without a parent means the root's layout parameters from the XML are
                // not applied; the list supplies its own.
                convertView = mInflater.inflate(R.layout.list_item, null);
            }
            
            // A recycled view already carries its holder as its tag; only a newly inflated view
            // needs the lookups below.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.imgCloud = (ImageView)convertView.findViewById(R.id.id_album_list_cloud);
                holder.imgCheckBox = (ImageView)convertView.findViewById(R.id.image_item_check_box);
                holder.nowPlaying = convertView.findViewById(R.id.now_playing_effect);
                holder.imgProgressing = (ImageView)convertView.findViewById(R.id.image_item_progressing);
                holder.imgWaiting = (ImageView)convertView.findViewById(R.id.image_item_wait);
                holder.imageThumbnail = (ImageView)convertView.findViewById(R.id.id_AlbumThumb);
                holder.albumArtFrame = convertView.findViewById(R.id.album_art_frame);
                holder.transparentMargin = convertView.findViewById(R.id.transparent_margin);
                
                convertView.setTag(holder);
            }
            /*** Initialize Item View STARTS ***/
            holder.nowPlaying.setVisibility(View.GONE);
            /*** Initialize Item View ENDS ***/
            
            if(item == null) {
                // A null entry gets a blank row: texts cleared, status icons and checkbox hidden
                // and thumbnail made transparent, so nothing from the recycled row's previous item
                // stays visible.
                holder.title.setText("");
                holder.subtitle.setText("");
                holder.imgCloud.setVisibility(View.GONE);
                holder.imgCheckBox.setVisibility(View.GONE);
                holder.imgCloud.setVisibility(View.GONE);
                holder.imgProgressing.setVisibility(View.GONE);
                holder.imgWaiting.setVisibility(View.GONE);
                holder.imageThumbnail.setImageResource(android.R.color.transparent);
                if (mActionBarHandler != null) {
                    if (mActionBarHandler.isMultiSelect()) {
                        // In multi-select mode a null entry shows its checkbox only when the
                        // handler reports that position as selected, and the same flag sets the
                        // checkbox's selected state.
                        boolean showCheckBox = mActionBarHandler.isSelectedNullItem(position);
                        holder.imgCheckBox.setSelected(showCheckBox);
                        holder.imgCheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
                    }
                }
            } else {
                // Each of the three cloud-state icons is tagged with the row position and given
                // the fragment's shared listener, so a click handler receives a view whose tag
                // identifies the row.
                holder.imgCloud.setTag(position);
                holder.imgCloud.setOnClickListener(mFrag.getCloudIconClickListener());
                holder.imgWaiting.setTag(position);
                holder.imgWaiting.setOnClickListener(mFrag.getCloudIconClickListener());
                holder.imgProgressing.setTag(position);
                holder.imgProgressing.setOnClickListener(mFrag.getCloudIconClickListener());

                /*** Update Item View STARTS ***/
                holder.albumArtFrame.setVisibility(View.VISIBLE);
                holder.transparentMargin.setVisibility(View.GONE);
                
                // The fragment's static updater gets the whole row view, the item, the literal 4
                // (also passed to triggerDownload below) and the fragment's current getIoacState
                // value.
                PCloudMusicFrag.updateListItemView(convertView, item,
                        4, mFrag.getIoacState());
                
                // Multi-select disables the cloud icons and shows the checkbox with an image
                // matching item.checked. Normal mode re-enables the icons and hides the checkbox,
                // which also undoes a multi-select state left on a recycled view.
                if (mActionBarHandler != null) {
                    if (mActionBarHandler.isMultiSelect()) {
                        holder.imgCloud.setClickable(false);
                        holder.imgCloud.setEnabled(false);
                        holder.imgWaiting.setClickable(false);
                        holder.imgWaiting.setEnabled(false);
                        holder.imgProgressing.setClickable(false);
                        holder.imgProgressing.setEnabled(false);
                        
                        holder.imgCheckBox.setVisibility(View.VISIBLE);
                        FragItemObj.changeListCheckBoxRes(holder.imgCheckBox, item.checked);
                    } else {
                        holder.imgCloud.setClickable(true);
                        holder.imgCloud.setEnabled(true);
                        holder.imgWaiting.setClickable(true);
                        holder.imgWaiting.setEnabled(true);
                        holder.imgProgressing.setClickable(true);
                        holder.imgProgressing.setEnabled(true);
                        
                        holder.imgCheckBox.setVisibility(View.GONE);
                    }
                }
                
                if(holder.title != null) {
                    holder.title.setText(item.title);
                }
                if (holder.subtitle != null) {
                    holder.subtitle.setText(item.subtitle);
                }
                // A missing or recycled bitmap is not drawn, because drawing a recycled Bitmap
                // throws. Instead the thumbnail is cleared and the fragment is asked to fetch the
                // image for this position.
                Bitmap bmp = item.bitmap;
                if (item.bitmap != null && !item.bitmap.isRecycled()) {
                    holder.imageThumbnail.setImageBitmap(bmp);
                } else {
                    holder.imageThumbnail.setImageResource(android.R.color.transparent);
                    mFrag.triggerDownload(position, 4);
                }
                /*** Update Item View ENDS ***/
            }
        } else {
            convertView = mInflater.inflate(R.layout.list_item, null);
        }
        return convertView;
    }
    
    /**
     * Can be set after the adapter is attached; the new mode shows on rows bound afterwards, such
     * as after notifyDataSetChanged.
     */
    public void setActionBarHandler(ActionBarHandler actionBarHandler) {
        mActionBarHandler = actionBarHandler;
    }
    
}
