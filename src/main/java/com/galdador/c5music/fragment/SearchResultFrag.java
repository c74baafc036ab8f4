/*
 * Shows search results in a list and handles the search bar, passing the search work itself to
 * SearchCore. The fragment builds SearchCore in onCreate, using the activity and action bar
 * handler it got in onAttach. It gives SearchCore the list view in onCreateView and the search
 * input bar in onResume. Two broadcast receivers are registered with the view and unregistered in
 * onDestroyView; playback broadcasts redraw the rows. onResume and onPause attach and detach the
 * SearchCore handler, onStop drops its queued messages, and onDestroy hides the search bar and
 * leaves the search.
 */
package com.galdador.c5music.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.SearchCore;
import com.galdador.c5music.receiver.ContentTransmissionReceiver;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.Def;
import com.galdador.c5music.utility.FragAction;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.utility.Sys;

public class SearchResultFrag extends Fragment implements FragUtils {

    private static final String TAG = "SearchResultFrag";

    private MainActivity mActivity = null;
    private ActionBarHandler mActionBarHandler = null;

    /**
     * Last cloud state seen; onResume compares it with the activity's current state and redraws
     * the list only when it changes.
     */
    private int mIoacState = 2;

    // UI
    private ListView mListView = null;
    private ContentTransmissionReceiver mTransmissionReceiver = null;

    private SearchCore mSearchCore = null;
    private Handler mHandler = null;
    /**
     * Sign-in state taken in onCreate; onResume passes it to isSignInStatusChanged to detect a
     * sign-in or sign-out since then.
     */
    private boolean mHasAccount = false;

    private Menu mMenu = null;

