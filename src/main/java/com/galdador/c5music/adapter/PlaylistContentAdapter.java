/*
 * Builds song rows for a playlist from FragItemObj.PlayerAudioInfo entries, all using
 * R.layout.list_item with a ViewHolder cached in each view's tag. A real entry is filled according
 * to the ActionBarHandler given at construction. In reorder mode the status icons and checkbox are
 * hidden and the drag grabber shown. In multi-select the icons are disabled and the checkbox
 * reflects the item's checked flag; otherwise the icons are enabled. Outside reorder mode the
 * fragment's updateListItemView runs with a fixed adapter type of 5. Null entries become blank
 * rows, and missing or recycled thumbnails are requested through triggerDownload.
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
import com.galdador.c5music.fragment.PCloudMusicContentFrag;
import com.galdador.c5music.fragment.PCloudMusicFrag;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.List;

public class PlaylistContentAdapter extends BaseAdapter {
    private LayoutInflater                    mInflater         = null;
    /**
     * May be null; getCount then reports zero and getItem returns null.
     */
    private List<FragItemObj.PlayerAudioInfo> mSongList         = null;
    /**
     * Given at construction and may be null, in which case reorder and multi-select handling are
     * both skipped.
     */
    private ActionBarHandler                  mActionBarHandler = null;
    private PCloudMusicContentFrag            mFrag             = null;

    public PlaylistContentAdapter(FragmentActivity context,
            List<FragItemObj.PlayerAudioInfo> list, PCloudMusicContentFrag frag,
            ActionBarHandler actionBarHandler) {
        mSongList = list;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFrag = frag;
        mActionBarHandler = actionBarHandler;
    }

    @Override
    public int getCount() {
        return (mSongList != null) ? mSongList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mSongList != null && position < mSongList.size()) ? mSongList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // An invalid position falls through to a bare, unfilled list_item view at the bottom.
        if (mSongList != null && position < mSongList.size()) {
            if (mSongList != null && position < mSongList.size()) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_item, null);
                }
                // Built once per inflated view; besides the usual row views it caches the drag
                // grabber and the sync icon.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.mSongName = (TextView) view.findViewById(R.id.title);
                    holder.mSongInfo = (TextView) view.findViewById(R.id.subtitle);
                    holder.imgCloud = (ImageView) view.findViewById(R.id.id_album_list_cloud);
                    holder.imgCheckBox = (ImageView) view
                            .findViewById(R.id.image_item_check_box);
                    holder.imgGrabber = (ImageView) view.findViewById(R.id.grabber);
                    holder.imgWaiting = (ImageView) view.findViewById(R.id.image_item_wait);
                    holder.imgDownloading = (ImageView) view
                            .findViewById(R.id.image_item_progressing);
                    holder.imgSyncing = (ImageView) view.findViewById(R.id.image_item_sync);
                    holder.imageThumbnail = (ImageView) view.findViewById(R.id.id_AlbumThumb);
                    holder.albumArtFrame = view.findViewById(R.id.album_art_frame);
                    holder.transparentMargin = view.findViewById(R.id.transparent_margin);
                    view.setTag(holder);
                }

                FragItemObj.PlayerAudioInfo data = mSongList.get(position);
                // A null entry clears text and thumbnail and hides every status icon and the
                // grabber, leaving an empty row.
                if (data == null) {
                    holder.mSongName.setText("");
                    holder.mSongInfo.setText("");
                    holder.imgCloud.setVisibility(View.GONE);
                    holder.imgCheckBox.setVisibility(View.GONE);
                    holder.imgCloud.setVisibility(View.GONE);
                    holder.imgDownloading.setVisibility(View.GONE);
                    holder.imgWaiting.setVisibility(View.GONE);
                    holder.imgSyncing.setVisibility(View.GONE);
                    holder.imgGrabber.setVisibility(View.GONE);
                    holder.imageThumbnail.setImageResource(android.R.color.transparent);

                    // Its checkbox is shown only when the handler marks this null position as
                    // selected in multi-select.
                    if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
                        boolean selected;
                        selected = mActionBarHandler.isSelectedNullItem(position);
                        holder.imgCheckBox.setSelected(selected);
                        holder.imgCheckBox.setVisibility(selected ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // The cloud, waiting and downloading icons share the fragment's one listener;
                    // the position tag is what identifies each icon's row.
                    holder.imgCloud.setTag(Integer.valueOf(position));
                    holder.imgCloud.setOnClickListener(mFrag.getCloudIconClickListener());

                    holder.imgWaiting.setTag(Integer.valueOf(position));
                    holder.imgWaiting.setOnClickListener(mFrag.getCloudIconClickListener());

                    holder.imgDownloading.setTag(Integer.valueOf(position));
                    holder.imgDownloading.setOnClickListener(mFrag.getCloudIconClickListener());

                    holder.albumArtFrame.setVisibility(View.VISIBLE);
                    holder.transparentMargin.setVisibility(View.GONE);

                    ImageView imgNowPlaying = (ImageView) view
                            .findViewById(R.id.now_playing_effect);
                    Sys.showProgressbar(imgNowPlaying, false);
                    // Reorder mode takes precedence over multi-select. Status icons and checkbox
                    // are hidden, the grabber is shown unselected, and updateListItemView is
                    // skipped, so nothing in this bind shows those icons again.
                    if (mActionBarHandler != null && mActionBarHandler.isReorderMode()) {
                        holder.imgCloud.setVisibility(View.GONE);
                        holder.imgWaiting.setVisibility(View.GONE);
                        holder.imgDownloading.setVisibility(View.GONE);
                        holder.imgGrabber.setVisibility(View.VISIBLE);
                        holder.imgGrabber.setSelected(false);
                        holder.imgCheckBox.setVisibility(View.GONE);
                        holder.imgSyncing.setVisibility(View.GONE);
                    } else {
                        // With no handler, the grabber's visibility and the icons' enabled state
                        // are left as the recycled view had them.
                        if (mActionBarHandler != null) {
                            holder.imgGrabber.setVisibility(View.GONE);
                            if (mActionBarHandler.isMultiSelect()) {
                                holder.imgCloud.setClickable(false);
                                holder.imgCloud.setEnabled(false);
                                holder.imgWaiting.setClickable(false);
                                holder.imgWaiting.setEnabled(false);
                                holder.imgDownloading.setClickable(false);
                                holder.imgDownloading.setEnabled(false);
                                holder.imgCheckBox.setVisibility(View.VISIBLE);
                                FragItemObj.changeListCheckBoxRes(holder.imgCheckBox, data.checked);
                            } else {
                                holder.imgCloud.setClickable(true);
                                holder.imgCloud.setEnabled(true);
                                holder.imgWaiting.setClickable(true);
                                holder.imgWaiting.setEnabled(true);
                                holder.imgDownloading.setClickable(true);
                                holder.imgDownloading.setEnabled(true);
                                holder.imgCheckBox.setVisibility(View.GONE);
                            }
                        }
                        // Runs after the mode settings above, so whatever it sets on the same
                        // icons replaces them; the adapter type is fixed at 5 here.
                        PCloudMusicFrag.updateListItemView(view, data, 5, mFrag.getIoacState());
                    }

                    // A null or empty title hides the title view instead of showing blank text; a
                    // later real title makes it visible again, so recycled rows recover.
                    if (data.title != null && !data.title.equals("")) {
                        holder.mSongName.setVisibility(View.VISIBLE);
                        holder.mSongName.setText(data.title);
                    } else {
                        holder.mSongName.setVisibility(View.GONE);
                    }

                    // The subtitle view is made visible whenever the layout has one, even when
                    // data.subtitle is null.
                    if (holder.mSongInfo != null) {
                        holder.mSongInfo.setVisibility(View.VISIBLE);
                        holder.mSongInfo.setText(data.subtitle);
                    }

                    //opimization for bitmap not recyle return transparent
                    Bitmap temp = data.bitmap;
                    // A present, unrecycled bitmap is shown; otherwise the thumbnail is cleared
                    // and triggerDownload is called for this position.
                    if (data.bitmap != null
                            && !data.bitmap.isRecycled()) {
                        holder.imageThumbnail.setImageBitmap(temp);
                    } else {
                        holder.imageThumbnail.setImageResource(android.R.color.transparent);
                        mFrag.triggerDownload(position);
                    }

                }
            }
        } else {
            view = mInflater.inflate(R.layout.list_item, null);
        }

        return view;
    }

    /**
     * Child views are looked up once per inflated row and reused on later rebinds.
     */
    private class ViewHolder {
        public TextView  mSongName;
        public TextView  mSongInfo;
        public ImageView imgCloud;
        public ImageView imgCheckBox;
        public ImageView imgGrabber;
        public View      imgGrabberWrapper;
        public ImageView imgWaiting;
        public ImageView imgDownloading;
        public ImageView imgSyncing;
        public ImageView imageThumbnail;
        public View      albumArtFrame;
        public View      transparentMargin;
    }
}
