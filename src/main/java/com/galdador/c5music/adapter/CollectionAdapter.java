/*
 * Supplies rows for a list of FragItemObj.BaseListItem entries, and every row is built from
 * R.layout.list_item. getView reuses a recycled view when it can and caches its child views in a
 * ViewHolder stored as the view's tag. A null entry becomes a blank placeholder row. A real entry
 * gets its cloud icon wired to the fragment's listener, its texts set, and its thumbnail shown or,
 * if missing or recycled, requested through the fragment's triggerDownload. Multi-select state
 * comes from an ActionBarHandler set after construction; while it is unset, checkbox and
 * cloud-icon state are left as the recycled view had them.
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
import com.galdador.cloudbaselib.utility.Sys;

import java.util.List;

public class CollectionAdapter extends BaseAdapter {
    /**
     * Backing entries, held by reference from the caller; a null element is allowed and is drawn
     * as a placeholder row.
     */
    private List<FragItemObj.BaseListItem> mList;
    private LayoutInflater     mInflater;
    /**
     * Passed unchanged to PCloudMusicFrag.updateListItemView and to triggerDownload, so both get
     * the list kind this adapter was built for.
     */
    private int                mAdapterType;
    private PCloudMusicFrag    mFrag                = null;
    /**
     * Null until setActionBarHandler is called; while null, getView skips all multi-select
     * handling.
     */
    private ActionBarHandler   mActionBarHandler    = null;

    public CollectionAdapter(FragmentActivity context, List<FragItemObj.BaseListItem> list, PCloudMusicFrag frag,
            int adapter) {
        mList = list;
        mFrag = frag;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapterType = adapter;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null list or out-of-range position falls through to a freshly inflated, unfilled row
        // at the bottom.
        if (mList != null && position < mList.size()) {
            FragItemObj.BaseListItem data = mList.get(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);
            } // create new View
            // The tag is read even on a just-inflated view, where it is null, so fresh and
            // recycled views both end up with exactly one cached holder.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
                holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
                holder.mNowPlaying = (ImageView) convertView.findViewById(R.id.now_playing_effect);
                holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);
                holder.mAlbumArtFrame = convertView.findViewById(R.id.album_art_frame);
                holder.mTransparentMargin = convertView.findViewById(R.id.transparent_margin);
                Sys.showProgressbar(holder.mNowPlaying, false);
                convertView.setTag(holder);
            }

            // Placeholder row: texts cleared, art frame and cloud icon removed, and the
            // transparent margin shown in their place. The wait and progress indicators are looked
            // up directly because the holder does not cache them.
            if (data == null) {
                holder.title.setText("");
                holder.subtitle.setText("");
                holder.imgCheckBox.setVisibility(View.INVISIBLE);
                holder.mAlbumArtFrame.setVisibility(View.GONE);
                holder.imgCloud.setVisibility(View.GONE);
                holder.mTransparentMargin.setVisibility(View.VISIBLE);
                View image_item_progressing = convertView
                        .findViewById(R.id.image_item_progressing);
                image_item_progressing.setVisibility(View.GONE);
                View image_item_wait = convertView.findViewById(R.id.image_item_wait);
                image_item_wait.setVisibility(View.GONE);
                // With no item there is no checked flag, so in multi-select the placeholder's
                // selection is asked of the handler by position.
                if (mActionBarHandler != null) {
                    if (mActionBarHandler.isMultiSelect()) {
                        holder.imgCheckBox.setSelected(mActionBarHandler
                                .isSelectedNullItem(position));
                        holder.imgCheckBox.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Every row's cloud icon gets the same listener from the fragment, so this
                // position tag is the only per-row value it carries.
                holder.imgCloud.setTag(Integer.valueOf(position));
                holder.imgCloud.setOnClickListener(mFrag.getCloudIconClickListener());
                holder.mAlbumArtFrame.setVisibility(View.VISIBLE);
                holder.mTransparentMargin.setVisibility(View.GONE);
                Sys.showProgressbar(holder.mNowPlaying, false);
                // The fragment's static helper applies item- and type-specific row state first, so
                // the clickable, enabled and checkbox settings below override anything it set on
                // those views.
                PCloudMusicFrag.updateListItemView(convertView, data, mAdapterType,
                        mFrag.getIoacState());
                if (mActionBarHandler != null) {
                    if (mActionBarHandler.isMultiSelect()) {
                        // While selecting, the cloud icon is disabled and the checkbox image
                        // follows data.checked. Outside selection it is re-enabled, since a
                        // recycled view would otherwise keep the disabled state.
                        holder.imgCloud.setClickable(false);
                        holder.imgCloud.setEnabled(false);
                        holder.imgCheckBox.setVisibility(View.VISIBLE);
                        FragItemObj.changeListCheckBoxRes(holder.imgCheckBox, data.checked);
                    } else {
                        holder.imgCloud.setClickable(true);
                        holder.imgCloud.setEnabled(true);
                        holder.imgCheckBox.setVisibility(View.GONE);
                    }
                }

                if (holder.title != null) {
                    holder.title.setText(data.displayName);
                }

                // subtitle
                if (holder.subtitle != null) {
                    holder.subtitle.setText(data.subtitle);
                }

                //opimization for bitmap not recyle return transparent
                Bitmap temp = data.bitmap;
                if (data.bitmap != null
                        && !data.bitmap.isRecycled()) {
                    holder.imageThumbnail.setImageBitmap(temp);
                } else {
                    holder.imageThumbnail.setImageResource(android.R.color.transparent);
                    mFrag.triggerDownload(position, mAdapterType);
                }
            }

        } else {
            convertView = mInflater.inflate(R.layout.list_item, null);
        }
        return convertView;
    }

    /**
     * Child views are found once per inflated row and reused on every rebind, instead of calling
     * findViewById each time.
     */
    private class ViewHolder {
        public TextView  title;
        public TextView  subtitle;
        public ImageView imgCloud;
        public ImageView imgCheckBox;
        public ImageView mNowPlaying;
        public ImageView imageThumbnail;
        public View mAlbumArtFrame;
        public View mTransparentMargin;
    }
    /**
     * Rows already on screen pick up the handler only when they are next rebound.
     */
    public void setActionBarHandler(ActionBarHandler actionBarHandler) {
        this.mActionBarHandler = actionBarHandler;
    }
}
