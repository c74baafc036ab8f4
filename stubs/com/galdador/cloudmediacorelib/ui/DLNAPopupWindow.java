/*
 * Stand-in for the maker's media library class DLNAPopupWindow: the device picker under the
 * action-bar title. Row 0 is "My Library" (the given title and icon), then the media servers the
 * DLNA service has found (read from DBManager each time it opens); the picked row stays marked.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;

import java.util.ArrayList;
import java.util.List;

public class DLNAPopupWindow {

    public interface OnDeviceItemClickListener {
        /** device is null for row 0 ("My Library"). */
        void onClick(View view, DlnaDevice device, int position);
    }

    private static int sSelected = 0;

    private final View mAnchor;
    private final DBManager mDBManager;
    private final int mTitleRes;
    private final int mIconRes;
    private final boolean mShowMyLibrary;
    private final PopupWindow mPopup;
    private final List<DlnaDevice> mDevices = new ArrayList<>();
    private final Adapter mAdapter = new Adapter();
    private OnDeviceItemClickListener mListener;
    private ImageDownloader mImageDownloader;

    /** mode: the caller's list style, which this picker does not vary. */
    public DLNAPopupWindow(View anchor, DBManager dbManager, int titleRes, int iconRes, boolean showMyLibrary,
            int mode) {
        mAnchor = anchor;
        mDBManager = dbManager;
        mTitleRes = titleRes;
        mIconRes = iconRes;
        mShowMyLibrary = showMyLibrary;
        Context ctx = anchor.getContext();
        ListView list = new ListView(ctx);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sSelected = position;
                mPopup.dismiss();
                if (mListener != null) {
                    mListener.onClick(view, (DlnaDevice) mAdapter.getItem(position), position);
                }
            }
        });
        list.setBackgroundColor(Color.WHITE);
        int width = (int) (280 * ctx.getResources().getDisplayMetrics().density);
        mPopup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopup.setOutsideTouchable(true);
    }

    /** Marks row 0 ("My Library") as the picked one again. */
    public static void initSelectedBtn() {
        sSelected = 0;
    }

    public void setOnDeviceItemClickListener(OnDeviceItemClickListener listener) {
        mListener = listener;
    }

    /** For devices' icons; the servers found here have none. */
    public void setImageDownload(ImageDownloader downloader) {
        mImageDownloader = downloader;
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }

    public void show(View view) {
        mDevices.clear();
        mDevices.addAll(mDBManager.getDevices(DlnaDevice.TYPE_SERVER));
        mAdapter.notifyDataSetChanged();
        mPopup.showAsDropDown(view != null ? view : mAnchor);
    }

    private class Adapter extends BaseAdapter {
        private int offset() {
            return mShowMyLibrary ? 1 : 0;
        }

        @Override
        public int getCount() {
            return mDevices.size() + offset();
        }

        @Override
        public Object getItem(int position) {
            return position < offset() ? null : mDevices.get(position - offset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            int pad = (int) (12 * ctx.getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(ctx);
            TextView text = new TextView(ctx);
            text.setTextColor(Color.BLACK);
            text.setPadding(pad, 0, 0, 0);
            DlnaDevice device = (DlnaDevice) getItem(position);
            if (device == null) {
                icon.setImageResource(mIconRes);
                text.setText(mTitleRes);
            } else {
                text.setText(device.getDeviceName());
            }
            if (position == sSelected) {
                text.setTypeface(Typeface.DEFAULT_BOLD);
                row.setBackgroundColor(0x2233B5E5);
            }
            row.addView(icon, new LinearLayout.LayoutParams(2 * pad, 2 * pad));
            row.addView(text);
            return row;
        }
    }
}
