/*
 * Builds the rows of a song list that can mix album header rows with song rows. The layout is
 * chosen per entry, and a fresh view is inflated whenever the recycled one carries the other
 * layout. Headers show album art, album and artist names and a subtitle. Song rows show title,
 * subtitle, cloud, waiting and progress icons, a checkbox and, for most adapter types, a
 * thumbnail. Missing or recycled bitmaps are shown as transparent and requested through the
 * fragment's triggerDownload. Multi-select state comes from an ActionBarHandler set through
 * setActionBarHandler and is not applied while it is null.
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
import com.galdador.c5music.utility.Def;

import java.util.List;

/**
 * Adapter with two row kinds: type 1 is an album header (list_item_album_title) and type 0 is a
 * song row (list_item). Each inflated view stores its layout id as a keyed tag under
 * Def.TAG_LAYOUT_ID. The holder lives in the default tag.
 * Every non-null recycled view must carry that keyed tag, or the Integer cast below fails.
 */
public class ContentAdapter extends BaseAdapter {
    /**
     * Entries may be null; a null entry is drawn blank in whichever row kind the recycled view
     * already is.
     */
    private List<FragItemObj.PlayerAudioInfo> mSongList            = null;
    private ActionBarHandler                  mActionBarHandler    = null;
    private LayoutInflater                    mInflater            = null;
    /**
     * Types 6 and 7 show song rows without album art; the value is also passed to
     * updateListItemView.
     */
    private int                               mAdapterType         = 0;
    private PCloudMusicContentFrag            mFrag                = null;

    public ContentAdapter(FragmentActivity context,
            List<FragItemObj.PlayerAudioInfo> list,
            PCloudMusicContentFrag frag, int adaptertype) {
        this.mSongList = list;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mFrag = frag;
        this.mAdapterType = adaptertype;
    }