    private boolean mIsTablet = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (context instanceof MainActivity) ? (MainActivity) context
                : null;
        if (mActivity == null) {
            L.e(TAG, "mActivity is null.");
        }
        // mMenu is still null here; onCreateOptionsMenu builds the handler again with the real
        // menu.
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity,
                mActionBarHandler, mMenu); // Must after get mActivity value

        mIsTablet = Sys.isTablet(mActivity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mActivity and mActionBarHandler are already set when
        // SearchCore is built.
        mSearchCore = new SearchCore(mActivity);
        mHandler = mSearchCore.getHandler();
        mSearchCore.setActionBarHandler(mActionBarHandler);

        mHasAccount = Sys.isSignedInAcerCloud(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        L.i(TAG);
        View view = null;
        view = inflater.inflate(R.layout.song_list_frag, container, false);

        mListView = (ListView) view.findViewById(R.id.song_list_view);

        if (!mIsTablet) {
            mListView.setDivider(getResources().getDrawable(
                    R.drawable.img_menu_list_line));
        }

        mSearchCore.setListView(mListView);

        registerMyReceiver();

        // Sign-in is checked again here rather than reading mHasAccount. The transmission receiver
        // gets the shared static result list and the list view, so it can update those rows.
        if (Sys.isSignedInAcerCloud(mActivity)) {
            registerTransmissionReceiver();
            mTransmissionReceiver.setAdapterList(SearchCore.sAllResultList,
                    -1000, mListView);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity,
                mActionBarHandler, mMenu);
        if (mActivity != null) {
            if (mIsTablet) {
                // MENU_ITEM_PLAY_TO ends up hidden in both branches. On phones it is first handed to
                // the activity through setPlayToMenuItem.
                menu.findItem(Def.MENU_ITEM_PLAY_TO).setVisible(false);
            } else {
                mActivity
                        .setPlayToMenuItem(menu.findItem(Def.MENU_ITEM_PLAY_TO));
                menu.findItem(Def.MENU_ITEM_PLAY_TO).setVisible(false);
            }
        }
        // Needs mMenu, so it must follow the assignment above.
        updateActionFunctions();

        new PinManager(mActivity).getQueueSize();
        new UploadManager(mActivity).getQueueSize();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Undoes the two registrations made in onCreateView. The transmission receiver is
        // unregistered only if it was created; mReceiver is always registered in onCreateView.
        unregisterTransmissionReceiver();
        unregisterMyReceiver();

        if (!mIsTablet) {
            mActivity.setMenuViewHide(false);
        }

        L.i(TAG);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        if (mActionBarHandler != null) {
            mActionBarHandler.showSearchBar(false);
        }

        if (mSearchCore != null) {
            mSearchCore.leaveSearch();
        }

        // On phones, makes the play-to item visible again, since onCreateOptionsMenu hid it.
        if (!mIsTablet) {
            mActivity.setPlayToVisibility(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        L.i(TAG);
        super.onResume();

        // In home share mode the sign-in and cloud ID checks are skipped.
        if (!mSearchCore.isHomeShareMode()) {
            // If sign-in state changed since onCreate, the rest of onResume is skipped: no top
            // fragment, search bar or handler attach.
            if (mActivity.isSignInStatusChanged(mHasAccount)) {
                // do not run following codes!
                return;
            }

            if (mSearchCore.isCloudIdChanged()) {
                // Execution continues after the restart request.
                mActivity.restartActivity();
            }
        }

        L.i(TAG, "search count: " + mActivity.searchCount);
        FragComponent.setTopFragment(this);
        // sClearCache is a static one-shot flag: the cache is cleared once, and the flag is reset
        // after the search bar is set up.
        if (SearchCore.sClearCache) {
            mSearchCore.clearCachedResult(true);
        }

        mActionBarHandler.showSearchBar(true);
        mSearchCore.setSearchInputBar(mActionBarHandler.getSearchInputBar(),
                mActionBarHandler.getSearchCloseButton());

        SearchCore.sClearCache = false;

        if (!mSearchCore.isHomeShareMode()
                && Sys.isSignedInAcerCloud(mActivity)) {
            mActivity.checkCloudPCStatus(false);
        }

        attachFragInfo(mActivity, mHandler);

        // For example, if the stored state is 2 and the activity now reports another value,
        // SearchCore gets the new state and the list is redrawn; if the value is unchanged,
        // nothing is redrawn.
        int stateBackup = mIoacState;
        mIoacState = mActivity.getCloudState();

        mSearchCore.setIoacState(mIoacState);
        if (stateBackup != mIoacState) {
            mSearchCore.invalideListView();
        }
    }

    /**
     * Reuses an existing receiver instance, otherwise creates one. Because
     * unregisterTransmissionReceiver nulls the field, each new view gets a fresh receiver.
     */
    private void registerTransmissionReceiver() {
        if (mTransmissionReceiver == null) {
            mTransmissionReceiver = new ContentTransmissionReceiver(mActivity,
                    null, null);
        }
        mActivity.registerReceiver(mTransmissionReceiver,
                mTransmissionReceiver.getIntentFilter());
    }

    private void unregisterTransmissionReceiver() {
        if (mTransmissionReceiver != null) {
            mActivity.unregisterReceiver(mTransmissionReceiver);
            mTransmissionReceiver = null;
        }
    }

    @Override
    public void onPause() {
        L.i(TAG);
        detachFragInfo(mActivity, mHandler);

        super.onPause();
    }

    @Override
    public void onStop() {
        L.i(TAG);
        // Runs after onPause has already detached the handler, so no queued search message runs
        // while the fragment is stopped.
        removeAllMessage();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mListView.invalidateViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu is closed first for every item. The home item triggers back navigation, and the
        // result still comes from super, so home is not reported as consumed here.
        mMenu.close();
        switch (item.getItemId()) {
        case android.R.id.home:
            mActivity.onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets and rebuilds the action bar menu, then has the activity refresh it for this fragment;
     * does nothing if there is no handler.
     */
    private void updateActionFunctions() {
        if (mActionBarHandler != null) {
            mActionBarHandler.resetFlag();
            mActionBarHandler.updateMenu();
            mActivity.refreshMenu(this, mMenu);
        }
    }

    // Drops the pending search messages of the search core handler
    private void removeAllMessage() {
        mHandler.removeMessages(1006);
        mHandler.removeMessages(1014);
    }

    private void registerMyReceiver() {
        IntentFilter filterAction = new IntentFilter();
        filterAction.addAction("com.galdador.android.clearfi.metachanged");
        filterAction.addAction("com.galdador.android.clearfi.playstatechanged");
        // This action is registered too, but onReceive only redraws for the two actions above; for
        // this one it just logs.
        filterAction.addAction("com.galdador.c5music.updateaudioinfo");
        mActivity.registerReceiver(mReceiver, filterAction);
    }

    private void unregisterMyReceiver() {
        mActivity.unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.i(TAG, "receive action: " + action);

            if (action.equals("com.galdador.android.clearfi.metachanged")
                    || action.equals("com.galdador.android.clearfi.playstatechanged")) {
                // Redraws visible rows so the play-state indicators follow the current track.
                mListView.invalidateViews();
            }
        }
    };

    @Override
    public void sdcardStatusChanged(String action) {
    }

    /**
     * Called from onResume and paired with detachFragInfo in onPause, both through FragAction.
     */
    @Override
    public Long attachFragInfo(FragmentActivity context, Handler handler) {
        return FragAction.attatchFragInfo(context, handler);
    }

    @Override
    public Long detachFragInfo(FragmentActivity context, Handler handler) {
        return FragAction.detachFragInfo(context, handler);
    }
}
