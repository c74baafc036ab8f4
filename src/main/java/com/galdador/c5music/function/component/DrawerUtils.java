/*
 * Holds the row model and list adapter for a navigation drawer. DrawerItem carries a row's type,
 * id, icon, title and divider flag. DrawerListViewAdapter inflates one layout for account rows and
 * another for other rows, and marks the row whose id matches the selected id. updateAccountInfo
 * rewrites the title at position 0, so the account row is expected first.
 */
package com.galdador.c5music.function.component;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.c5music.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class DrawerUtils {

    public static class DrawerItem {
        public static final int TYPE_ACCOUNT = 1;
        public static final int TYPE_ITEM = 2;

        /**
         * Any type other than TYPE_ACCOUNT, including the default 0, gets the plain item layout.
         */
        public int type = 0;
        public long id = 0;
        public int icon = 0;
        public String title = null;
        public boolean showDivider = false;

        public DrawerItem(int type, long id, int icon, String title, boolean showDivider) {
            this.type = type;
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.showDivider = showDivider;
        }
    }

    public static class DrawerListViewAdapter extends BaseAdapter {
        private ArrayList<DrawerItem> mItemList = null;
        private LayoutInflater mInflater = null;
        private Context mContext;
        /**
         * Compared against each DrawerItem id in getView to mark the selected row.
         */
        private int mSelectedId;

        private boolean mHasAccount = false;

        public DrawerListViewAdapter(Context context,
                ArrayList<DrawerItem> itemList) {
            super();
            mContext = context;
            mItemList = itemList;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setSelection(int selected) {
            mSelectedId = selected;
        }

        public long selection() {
            return mSelectedId;
        }

        /**
         * Acts only when the account state changes. Since mHasAccount starts false, a first call
         * with false leaves the first title unchanged.
         */
        public void updateAccountInfo(boolean hasAccount) {
            if (mHasAccount != hasAccount) {
                mHasAccount = hasAccount;
                DrawerItem item = (DrawerItem)getItem(0);
                if (item != null) {
                    item.title = mHasAccount ? Sys.getAcerCloudId(mContext.getApplicationContext())
                                            : mContext.getString(R.string.sign_in);
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getCount() {
            return (mItemList == null) ? 0 : mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or beyond the count return null instead of throwing.
            if (position >= getCount()) {
                return null;
            }

            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            DrawerItem item = (DrawerItem)getItem(position);
            // A missing item gives -1.
            return item == null ? -1 : item.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; a new row view is inflated on every call.
            DrawerItem item = (DrawerItem)getItem(position);
            View v;
            if (item.type == DrawerItem.TYPE_ACCOUNT) {
                v = mInflater.inflate(R.layout.drawer_content_username, null);
            } else {
                v = mInflater.inflate(R.layout.drawer_content, null);
            }
            // The selected row becomes clickable but disabled, and every other row is enabled but
            // not clickable.
            v.setClickable(mSelectedId == item.id);
            v.setEnabled(!(mSelectedId == item.id));
            ImageView drawerImage = (ImageView) v.findViewById(R.id.drawer_image);
            TextView drawerContentTitle = (TextView) v.findViewById(R.id.drawer_content_title);
            ImageView divider = (ImageView) v.findViewById(R.id.divider);

            // An icon of 0 or an empty title leaves whatever the inflated layout shows by default.
            if (item.icon > 0) {
                drawerImage.setImageResource(item.icon);
            }
            if (!TextUtils.isEmpty(item.title)) {
                drawerContentTitle.setText(item.title);
            }
            divider.setVisibility(item.showDivider ? View.VISIBLE : View.INVISIBLE);
            return v;
        }
    }

}
