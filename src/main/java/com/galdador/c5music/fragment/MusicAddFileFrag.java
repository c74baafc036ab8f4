/*
 * Shows the device's local audio files as a checkable list and, when the panel button is pressed,
 * passes the ids of the checked rows and the current cloud PC id to
 * UploadManager.startUploadService, then goes back. Each onResume registers with FragAction to
 * learn that id and starts a thread that fetches local data through DataManager;
 * sendUpdateListMessage sorts the result into mSongList and posts message 1006, whose handler
 * copies it into mAdapterItems and refreshes the list. mAdapterItems is the one list shared by the
 * adapter, the click listener, the action bar handler and the upload button. Callback order
 * matters: onAttach sets mActivity and mIsTablet, which onCreate needs to pick an adapter, and
 * onCreateView must set mListView before onActivityCreated calls updateUI.
 */
package com.galdador.c5music.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.CustomComparator;
import com.galdador.c5music.utility.Def;
import com.galdador.c5music.utility.FragAction;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.SortTypeCache;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Meets FragUtils through attachFragInfo and detachFragInfo, both of which hand off to FragAction.
 */
public class MusicAddFileFrag extends Fragment implements
        FragUtils {

    private final static String TAG = "MusicAddFileFrag";
    private MainActivity mActivity = null;
    private ActionBarHandler mActionBarHandler = null;
    private ListView mListView = null;
    private BaseAdapter mSongListAdapter = null;
    private CcdiClient mCcdiClient = null;
    private View mView = null;
    private int mListViewLayout;
    private AppHandler mHandler;
    /**
     * Cloud PC id passed to the upload service; an id of -1 from FragAction or from messages
     * 6300/6301 is stored as Long.MAX_VALUE.
     */
    private long mCloudPCId = Long.MAX_VALUE;
    /**
     * Set in onDestroy and cleared in onStart; while it is true, AppHandler drops every message,
     * so no queued message touches cleared lists or views.
     */
    private boolean mResReleased = false;
    private LayoutInflater mInflater = null;
    /**
     * Rows shown by the adapter; the same list object is handed to the adapter and to the action
     * bar handler, so it is cleared and refilled in place, never replaced.
     */
    private ArrayList<PlayerAudioInfo> mAdapterItems = null;
    /**
     * Filled on the fetch thread and read on the handler's thread; every change or copy of its
     * contents in this class happens inside synchronized (mSongList).
     */
    private ArrayList<PlayerAudioInfo> mSongList = null;
    private DataManager mDataManager = null;
    private UploadManager mUploadManager = null;
    private boolean mIsTablet = false;
    private Menu mMenu = null;


    private class AppHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            if (mResReleased) {
                return;
            }

            switch (msg.what) {
                // Both codes carry the new cloud PC id as a Long in msg.obj.
                case 6300:
                case 6301:
                    long newCloudPCId = (Long) msg.obj;
                    // -1 is taken as Long.MAX_VALUE, the same value mCloudPCId starts with
                    // and that onResume also stores for -1.
                    if (newCloudPCId == -1) {
                        newCloudPCId = Long.MAX_VALUE;
                    }
                    // Only a changed id clears SortTypeCache's cached cloud data and restarts the
                    // activity; a repeat of the current id, or -1 while the id is already
                    // Long.MAX_VALUE, does nothing.
                    if (mCloudPCId != newCloudPCId) {
                        mCloudPCId = newCloudPCId;

                        SortTypeCache.clearCachedCloudData();
                        // refresh activity
                        mActivity.restartActivity();
                    }
                    break;
                // Posted by sendUpdateListMessage once mSongList holds the sorted fetch result.
                case 1006:
                    if (mSongList != null) {
                        // Copying under the lock keeps the fetch thread from changing mSongList in
                        // the middle of the copy.
                        mAdapterItems.clear();
                        synchronized (mSongList) {
                            mAdapterItems.addAll(mSongList);
                        }
                        mActionBarHandler.setItemList(mAdapterItems);
                        // The item click listener is installed only when data arrives, so rows
                        // cannot be toggled before the first load.
                        mListView.setOnItemClickListener(mListMultiSelectClickListener);
                        mSongListAdapter.notifyDataSetChanged();
                        // For example, a fetch returning 0 files gives bNoContent true, which
                        // disables the spinner and calls setupNoContent(true, false); any
                        // non-empty result shows the list instead.
                        boolean bNoContent = (mAdapterItems.size() == 0);
                        mActionBarHandler.setSpinnerEnableForMultiSelection(!bNoContent);

                        if (bNoContent) {
                            mActivity.setupNoContent(true, false);
                        } else {
                            mActivity.setupNoContent(false, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns on the options menu and picks the row layout; this runs after onCreateView, so
     * mListView already exists when updateUI uses it.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        L.i(TAG, "");
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        updateUI();
    }

    /**
     * Binds to the host MainActivity, enters multi-select on the action bar and installs the
     * button panel whose positive button uploads the checked files; that button starts disabled
     * until updateActionFunctions sees a selection.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);

        mActivity = (activity instanceof MainActivity ? (MainActivity) activity : null);
        if (mActivity == null) {
            Log.e(TAG, "mActivity is null.");
        }

        mCcdiClient = mActivity.getCcdiClient();

        mIsTablet = Sys.isTablet(mActivity);

        // mMenu is still null on the first attach; onCreateOptionsMenu stores the menu later and
        // calls initActionBarMenu again.
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        if (mActionBarHandler != null) {
            mActionBarHandler.enterMultiSelect();
        }

        mActivity.showButtonPanelVisible(R.string.menu_add_file_to_library, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Add files to library
                ArrayList<Long> idList = new ArrayList<Long>();

                // Ids are collected in list order; for example, rows A (checked), B and C
                // (checked) give id = {A.id, C.id}.
                for (PlayerAudioInfo info : mAdapterItems) {
                    if (info.checked == true)
                    {
                        idList.add(info.id);
                    }
                }

                long[] id = new long[idList.size()];
                int i = 0;
                for (Long key : idList) {
                    id[i++] = key.longValue();
                }

                // Uses mUploadManager from onCreate and the mCloudPCId current at click time,
                // which onResume and AppHandler keep up to date.
                mUploadManager.startUploadService(0, mCloudPCId, id, true, true);

                // Leaves the screen as soon as the upload has been started.
                mActivity.onBackPressed();
            }

        });
        mActivity.setButtonPanelPositiveEnable(false);
    }

    /**
     * Builds the objects that later callbacks use; it depends on mActivity and mIsTablet having
     * been set in onAttach.
     */
    public void onCreate(Bundle savedInstanceState) {
        L.i(TAG, "");
        super.onCreate(savedInstanceState);

        mHandler = new AppHandler();
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapterItems = new ArrayList<FragItemObj.PlayerAudioInfo>();
        // Tablets get TSongListAdapter, with duration, album and artist columns; phones get
        // PSongListAdapter, with title and subtitle.
        if (mIsTablet) {
            mSongListAdapter = new TSongListAdapter();
        } else {
            mSongListAdapter = new PSongListAdapter();
        }

        mSongList = new ArrayList<FragItemObj.PlayerAudioInfo>();

        // DataManager is given mHandler, so any messages it posts arrive in AppHandler.
        mDataManager = new DataManager(mActivity, mHandler, mCcdiClient);
        mUploadManager = new UploadManager(mActivity);
    }

    /**
     * Stores the menu so initActionBarMenu and refreshMenu can use it, then brings the
     * selected-count title and the positive button up to date.
     */
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        L.i(TAG, "");
        mMenu = menu;
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        if (mActivity != null) {
            // On tablets MENU_ITEM_PLAY_TO is hidden. On other devices it is handed to the
            // activity.
            if (Sys.isTablet(mActivity)) {
                menu.findItem(Def.MENU_ITEM_PLAY_TO).setVisible(false);
            } else {
                mActivity.setPlayToMenuItem(menu.findItem(Def.MENU_ITEM_PLAY_TO));
            }
        }
        updateActionFunctions();

        PinManager pinManager = new PinManager(mActivity);
        pinManager.getQueueSize();
        UploadManager uploadManager = new UploadManager(mActivity);
        uploadManager.getQueueSize();

        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        L.i(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.song_list_frag, container, false);
        mListView = (ListView) mView.findViewById(R.id.song_list_view);

        // The cast matches the adapter type chosen in onCreate from the same mIsTablet flag; both
        // adapters receive mAdapterItems itself, not a copy.
        if (mIsTablet) {
            ((TSongListAdapter) mSongListAdapter).setAdapterList(mAdapterItems);
        } else {
            mListView.setDivider(getResources().getDrawable(R.drawable.img_menu_list_line));
            ((PSongListAdapter) mSongListAdapter).setAdapterList(mAdapterItems);
        }

        mListView.setAdapter(mSongListAdapter);
        // Keeps the no-content view hidden until the first 1006 message decides whether the list
        // is empty.
        mActivity.setupNoContent(false, false);

        return mView;
    }

    public void onDestroy() {
        L.i(TAG, "");
        // Set before the lists are cleared, so any 1006 or 6300/6301 message still queued is
        // ignored.
        mResReleased = true;

        if (mAdapterItems != null) {
            mAdapterItems.clear();
        }

        if (mSongList != null) {
            synchronized (mSongList) {
                mSongList.clear();
            }
        }

        if (mActionBarHandler != null) {
            // Pairs with enterMultiSelect in onAttach.
            mActionBarHandler.leaveMultiSelect();
        }

        if (mDataManager != null) {
            mDataManager.onDestroy();
        }

        // Pairs with showButtonPanelVisible in onAttach.
        mActivity.hideButtonPanelVisible();

        super.onDestroy();
    }

    public void onDestroyView() {
        L.i(TAG, "");
        super.onDestroyView();
    }

    public void onPause() {
        L.i(TAG, "");
        // Unregisters from FragAction, pairing with attachFragInfo in onResume.
        detachFragInfo(mActivity, mHandler);

        super.onPause();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        L.i(TAG, "");
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every resume fetches the local list again; resetCloudQueryReady is called before the fetch
     * thread starts.
     */
    public void onResume() {
        L.i(TAG, " " + this);
        super.onResume();

        // set Fragment to top frag
        FragComponent.setTopFragment(this);

        // get mCloudPCId
        mCloudPCId = attachFragInfo(mActivity, mHandler);
        if (mCloudPCId == -1) {
            mCloudPCId = Long.MAX_VALUE;
        }

        mDataManager.resetCloudQueryReady();

        startDataFetcher();
    }

    public void onStart() {
        L.i(TAG, "");
        super.onStart();
        // Lets AppHandler process messages again, then points the action bar's selected-count
        // title and cancel button at this fragment's listeners.
        mResReleased = false;

        mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
        mActionBarHandler.setOnCancelClickListener(mCancelClickListener);

        mDataManager.onStart();
    }

    public void onStop() {
        L.i(TAG, "");

        // Pairs with mDataManager.onStart in onStart.
        mDataManager.onStop();

        super.onStop();
    }

    /**
     * Takes no action on SD card status changes.
     */
    public void sdcardStatusChanged(String message) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the row layout again after rotation; TSongListAdapter re-inflates any row whose
        // stored layout id differs from the new one.
        updateUI();
    }

    /**
     * Only TSongListAdapter reads mListViewLayout; invalidateViews makes the visible rows rebind,
     * so getView can switch their layout.
     */
    private void updateUI() {
        int orientation = getResources().getConfiguration().orientation;

        // 7" tablets in portrait use the portrait item layout
        if (orientation == Configuration.ORIENTATION_PORTRAIT && mActivity.is7InchTablet) {
            mListViewLayout = R.layout.song_list_item_port;
        } else {
            mListViewLayout = R.layout.song_list_item;
        }

        mListView.invalidateViews();
    }

    private void startDataFetcher() {
        // Fetches on a new thread, keeping the query off the UI thread; the result reaches the
        // list only through sendUpdateListMessage and message 1006.
        new Thread() {

            public void run() {
                super.run();

                ArrayList<PlayerAudioInfo> tempList = mDataManager
                        .startFetchLocalData(4);

                sendUpdateListMessage(tempList);
            }
        }.start();
    }

    /**
     * Phone adapter: always builds list_item rows with a title, a subtitle and a check box that is
     * always shown.
     */
    private class PSongListAdapter extends BaseAdapter {
        private ArrayList<PlayerAudioInfo> adapterList;

        private void setAdapterList(ArrayList<PlayerAudioInfo> list) {
            adapterList = list;
        }

        public int getCount() {
            int cout = 0;

            if (adapterList == null) {
                cout = 0;
            } else {
                L.i(TAG, "cout: " + adapterList.size());
                cout = adapterList.size();
            }
            return cout;
        }

        /**
         * Returns null for a position past the end instead of throwing.
         */
        public Object getItem(int position) {
            Object obj = null;

            if (adapterList != null && position < adapterList.size()) {
                obj = adapterList.get(position);
            } else {
                L.e(TAG);
            }
            return obj;
        }

        /**
         * Row ids are positions; the click listener indexes mAdapterItems by position, not by this
         * id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            L.e(TAG);

            // Out-of-range positions and null entries get an unfilled list_item row with no tags
            // set.
            if (adapterList == null || position >= adapterList.size()) {
                view = mInflater.inflate(R.layout.list_item, null);
                return view;
            }

            PlayerAudioInfo info = adapterList.get(position);

            if (info == null) {
                view = mInflater.inflate(R.layout.list_item, null);
                return view;
            }

            PItemHolder holder = null;

            // Tag TAG_LAYOUT_ID holds the layout id the row was inflated from, and tag
            // TAG_ITEM_HOLDER holds its holder. A recycled row is reused only when its layout id is
            // list_item. Otherwise a fresh row is inflated.
            if (view != null
                    && (Integer) view.getTag(Def.TAG_LAYOUT_ID) == R.layout.list_item) {
                holder = (PItemHolder) view.getTag(Def.TAG_ITEM_HOLDER);
            } else {
                view = mInflater.inflate(R.layout.list_item, null);
                view.setTag(Def.TAG_LAYOUT_ID, R.layout.list_item);
            }

            // holder is null both for a new row and for a reused row that has no stored holder;
            // the views are looked up once and cached under TAG_ITEM_HOLDER.
            if (holder == null) {
                holder = new PItemHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
                holder.imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
                view.setTag(Def.TAG_ITEM_HOLDER, holder);
            }

            if (holder.title != null) {
                holder.title.setText(info.title);
            }

            if (holder.subtitle != null) {
                holder.subtitle.setText(info.subtitle);
            }

            if (holder.imgCheckBox != null) {
                holder.imgCheckBox.setVisibility(View.VISIBLE);
                // Phones draw the checked state with changeListCheckBoxRes, while the tablet
                // adapter uses setSelected; the click listener follows the same split.
                FragItemObj.changeListCheckBoxRes(holder.imgCheckBox, info.checked);
            }

            return view;
        }

        private class PItemHolder {
            private TextView title;
            private TextView subtitle;
            private ImageView imgCheckBox;
        }
    }

    /**
     * Tablet adapter: the row layout follows mListViewLayout, and a recycled row is reused only if
     * it was built from the current layout, so a layout change re-inflates rows.
     */
    private class TSongListAdapter extends BaseAdapter {
        private ArrayList<PlayerAudioInfo> adapterList;

        private void setAdapterList(ArrayList<PlayerAudioInfo> list) {
            adapterList = list;
        }

        public int getCount() {
            return (adapterList == null ? 0 : adapterList.size());
        }

        public Object getItem(int position) {
            if (adapterList != null && position < adapterList.size()) {
                return adapterList.get(position);
            } else {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (adapterList == null || position >= adapterList.size()) {
                view = mInflater.inflate(mListViewLayout, null);
                return view;
            }

            PlayerAudioInfo info = adapterList.get(position);

            if (info == null) {
                view = mInflater.inflate(mListViewLayout, null);
                return view;
            }

            TItemHolder holder = null;

            if (view != null
                    && (Integer) view.getTag(Def.TAG_LAYOUT_ID) == mListViewLayout) {
                holder = (TItemHolder) view.getTag(Def.TAG_ITEM_HOLDER);
            } else {
                view = mInflater.inflate(mListViewLayout, null);
                view.setTag(Def.TAG_LAYOUT_ID, mListViewLayout);
            }

            // The album art wrapper is made visible on every bind, for reused rows as well as new
            // ones.
            view.findViewById(R.id.albumArtWrapper).setVisibility(View.VISIBLE);

            if (holder == null) {
                holder = new TItemHolder();
                holder.title = (TextView) view.findViewById(R.id.list_song_title);
                holder.duration = (TextView) view.findViewById(R.id.list_duration_info);
                holder.albumName = (TextView) view.findViewById(R.id.list_data1);
                holder.artistName = (TextView) view.findViewById(R.id.list_data2);
                holder.imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
                view.setTag(Def.TAG_ITEM_HOLDER, holder);
            }

            // The check box is reset before the multi-select test, so a recycled row never keeps
            // the previous item's checked look.
            holder.imgCheckBox.setSelected(false);

            if (mActionBarHandler.isMultiSelect()) {
                holder.imgCheckBox.setVisibility(View.VISIBLE);
                holder.imgCheckBox.setSelected(info.checked);
            } else {
                holder.imgCheckBox.setVisibility(View.GONE);
            }

            if (holder.title != null) {
                holder.title.setText(info.title);
            }

            if (holder.duration != null) {
                holder.duration.setText(info.durationText);
            }

            // The landscape layout shows the album in list_data1 and the artist in list_data2; the
            // portrait layout shows the artist in list_data1 and leaves list_data2 unset.
            if (mListViewLayout != R.layout.song_list_item_port) {
                if (holder.albumName != null) {
                    holder.albumName.setText(info.albumName);
                }
                if (holder.artistName != null) {
                    holder.artistName.setText(info.artistName);
                }
            } else {
                if (holder.albumName != null) {
                    holder.albumName.setText(info.artistName);
                }
            }

            return view;
        }

        private class TItemHolder {
            private TextView title;
            private TextView duration;
            private TextView albumName;
            private TextView artistName;
            private ImageView imgCheckBox;
        }
    }

    // Click listener for multi-select mode
    private final AdapterView.OnItemClickListener mListMultiSelectClickListener = new AdapterView.OnItemClickListener() {

        /**
         * @param parent The AbsListView where the click happened
         * @param view The view within the AbsListView that was clicked
         * @param position The position of the view in the list
         * @param id The row id of the item that was clicked
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mAdapterItems directly, since both adapters show that list in
            // order.
            if (view.isEnabled() && mAdapterItems != null) {
                PlayerAudioInfo info = mAdapterItems.get(position);
                if (info != null) {
                    // Each check adds one to the action bar's selected count and each uncheck
                    // removes one; for example, checking two rows and then unchecking one leaves a
                    // count of 1, which keeps the upload button enabled.
                    info.checked = !info.checked;

                    if (info.checked) {
                        mActionBarHandler.incSelectedCount();
                    } else {
                        mActionBarHandler.decSelectedCount();
                    }

                    // The clicked row is updated directly instead of notifying the whole adapter.
                    ImageView imgCheckBox = (ImageView) view
                            .findViewById(R.id.image_item_check_box);
                    if (mIsTablet) {
                        imgCheckBox.setSelected(info.checked);
                    } else {
                        FragItemObj.changeListCheckBoxRes(imgCheckBox, info.checked);
                    }
                    updateActionFunctions();
                }
            }
        }
    };

    // Click listener for the cancel button
    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Cancel leaves the screen without starting an upload.
            mActivity.onBackPressed();
        }
    };

    /**
     * Popup from the most recent click on the selected-count title; mQuickItemClickListener
     * dismisses it.
     */
    private QuickActionPopupWindow mQPopupWindow;

    // Click listener for the selected-count title
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // A new popup is built on each click, holding a single item that reads deselect all or
            // select all, depending on isSelectAll.
            mQPopupWindow = new QuickActionPopupWindow(view);

            mQPopupWindow.setAnimStyle(6);

            if (mActionBarHandler.isSelectAll()) {
                mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
            } else {
                mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
            }

            mQPopupWindow.show();
        }
    };

    // click listener for QuickActionPopupWindow
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {

        // id is the string resource id that createActionItem set as the item id, so the cases
        // match on string ids.
        public void onClick(View popWin, int id, int pos) {
            mQPopupWindow.dismiss();

            switch (id) {
                case R.string.select_all:
                    mActionBarHandler.selectAll();
                    updateActionFunctions();
                    break;
                case R.string.deselect_all:
                    mActionBarHandler.deselectAll();
                    updateActionFunctions();
                    break;
                default:
                    // do nothing
                    break;
            }
            // Redraws the visible rows so their check boxes show the new selection.
            mListView.invalidateViews();
        }
    };

    /**
     * The string resource id serves both as the source of the title and as the item id matched in
     * mQuickItemClickListener.
     */
    private QuickActionItem createActionItem(int id) {
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence strQuickItem = mActivity.getText(id);
        quickItem.setTitle(strQuickItem.toString());
        quickItem.setId(id);
        quickItem.setOnClickListener(mQuickItemClickListener);
        return quickItem;
    }

    /**
     * Refreshes the selected-count title and the menu, and enables the positive button only while
     * at least one item is selected; for example, a count of 0 disables it, and a count of 3
     * enables it and shows 3 through number_of_songs_selected.
     */
    private void updateActionFunctions() {
        mActionBarHandler.resetFlag();
        if (mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.setSelectedTitle(R.string.number_of_songs_selected,
                    mActionBarHandler.getSelectedCount());
        }

        if (mActionBarHandler.getSelectedCount() > 0) {
            mActivity.setButtonPanelPositiveEnable(true);
        } else {
            mActivity.setButtonPanelPositiveEnable(false);
        }

        mActionBarHandler.updateMenu();
        mActivity.refreshMenu(this, mMenu);
    }


    /**
     * Runs on the fetch thread. Any 1006 still queued from an earlier fetch is dropped first;
     * mSongList is then replaced and sorted by title under its lock, and tempList is emptied once
     * it has been copied.
     */
    private void sendUpdateListMessage(ArrayList<PlayerAudioInfo> tempList) {
        mHandler.removeMessages(1006);

        synchronized (mSongList) {
            mSongList.clear();
            mSongList.addAll(tempList);

            tempList.clear();
            CustomComparator.TitleComparator cmp = new CustomComparator.TitleComparator();
            Collections.sort(mSongList, cmp);
        }

        mHandler.sendEmptyMessage(1006);
    }

    /**
     * Registers this fragment and its handler with FragAction and returns the cloud PC id, which
     * onResume maps from -1 to Long.MAX_VALUE.
     */
    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.attatchFragInfo(activity, handler);
    }

    /**
     * Undoes the registration made in attachFragInfo.
     */
    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.detachFragInfo(activity, handler);
    }
}