    @Override
    public int getCount() {
        return mSongList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSongList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A null list or out-of-range position yields a bare, unfilled song-row layout.
        if (mSongList == null || position >= mSongList.size()) {
            return mInflater.inflate(R.layout.list_item, null);
        }

        FragItemObj.PlayerAudioInfo data = mSongList.get(position);
        // 1: album title row, 0: song row
        int type;

        // A null entry has no type of its own. It becomes a header (1) only when the recycled
        // view's layout tag equals R.layout.list_item_album_title; otherwise it is a song row (0).
        if (data == null)
            if (view == null
                    || ((Integer) view.getTag(Def.TAG_LAYOUT_ID)).intValue() != R.layout.list_item_album_title)
                type = 0;
            else
                type = 1;
        else
            type = data.type;

        // For example, an entry with type 1 given a recycled song row fails the tag check, so a
        // header is inflated and tagged. The holder read next is then always one built from header
        // children.
        if (type == 1) {
            if (view == null
                    || ((Integer) view.getTag(Def.TAG_LAYOUT_ID)).intValue() != R.layout.list_item_album_title) {
                view = mInflater.inflate(R.layout.list_item_album_title, null);
                view.setTag(Def.TAG_LAYOUT_ID, Integer.valueOf(R.layout.list_item_album_title));
            }

            // A fresh view has no default tag, so the holder is built here with only the four
            // header fields set; the song-row fields stay null.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.albumThumb = (ImageView) view
                        .findViewById(R.id.album_info_thumbnail);
                viewHolder.albumName = (TextView) view
                        .findViewById(R.id.album_info_albumName);
                viewHolder.artistName = (TextView) view
                        .findViewById(R.id.album_info_artistName);
                viewHolder.subtitle = (TextView) view
                        .findViewById(R.id.album_info_subtitle);
                view.setTag(viewHolder);
            }

            // A null entry clears both names, the subtitle and the art, so no text from a previous
            // row remains.
            if (data == null) {
                viewHolder.albumName.setText("");
                viewHolder.artistName.setText("");
                viewHolder.subtitle.setText("");
                viewHolder.albumThumb.setImageResource(android.R.color.transparent);
            } else {
                // The entry's bitmap is used when present and not recycled; otherwise transparent
                // is shown and a download is requested for this position.
                if (viewHolder.albumThumb != null && data.bitmap != null
                        && !data.bitmap.isRecycled()) {
                    viewHolder.albumThumb.setImageBitmap(data.bitmap);
                } else {
                    viewHolder.albumThumb.setImageResource(android.R.color.transparent);
                    mFrag.triggerDownload(position);
                }

                // Null names are shown as empty strings, so a recycled header does not keep the
                // previous album's text.
                if (viewHolder.albumName != null) {
                    if (data.albumName != null) {
                        viewHolder.albumName.setText(data.albumName);
                    } else {
                        viewHolder.albumName.setText("");
                    }
                }

                if (viewHolder.artistName != null) {
                    if (data.artistName != null) {
                        viewHolder.artistName.setText(data.artistName);
                    } else {
                        viewHolder.artistName.setText("");
                    }
                }

                if (viewHolder.subtitle != null) {
                    viewHolder.subtitle.setText(data.subtitle);
                }
                // A clickable row view consumes its own touches, so list item clicks do not fire
                // for headers, while song rows are set unclickable at the end.
                view.setClickable(true);
            }
        } else if (type == 0) {
            // Same reuse rule as for headers, with R.layout.list_item as the expected tag.
            if (view == null
                    || ((Integer) view.getTag(Def.TAG_LAYOUT_ID)).intValue() != R.layout.list_item) {
                view = mInflater.inflate(R.layout.list_item, null);
                view.setTag(Def.TAG_LAYOUT_ID, Integer.valueOf(R.layout.list_item));
            }
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Built once per inflated song row; the three header-only fields stay null here.
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.title);
                viewHolder.subtitle = (TextView) view.findViewById(R.id.subtitle);
                viewHolder.imgCloud = (ImageView) view.findViewById(R.id.id_album_list_cloud);
                viewHolder.imgCheckBox = (ImageView) view
                        .findViewById(R.id.image_item_check_box);
                viewHolder.imgWaiting = (ImageView) view.findViewById(R.id.image_item_wait);
                viewHolder.imgProgressing = view.findViewById(R.id.image_item_progressing);
                viewHolder.nowPlaying = view.findViewById(R.id.now_playing_effect);
                viewHolder.imageThumbnail = (ImageView) view.findViewById(R.id.id_AlbumThumb);
                viewHolder.albumArtFrame = view.findViewById(R.id.album_art_frame);
                viewHolder.transparentMargin = view.findViewById(R.id.transparent_margin);
                view.setTag(viewHolder);
            }

            // Cloud, waiting and progress icons share one listener from the fragment; the position
            // tag on each is what ties it to its row.
            viewHolder.imgCloud.setTag(Integer.valueOf(position));
            viewHolder.imgCloud.setOnClickListener(mFrag.getCloudIconClickListener());

            viewHolder.imgWaiting.setTag(Integer.valueOf(position));
            viewHolder.imgWaiting.setOnClickListener(mFrag.getCloudIconClickListener());

            viewHolder.imgProgressing.setTag(Integer.valueOf(position));
            viewHolder.imgProgressing.setOnClickListener(mFrag.getCloudIconClickListener());

            // For example, type 6 hides the art frame, shows the transparent margin and later
            // skips thumbnail loading and downloads; any type other than 6 or 7 shows art.
            boolean needAlbumArt = (mAdapterType != 6) && (mAdapterType != 7);
            if (needAlbumArt) {
                viewHolder.albumArtFrame.setVisibility(View.VISIBLE);
                viewHolder.transparentMargin.setVisibility(View.GONE);
            } else {
                viewHolder.albumArtFrame.setVisibility(View.GONE);
                viewHolder.transparentMargin.setVisibility(View.VISIBLE);
            }

            // Null entry: now-playing, cloud, checkbox, progress and wait views are hidden and
            // texts cleared; the art frame keeps the visibility set just above.
            if (data == null) {
                viewHolder.nowPlaying.setVisibility(View.GONE);
                viewHolder.title.setText("");
                viewHolder.subtitle.setText("");
                viewHolder.imgCloud.setVisibility(View.GONE);
                viewHolder.imgCheckBox.setVisibility(View.GONE);
                if (viewHolder.imgProgressing != null) {
                    viewHolder.imgProgressing.setVisibility(View.GONE);
                }
                View image_item_wait = view.findViewById(R.id.image_item_wait);
                image_item_wait.setVisibility(View.GONE);

                // In multi-select the placeholder's checkbox appears only when the handler reports
                // this position's null item as selected.
                if (mActionBarHandler != null) {
                    if (mActionBarHandler.isMultiSelect()) {
                        boolean selected = mActionBarHandler.isSelectedNullItem(position);
                        viewHolder.imgCheckBox.setSelected(selected);
                        viewHolder.imgCheckBox
                                .setVisibility(selected ? View.VISIBLE : View.GONE);
                    }
                }
            } else {
                viewHolder.nowPlaying.setVisibility(View.GONE);

                // Item-specific state is applied first, so the multi-select settings below
                // override it for the icons and checkbox.
                PCloudMusicFrag.updateListItemView(view, data, mAdapterType, mFrag.getIoacState());

                if (mActionBarHandler != null) {
                    // While selecting, all three status icons are disabled and the checkbox
                    // follows data.checked. Outside selection they are re-enabled, since a
                    // recycled row would otherwise stay disabled.
                    if (mActionBarHandler.isMultiSelect()) {
                        viewHolder.imgCloud.setClickable(false);
                        viewHolder.imgCloud.setEnabled(false);
                        viewHolder.imgWaiting.setClickable(false);
                        viewHolder.imgWaiting.setEnabled(false);
                        viewHolder.imgProgressing.setClickable(false);
                        viewHolder.imgProgressing.setEnabled(false);
                        viewHolder.imgCheckBox.setVisibility(View.VISIBLE);
                        FragItemObj.changeListCheckBoxRes(viewHolder.imgCheckBox, data.checked);
                    } else {
                        viewHolder.imgCloud.setClickable(true);
                        viewHolder.imgCloud.setEnabled(true);
                        viewHolder.imgWaiting.setClickable(true);
                        viewHolder.imgWaiting.setEnabled(true);
                        viewHolder.imgProgressing.setClickable(true);
                        viewHolder.imgProgressing.setEnabled(true);
                        viewHolder.imgCheckBox.setVisibility(View.GONE);
                    }
                }

                // title
                if (viewHolder.title != null) {
                    viewHolder.title.setText(data.title);
                }

                // subtitle
                if (viewHolder.subtitle != null) {
                    viewHolder.subtitle.setText(data.subtitle);
                }

                // Only types that show art load a thumbnail or trigger a download.
                if (needAlbumArt) {
                    //opimization for bitmap not recyle return transparent
                    Bitmap temp = data.bitmap;
                    if (data.bitmap != null
                            && !data.bitmap.isRecycled()) {
                        viewHolder.imageThumbnail.setImageBitmap(temp);
                    } else {
                        viewHolder.imageThumbnail.setImageResource(android.R.color.transparent);
                        mFrag.triggerDownload(position);
                    }
                }
                view.setClickable(false);
            }
        }
        return view;
    }

    /**
     * Takes effect as each row is next rebound; passing null turns multi-select handling off
     * again.
     */
    public void setActionBarHandler(ActionBarHandler actionBarHandler) {
        this.mActionBarHandler = actionBarHandler;
    }

    /**
     * One holder class serves both row kinds. Each kind fills only its own fields, and which kind
     * a view carries is fixed by its layout tag.
     */
    private class ViewHolder {
        public TextView  title;
        public TextView  subtitle;
        public ImageView imgCloud;
        public ImageView imgCheckBox;
        public ImageView imgWaiting;
        public View      imgProgressing;
        public View      nowPlaying;
        public ImageView imageThumbnail;
        public View      albumArtFrame;
        public View      transparentMargin;
        public ImageView albumThumb;
        public TextView  albumName;
        public TextView  artistName;
    }
}
