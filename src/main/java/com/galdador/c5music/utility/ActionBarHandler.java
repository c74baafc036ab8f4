/*
 * Drives the activity's support action bar, its navigation drawer and its options menu, switching
 * the bar between a normal title, a clickable spinner title, a search field, a multi-select bar
 * and a reorder title. It also holds the multi-select state for a list of items that callers hand
 * in: checked flags live on the items themselves, and positions of null entries are kept
 * separately. Menu visibility works in two phases: callers clear the flags with resetFlag, set
 * them with the show and enable methods, then call updateMenu to push them onto the items that
 * createActionMenu built. setMenu must run before createActionMenu and before any method that
 * reads menu items. The constructor needs the activity's content view in place, because it looks
 * up the drawer views by id.
 */
package com.galdador.c5music.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.DrawerUtils.DrawerItem;
import com.galdador.c5music.function.component.DrawerUtils.DrawerListViewAdapter;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudbaselib.utility.Sys;

import java.text.MessageFormat;
import java.util.ArrayList;

public class ActionBarHandler {

    /**
     * Returned by getFirstSelectedPosition when the list is null or empty or has no checked
     * non-null item.
     */
    public static final int INVALID_POSITION = -1;

    private static final String TAG = "ActionBarHandler";
    /**
     * Icon alpha for a disabled add-playlist item: 0x66 is 102 of 255, about 40 percent opacity,
     * against 0xff for fully opaque when enabled.
     */
    private static final int DISABLE_ICON_ALPHA = 0x66;
    private static final int ENABLE_ICON_ALPHA = 0xff;
    private static final long ANIMATION_DURATION = 500l;

    private MainActivity mActivity;
    private Menu mMenu;
    private ActionBar mActionBar;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Last title requested; showNormalView and setSpinnerEnable apply it again after the bar's
     * custom view has been swapped.
     */
    private CharSequence mTitle;

    private View mButtonCancel;
    private View mButtonSelected;
    private TextView mTextSelected;

    private KbHandleEditText mSearchBar;
    private ImageView mSearchBarClose;

    private OnClickListener mCancelClickListener;
    private OnClickListener mSelectedClickListener;
    private OnClickListener mTitleClickListener;

    private View mSpinnerView;
    private TextView mSpinnerTitle;
    private View mMultiSelectView;
    private View mSearchView;
    private View mMultiselectBarShadow;

    /**
     * On tablets the play-to control is never hidden by mode changes, the now-playing menu item is
     * not created, and the search item is pinned to the bar.
     */
    private boolean mIsTablet;

    /**
     * True only after enterMultiSelectWithItem; every enter or leave of multi-select clears it
     * first.
     */
    private boolean mMultiSelectWithItem;

    /**
     * Visibility and enabled flags for menu items: the show and enable methods set them, resetFlag
     * clears them, and updateMenu copies them onto the menu.
     */
    public boolean mActionSearch = false;
    private boolean mActionAddPlaylist = false;
    private boolean mActionAddToPlaylist = false;
    private boolean mActionSlideShow = false;
    private boolean mActionRefresh = false;
    private boolean mActionDetails = false;
    private boolean mActionDelete = false;
    private boolean mActionRename = false;
    private boolean mActionSaveFrom = false;
    private boolean mActionAddFile = false;
    private boolean mActionDownload = false;
    private boolean mActionRemoveCache = false;
    private boolean mActionTransmissionPause = false;
    private boolean mActionTransmissionResume = false;
    private boolean mActionTransmissionStop = false;
    private boolean mIsPlaylistContent = false;
    private boolean mActionSlideShowEnable = false;
    private boolean mActionDeleteEnable = false;
    /**
     * Remembered spinner state, so showNormalView can restore the spinner title after multi-select
     * or search has replaced the custom view.
     */
    private boolean mSpinnerEnable;
    /**
     * While true the drawer indicator stays off even when the drawer itself is enabled, so the
     * home button acts as a back key.
     */
    private boolean mBackKeyVisible;

    private boolean mMultiSelect = false;
    private boolean mReorderMode = false;

    /**
     * inc and dec move this by one with no limit, so callers must keep it in step with the checked
     * flags; computeSelectedCount rebuilds it from them.
     */
    private int mSelectedCount = 0;
    /**
     * Number of list entries that are not real items and are left out of the select-all count;
     * with 12 entries and 2 fake ones, select-all means 10.
     */
    private int mFakeItemCount = 0;
    /**
     * Toolbar insets saved by showMultiSelectView before it zeroes them, and restored by
     * leaveMultiSelect.
     */
    private int mContentInsetStart;
    private int mContentInsetEnd;

    /**
     * Positions of null list entries that count as selected; only resetItemCheckStatus(true) fills
     * it, and every reset empties it.
     */
    private ArrayList<Integer> mSelectdNullPos = new ArrayList<Integer>();
    /**
     * The caller's own list; the checked flags are written straight into its items, so the caller
     * sees selection changes without copying.
     */
    private ArrayList<? extends BaseListItem> mItemList;

    private boolean mLoadingVisible = false;

    // --------------------------------------------------------------------------------
    // Drawer
    // --------------------------------------------------------------------------------
    private ListView mDrawerListView = null;
    /**
     * Holds the drawer rows and the row id that is highlighted as the current section.
     */
    private DrawerListViewAdapter mDrawerListAdapter = null;

    /**
     * The three custom views are inflated with no parent and get layout params only once attached
     * to the bar. initDrawer then leaveMultiSelect put the bar in its normal state; mMenu is still
     * null here, so every menu step inside that path is skipped.
     */
    public ActionBarHandler(MainActivity activity) {
        mActivity = activity;
        mIsTablet = Sys.isTablet(mActivity);
        mActionBar = mActivity.getSupportActionBar();
        mSpinnerView = mActivity.getLayoutInflater().inflate(R.layout.action_dlna_spinner,
                null);
        mSpinnerTitle = (TextView) mSpinnerView.findViewById(R.id.action_text_title);
        mMultiSelectView = mActivity.getLayoutInflater()
                .inflate(R.layout.action_multiselect, null);
        mSearchView = mActivity.getLayoutInflater()
                .inflate(R.layout.action_search_area, null);
        mMultiselectBarShadow = mActivity.findViewById(R.id.multiselect_bar_shadow);
        initDrawer();
        leaveMultiSelect();
    }

    /**
     * Builds the drawer list and hooks the toggle into the drawer layout so the home indicator
     * follows the drawer's open state.
     */
    private void initDrawer() {
        mDrawerListView = (ListView) mActivity.findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        // Both resource arguments are the accessibility descriptions for opening and closing; the
        // overrides only call through to the toggle.
        mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout,
                R.string.app_name,
                R.string.app_name) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        // The click handler below compares each row id against these second arguments, so the
        // account, settings and help rows are recognised by those values.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        String signIn = mActivity.getString(R.string.sign_in);
        items.add(new DrawerItem(1, R.id.action_justfy_my_cloud, R.drawable.sel_source_cloud,
                signIn, true));
        items.add(new DrawerItem(2, R.string.song, R.drawable.sel_drawer_song, mActivity
                .getString(R.string.song), false));
        items.add(new DrawerItem(2, R.string.playlist, R.drawable.sel_drawer_playlist,
                mActivity.getString(R.string.playlist), false));
        items.add(new DrawerItem(2, R.string.album, R.drawable.sel_drawer_album,
                mActivity.getString(R.string.album), false));
        items.add(new DrawerItem(2, R.string.genre, R.drawable.sel_drawer_genre,
                mActivity.getString(R.string.genre), false));
        items.add(new DrawerItem(2, R.string.artist, R.drawable.sel_drawer_artist,
                mActivity.getString(R.string.artist), true));
        items.add(new DrawerItem(2, R.string.pref_title, R.drawable.sel_drawer_setting, mActivity
                .getString(R.string.pref_title), false));
        items.add(new DrawerItem(2, R.string.help, R.drawable.sel_drawer_help, mActivity
                .getString(R.string.settings_category_help), false));

        mDrawerListAdapter = new DrawerListViewAdapter(mActivity.getApplicationContext(), items);
        // The song section starts highlighted.
        mDrawerListAdapter.setSelection(R.string.song);
        mDrawerListView.setAdapter(mDrawerListAdapter);
        mDrawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on the row that is already highlighted does nothing and leaves the
                // drawer open.
                if (id != mDrawerListAdapter.selection()) {
                    // The account row opens the settings dashboard when signed in, and otherwise
                    // starts the login flow.
                    if (id == R.id.action_justfy_my_cloud) {
                        if (Sys.isSignedInAcerCloud(mActivity.getApplicationContext())) {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setClass(mActivity, SettingsDashboardActivity.class);
                            settingsIntent.putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", 0);
                            mActivity.startActivity(settingsIntent);
                        } else {
                            AccountUtils.login(mActivity, 702, 0);
                        }
                    } else if (id == R.string.pref_title) {
                        MusicUtils.startSettingsActivity(mActivity);
                    } else if (id == R.string.help) {
                        Intent settingsIntent = new Intent();
                        settingsIntent.setClass(mActivity, SettingsDashboardActivity.class);
                        settingsIntent.putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", 2);
                        mActivity.startActivity(settingsIntent);
                    } else {
                        mActivity.setOnScrollBarBtnClick(null, (int) id);
                        mDrawerListAdapter.setSelection((int) id);
                        mDrawerListAdapter.notifyDataSetChanged();
                    }
                    // Every click on a row that is not highlighted closes the drawer after its
                    // action.
                    mDrawerLayout.closeDrawers();
                }
            }
        });

        // Posted so syncState runs after the layout pass, when the drawer's open or closed state
        // is known and the indicator can match it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // The toggle gets drawer slide and open events so the indicator animates with the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void updateAccountInfo(boolean isSignedIn) {
        mDrawerListAdapter.updateAccountInfo(isSignedIn);
    }

    /**
     * The indicator shows only when the drawer is enabled and no back key is requested; a disabled
     * drawer is locked closed, so it can't be swiped open either.
     */
    public void setDrawerEnable(boolean enable) {
        if (mDrawerLayout != null) {
            if (mDrawerToggle != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(enable && !mBackKeyVisible);
            }
            int mode = enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            mDrawerLayout.setDrawerLockMode(mode);
        }
    }

    /**
     * True only when the toggle handled the item, which is the home or indicator press; the
     * activity can then stop its own handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return (mDrawerToggle != null) && mDrawerToggle.onOptionsItemSelected(item);
    }

    /**
     * True when it closed an open drawer, telling the caller to skip its own back handling;
     * otherwise nothing changes.
     */
    public boolean onBackPressed() {
        boolean consumed = false;
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            consumed = true;
            mDrawerLayout.closeDrawers();
        }
        return consumed;
    }

    /**
     * All checks are cleared before the mode flag is set, the local menu group is hidden, and the
     * custom view becomes the multi-select bar. Pull-to-refresh is turned off for the whole mode,
     * and the count control starts enabled.
     */
    public void enterMultiSelect() {
        mMultiSelectWithItem = false;
        resetItemCheckStatus(false);
        mMultiSelect = true;
        showOptionMenu(false);
        showMultiSelectView();
        if (!mIsTablet) {
            mActivity.setPlayToVisibility(false);
        }
        mActivity.setPullToRefreshEnable(false);
        setSpinnerEnableForMultiSelection(true);
    }

    /**
     * Set after enterMultiSelect because that call resets the flag to false.
     */
    public void enterMultiSelectWithItem() {
        enterMultiSelect();
        mMultiSelectWithItem = true;
    }

    public boolean isReorderMode() {
        return mReorderMode;
    }

    /**
     * Unlike multi-select, this leaves pull-to-refresh and the item checks untouched.
     */
    public void enterReorderMode() {
        mReorderMode = true;
        showReorderView();
        showOptionMenu(false);
        if (!mIsTablet) {
            mActivity.setPlayToVisibility(false);
        }
    }

    /**
     * The flag is cleared before showNormalView because setSpinnerEnable and setBackKeyVisibility
     * do nothing while it is still true.
     */
    public void leaveReorderMode() {
        mReorderMode = false;
        showNormalView();
        showOptionMenu(true);
        if (!mIsTablet) {
            mActivity.setPlayToVisibility(true);
        }
    }

    public void setIsPlaylistContent(boolean isPlaylistContent) {
        mIsPlaylistContent = isPlaylistContent;
    }

    /**
     * Resets the count but not the item flags; enterMultiSelect and setItemList clear those. The
     * custom view's parent is null if the multi-select bar was never attached, for example during
     * construction, so the insets are restored only after a real multi-select.
     */
    public void leaveMultiSelect(boolean showDropdownMenu) {

        if (mMultiSelectView != null) {
            Toolbar bar = (Toolbar) mMultiSelectView.getParent();
            if (bar != null) {
                bar.setContentInsetsAbsolute(mContentInsetStart, mContentInsetEnd);
            }
        }

        // The mode flags must be false before showNormalView, whose spinner and back-key steps are
        // skipped while multi-select is on.
        mSelectedCount = 0;
        mMultiSelect = false;
        mMultiSelectWithItem = false;
        showOptionMenu(showDropdownMenu);
        showNormalView();
        if (!mIsTablet) {
            mActivity.setPlayToVisibility(true);
        }
        mActivity.setPullToRefreshEnable(true);
    }

    public void leaveMultiSelect() {
        leaveMultiSelect(true);
    }

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    public boolean isMultiSelectWithItem() {
        return mMultiSelectWithItem;
    }

    public void setFakeItemCount(int count) {
        mFakeItemCount = count;
    }

    public int incSelectedCount() {
        mSelectedCount += 1;
        return mSelectedCount;
    }

    public int decSelectedCount() {
        mSelectedCount -= 1;
        return mSelectedCount;
    }

    public int getSelectedCount() {
        return mSelectedCount;
    }

    /**
     * Counts only non-null checked items, so null positions in mSelectdNullPos are not included;
     * needs setItemList to have been called.
     */
    public void computeSelectedCount() {
        mSelectedCount = 0;
        for (BaseListItem item : mItemList) {
            if (item != null && item.checked) {
                mSelectedCount++;
            }
        }
    }

    /**
     * Scans in list order and skips null entries, so the first checked real item wins.
     */
    public BaseListItem getFirstSelectedItem() {
        if(mItemList == null || mItemList.size() == 0) {
           return null;
        }
        for (BaseListItem item : mItemList) {
            if(item == null){
                continue;
            }
            if (item.checked) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns an index into the caller's list; null entries are skipped but still take up an
     * index.
     */
    public int getFirstSelectedPosition(){
        if(mItemList == null || mItemList.size() == 0) {
            return ActionBarHandler.INVALID_POSITION;
        }

        int leng = mItemList.size();
        for(int i = 0; i < leng; i++) {
            BaseListItem item = mItemList.get(i);
            if (item != null && item.checked) {
                return i;
            }
        }

        return ActionBarHandler.INVALID_POSITION;
    }

    /**
     * The count comes from the list size, not from the flags: with 10 entries, one of them null
     * and 2 fake, the 9 real items are checked, position of the null is recorded, and the count
     * becomes 8.
     */
    public void selectAll() {
        resetItemCheckStatus(true);
        mSelectedCount = mItemList.size() - mFakeItemCount;
    }

    public void deselectAll() {
        resetItemCheckStatus(false);
        mSelectedCount = 0;
    }

    /**
     * Compares counts only: after selectAll on 10 entries with 2 fake, 8 equals 8 and this is
     * true; one decSelectedCount makes it 7 and false.
     */
    public boolean isSelectAll() {
        return (mSelectedCount == mItemList.size() - mFakeItemCount);
    }

    /**
     * Builds a new list each call; null entries never appear in it even when their positions are
     * marked selected.
     */
    public ArrayList<BaseListItem> getSelectedItems() {
        ArrayList<BaseListItem> items = new ArrayList<BaseListItem>();
        for (BaseListItem item : mItemList) {
            if (item != null && item.checked) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * When the spinner view is the current custom view the title goes into its text, since the
     * bar's own title is hidden then.
     */
    public void setTitle(CharSequence title) {
        mTitle = title;

        if (mActionBar.getCustomView() != mSpinnerView) {
            mActionBar.setTitle(mTitle);
        } else {
            mSpinnerTitle.setText(mTitle);
        }
    }

    /**
     * A resource that resolves to null leaves the current title as it is.
     */
    public void setTitle(int resId) {
        CharSequence title = mActivity.getText(resId);
        if (title != null) {
            setTitle(title);
        }
    }

    /**
     * mTextSelected is looked up only in showMultiSelectView, so multi-select must have been
     * entered first.
     */
    public void setSelectedTitle(CharSequence selected) {
        mTextSelected.setText(selected);
    }

    /**
     * The resource is read with getString, not as a plural quantity, and MessageFormat fills {0}:
     * a template "{0} selected" with 3 gives "3 selected". MessageFormat groups digits by locale,
     * so 1234 may read 1,234, and single quotes in the template act as quoting.
     */
    public void setSelectedTitle(int pluralsId, int quantity) {
        String pluralsTemplate = mActivity.getResources()
                .getString(pluralsId);
        String selected = MessageFormat.format(pluralsTemplate, quantity);

        if (selected != null) {
            setSelectedTitle(selected);
        }
    }

    /**
     * Renames the hidden confirm-delete item that showConfirmDeleteDialog triggers; needs setMenu
     * and createActionMenu to have run.
     */
    public void setDeleteStrintResource(int resId) {
        MenuItem deleteMenu = mMenu.findItem(Def.MENU_ITEM_CONFIRM_DELETE);
        if (deleteMenu != null) {
            deleteMenu.setTitle(resId);
        }
    }

    /**
     * A new list starts with nothing selected: all flags are cleared, null positions emptied and
     * the count set to 0.
     */
    public void setItemList(ArrayList<? extends BaseListItem> list) {
        mItemList = list;
    	deselectAll();
    }

    /**
     * Ignored during multi-select and reorder, whose bars keep the home button off. A call made
     * then is dropped, not stored, and showNormalView reapplies the last stored value. Showing the
     * back key disables the drawer.
     */
    public void setBackKeyVisibility(boolean visible) {
        if((!mMultiSelect  && !mReorderMode)) {
            mBackKeyVisible = visible;
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            setDrawerEnable(!visible);
        }
    }

    /**
     * Skipped in the same modes as setBackKeyVisibility. The custom view is swapped only on a real
     * change of state; asking for the state already in place just sets whether the plain title
     * shows.
     */
    public void setSpinnerEnable(boolean enable) {
        if ((!mMultiSelect && !mReorderMode)) {
            mSpinnerEnable = enable;
            mActionBar.setDisplayShowTitleEnabled(!mSpinnerEnable);

            // Falls back to the app's own home id when the platform id finds no view.
            ImageView homeButton = (ImageView) mActivity.findViewById(android.R.id.home);
            if(homeButton == null) {
                homeButton = (ImageView) mActivity.findViewById(R.id.home);
            }
            if (mSpinnerEnable && mActionBar.getCustomView() != mSpinnerView) {
                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setCustomView(mSpinnerView);
                setTitleButtonListener();
                mSpinnerTitle.setText(mTitle);
                if (homeButton != null) {
                    // With the spinner as title the home icon loses its padding; without it, its
                    // right padding is restored from the title_padding_left dimension.
                    homeButton.setPadding(0, 0, 0, 0);
                }
            } else if (!mSpinnerEnable && mActionBar.getCustomView() == mSpinnerView) {
                mActionBar.setDisplayShowCustomEnabled(false);
                mActionBar.setCustomView(null);
                mActionBar.setTitle(mTitle);
                if (homeButton != null) {
                    // getDimension returns pixels as a float; the cast drops the fraction.
                    int left = (int) mActivity.getResources().getDimension(R.dimen.title_padding_left);
                    homeButton.setPadding(0, 0, left, 0);
                }
            }
        }
    }

    /**
     * The int is boxed, and contains compares by value.
     */
    public boolean isSelectedNullItem(int position) {
        return mSelectdNullPos.contains(position);
    }

    /**
     * Taking an Integer makes ArrayList pick remove(Object), removing the entry equal to the
     * position rather than the entry at that index; passing a plain int would select remove(int)
     * and remove by index.
     */
    public boolean removeSelectedNullItem(Integer position) {
        return mSelectdNullPos.remove(position);
    }

    public boolean hasSelectedNullItem() {
        return mSelectdNullPos.size() > 0;
    }

    /**
     * Returns a copy, so changes by the caller do not touch the stored positions.
     */
    public ArrayList<Integer> getSelectedNullPos() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.addAll(mSelectdNullPos);
        return list;
    }

    /**
     * Null entries can't carry a flag, so their positions are recorded instead: for [a, null, b]
     * with true, a and b are checked and the set holds 1. With false, every item is unchecked and
     * the set stays empty.
     */
    private void resetItemCheckStatus(boolean selected) {
        mSelectdNullPos.clear();
        if (mItemList != null) {
            int length = mItemList.size();
            for (int i = 0; i < length; i++) {
                BaseListItem item = mItemList.get(i);
                if (item == null) {
                    if (selected) {
                        mSelectdNullPos.add(i);
                    }
                } else {
                    item.checked = selected;
                }
            }
        }
    }

    /**
     * Reapplies the title, spinner, loading item and back key from stored state, so it undoes
     * multi-select, search or reorder display changes; the back-key step also sets the drawer
     * lock.
     */
    public void showNormalView() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
            setTitle(mTitle);
            setSpinnerEnable(mSpinnerEnable);
            setLoadingVisibility();
            if (mMultiselectBarShadow != null) {
                mMultiselectBarShadow.setVisibility(View.GONE);
            }
            setBackKeyVisibility(mBackKeyVisible);
        }
    }

    /**
     * Casts the custom view's parent to Toolbar, so the support bar must be backed by a Toolbar.
     * Insets are saved before being zeroed so leaveMultiSelect can restore them. Width is set to
     * MATCH_PARENT after attaching, because the view was inflated without a parent and gets its
     * params only there. Child views and listeners are looked up and set again on each call.
     */
    private void showMultiSelectView() {
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(mMultiSelectView);

        Toolbar toolbar = (Toolbar) mMultiSelectView.getParent();

        mContentInsetStart = toolbar.getContentInsetStart();
        mContentInsetEnd = toolbar.getContentInsetEnd();

        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.getContentInsetStart();

        ViewGroup.LayoutParams slp = mMultiSelectView.getLayoutParams();
        slp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mMultiSelectView.setLayoutParams(slp);

        mTextSelected = (TextView) mMultiSelectView.findViewById(R.id.spinner_title);

        mButtonCancel = mMultiSelectView.findViewById(R.id.btn_cancel);
        setButtonCancelListener();

        mButtonSelected = mMultiSelectView.findViewById(R.id.layout_spinner);
        setButtonSelectedListener();

        if (mMultiselectBarShadow != null) {
            mMultiselectBarShadow.setVisibility(View.VISIBLE);
        }
        setDrawerEnable(false);
    }

    /**
     * Shows a fixed reorder title with the home button off and the drawer locked; the custom view
     * is hidden but not replaced.
     */
    private void showReorderView() {
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowCustomEnabled(false);
        mActionBar.setTitle(R.string.reorder_mode_title);

        setDrawerEnable(false);
    }

    /**
     * Adds every item once to the menu given to setMenu; most start hidden, and updateMenu or
     * prepareOptionMenu later decide what shows. Only items in group_local_data are switched
     * together by showOptionMenu; items in group_cloud_data are set one by one.
     */
    public void createActionMenu() {
        MenuItem item = null;
        item = mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_PROGRESS, 0,
                R.string.refresh).setVisible(true);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        // The progress item shows a layout as its action view; setLoadingVisibility turns its
        // loading indicator on and off.
        MenuItemCompat.setActionView(item, R.layout.progress);

        if (!mIsTablet) {
            item = mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_NOW_PLAYING, 0,
                    R.string.bgp_now_playing).setVisible(true);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            MenuItemCompat.setActionView(item, R.layout.now_playing);
            // Clicks on an action view don't reach the options menu callback on their own, so this
            // listener forwards them to the activity as a menu selection.
            MenuItemCompat.getActionView(item).setOnClickListener(mNowPlayingClickListener);
        }
        // new playlist
        MenuItemCompat.setShowAsAction(
                mMenu.add(Menu.NONE, Def.MENU_ITEM_ADD_PLAYLIST, 0, R.string.playlist)
                        .setIcon(R.drawable.ic_actionbar_newplaylist_n),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // slide show
        MenuItemCompat.setShowAsAction(
                mMenu.add(Menu.NONE, Def.MENU_ITEM_SLIDESHOW, 0,
                        R.string.quick_item_play).setIcon(R.drawable.ic_actionbar_slideshow_n),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        MenuItemCompat.setShowAsAction(
                mMenu.add(Menu.NONE, Def.MENU_ITEM_TRANSMISSION_PAUSE, 0, R.string.pause_all).setIcon(
                        R.drawable.ic_pauseall),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(
                mMenu.add(Menu.NONE, Def.MENU_ITEM_TRANSMISSION_RESUME, 0, R.string.resume_all).setIcon(
                        R.drawable.ic_resume),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(
                mMenu.add(Menu.NONE, Def.MENU_ITEM_TRANSMISSION_STOP, 0, R.string.stop_all).setIcon(
                        R.drawable.ic_stopall),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);


        // updateMenu sets visibility and enabled state from separate flags, so delete can show
        // while disabled.
        MenuItemCompat.setShowAsAction(
                mMenu.add(Menu.NONE, Def.MENU_ITEM_DELETE, 0, R.string.dialog_delete).setIcon(
                        R.drawable.sel_btn_playbar_delete),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // used for change title of the delete menu item if need
        mMenu.add(Menu.NONE, Def.MENU_ITEM_CONFIRM_DELETE, 0, R.string.confirm_delete)
                .setVisible(false);

        MenuItemCompat.setShowAsAction(
                mMenu.add(Menu.NONE, Def.MENU_ITEM_PLAY_TO, 0, R.string.app_name)
                        .setIcon(R.drawable.sel_controller_playto_off),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // Local ------------------------------------------------------------

        // sign in
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_SIGN_IN, 0,
                R.string.menu_sign_in).setVisible(false);

        // hide cloud content
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_HIDE_CLOUD, 0,
                R.string.menu_hide_online_content).setVisible(false);

        // show cloud content
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_SHOW_CLOUD, 0,
                R.string.menu_show_online_content).setVisible(false);

        // search
        item = mMenu.add(Menu.NONE, Def.MENU_ITEM_SEARCH, 0, R.string.search).setIcon(
                R.drawable.ic_actionbar_search_box_search_n);
        // Pinned to the bar only on tablets; on phones the default show-as-action mode applies.
        if (mIsTablet) {
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        // reorder mode
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_PLAYLIST_REORDER, 0,
                R.string.menu_playlist_reorder).setVisible(false);


        // add local content
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_ADD_FILE, 0,
                R.string.menu_add_file_to_library).setVisible(false);

        // select items
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_SELECT_ITEM, 0, R.string.menu_select_item).setVisible(false);

        // The queue titles are rewritten later by updateCount to carry the current count.
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_DOWNLOAD_QUEUE, 0,
                R.string.menu_download_queue)
                .setVisible(false);
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_UPLOAD_QUEUE, 0,
                R.string.menu_upload_queue)
                .setVisible(false);

        // refresh
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_REFRESH, 0, R.string.refresh).setVisible(
                false);

        // settings
        mMenu.add(R.id.group_local_data, Def.MENU_ITEM_SETTINGS, 0, R.string.pref_title).setVisible(
                false);

        // add to playlist
        mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_ADD_TO_PLAYLIST, 0,
                R.string.menu_add_to_playlist)
                .setVisible(false);

        // rename
        mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_RENAME_PLAYLIST, 1,
                R.string.menu_rename_playlist)
                .setVisible(false);

        // download
        mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_OFFLINE, 2,
                R.string.menu_download).setVisible(false);

        // remove cache
        mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_REMOVE_CACHE, 3,
                R.string.menu_remove_cache).setVisible(false);

        // save from
        mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_SAVE_FROM, 4,
                R.string.menu_save).setVisible(false);

        // details
        mMenu.add(R.id.group_cloud_data, Def.MENU_ITEM_DETAILS, 5,
                R.string.menu_view_details).setVisible(false);
    }


    /**
     * Null until showSearchBar has run once, because that is where the field is looked up.
     */
    public KbHandleEditText getSearchInputBar() {
        return mSearchBar;
    }

    public ImageView getSearchCloseButton() {
        return mSearchBarClose;
    }

    /**
     * Applied to the spinner view now, and again each time setSpinnerEnable puts the spinner into
     * the bar.
     */
    public void setOnTitleClickListener(OnClickListener listener) {
        mTitleClickListener = listener;
        setTitleButtonListener();
    }

    private void setTitleButtonListener() {
        if (mSpinnerView != null) {
            mSpinnerView.setOnClickListener(mTitleClickListener);
        }
    }

    public void setLoadingVisible(boolean visible) {
        mLoadingVisible = visible;
        setLoadingVisibility();
    }

    /**
     * In multi-select the progress item is hidden whatever mLoadingVisible says; the flag is kept
     * so leaving the mode restores the indicator.
     */
    private void setLoadingVisibility() {
        if (mMenu != null) {
            if (mMultiSelect) {
                mMenu.findItem(Def.MENU_ITEM_PROGRESS).setVisible(false);
            } else {
                Sys.showProgressbar(mMenu.findItem(Def.MENU_ITEM_PROGRESS),
                        R.id.action_progress_loading, mLoadingVisible);
            }
        }
    }

    /**
     * Stored and applied now if the button exists, otherwise when showMultiSelectView finds the
     * button.
     */
    public void setOnCancelClickListener(OnClickListener listener) {
        mCancelClickListener = listener;
        setButtonCancelListener();
    }

    private void setButtonCancelListener() {
        if (mButtonCancel != null && mCancelClickListener != null) {
            mButtonCancel.setOnClickListener(mCancelClickListener);
        }
    }

    /**
     * Same pattern as the cancel listener, for the selected-count control in the multi-select bar.
     */
    public void setOnSelectedClickListener(OnClickListener listener) {
        mSelectedClickListener = listener;
        setButtonSelectedListener();
    }

    private void setButtonSelectedListener() {
        if (mButtonSelected != null && mSelectedClickListener != null) {
            mButtonSelected.setOnClickListener(mSelectedClickListener);
        }
    }

    /**
     * Must come before createActionMenu and before any method that reads menu items.
     */
    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Clears the show and enable flags so a screen can declare its own items from scratch before
     * calling updateMenu.
     */
    public void resetFlag() {
        mActionSearch = false;
        mActionAddPlaylist = false;
        mActionAddToPlaylist = false;
        mActionSlideShow = false;
        mActionRefresh = false;
        mActionDetails = false;
        mActionDelete = false;
        mActionRename = false;
        mActionSaveFrom = false;
        mActionDownload = false;
        mActionRemoveCache = false;
        mActionTransmissionPause = false;
        mActionTransmissionResume = false;
        mActionTransmissionStop = false;
        mActionSlideShowEnable = false;
        mActionDeleteEnable = false;
    }

    public void showSearch() {
        mActionSearch = true;
    }

    public void showAddToPlayList() {
        mActionAddToPlaylist = true;
    }

    public void showAddPlayList() {
        mActionAddPlaylist = true;
    }

    public void showSlideShow() {
        mActionSlideShow = true;
    }

    public void showRefresh() {
        mActionRefresh = true;
    }

    public void showDetails() {
        mActionDetails = true;
    }

    public void showDelete() {
        mActionDelete = true;
    }

    public void showSaveFrom() {
        mActionSaveFrom = true;
    }

    public void showRename() {
        mActionRename = true;
    }

    public void showDownload() {
        mActionDownload = true;
    }

    public void showRemoveCache() {
        mActionRemoveCache = true;
    }

    public void enableSlideShow() {
        mActionSlideShowEnable = true;
    }

    public void enableDelete() {
        mActionDeleteEnable = true;
    }

    /**
     * The icon alpha is dimmed along with the enabled state, so a disabled button also looks
     * disabled in the bar.
     */
    public void enableAddPlaylist(boolean enable) {
        if (mMenu != null) {
            MenuItem addPlaylistButton = mMenu.findItem(Def.MENU_ITEM_ADD_PLAYLIST);
            if (addPlaylistButton != null) {
                addPlaylistButton.setEnabled(enable);
                addPlaylistButton.getIcon().setAlpha(enable ? ENABLE_ICON_ALPHA : DISABLE_ICON_ALPHA);
            }
        }
    }

    /**
     * Needs the items from createActionMenu, since each findItem result is used without a check.
     * Add-to-playlist shows only when signed in. The add-file item is also set by
     * prepareOptionMenu, so whichever runs last decides it. Ends by updating the progress and
     * now-playing items, which follow loading and playback state.
     */
    public void updateMenu() {
        if (mMenu != null) {
            Context context = mActivity.getApplicationContext();

            mMenu.findItem(Def.MENU_ITEM_ADD_TO_PLAYLIST).setVisible(
                    Sys.isSignedInAcerCloud(context) ? mActionAddToPlaylist : false);
            mMenu.findItem(Def.MENU_ITEM_SEARCH).setVisible(mActionSearch);

            mMenu.findItem(Def.MENU_ITEM_ADD_PLAYLIST).setVisible(mActionAddPlaylist);
            mMenu.findItem(Def.MENU_ITEM_SLIDESHOW).setVisible(mActionSlideShow);
            mMenu.findItem(Def.MENU_ITEM_REFRESH).setVisible(mActionRefresh);
            mMenu.findItem(Def.MENU_ITEM_DETAILS).setVisible(mActionDetails);

            mMenu.findItem(Def.MENU_ITEM_DELETE).setVisible(mActionDelete);

            mMenu.findItem(Def.MENU_ITEM_RENAME_PLAYLIST).setVisible(mActionRename);
            mMenu.findItem(Def.MENU_ITEM_SAVE_FROM).setVisible(mActionSaveFrom);
            mMenu.findItem(Def.MENU_ITEM_ADD_FILE).setVisible(mActionAddFile);
            mMenu.findItem(Def.MENU_ITEM_OFFLINE).setVisible(mActionDownload);
            mMenu.findItem(Def.MENU_ITEM_REMOVE_CACHE).setVisible(mActionRemoveCache);

            mMenu.findItem(Def.MENU_ITEM_TRANSMISSION_PAUSE).setVisible(mActionTransmissionPause);
            mMenu.findItem(Def.MENU_ITEM_TRANSMISSION_RESUME).setVisible(mActionTransmissionResume);
            mMenu.findItem(Def.MENU_ITEM_TRANSMISSION_STOP).setVisible(mActionTransmissionStop);
            mMenu.findItem(Def.MENU_ITEM_SLIDESHOW).setEnabled(mActionSlideShowEnable);
            mMenu.findItem(Def.MENU_ITEM_DELETE).setEnabled(mActionDeleteEnable);

            // update action of refresh which effected by loading status
            setLoadingVisibility();
            // update action of now_playing which effected by music status
            setActionNowPlaying();
        }
    }

    /**
     * The reorder item belongs to group_local_data, so showing the group would show it too; it is
     * hidden again unless the content is a playlist.
     */
    private void showOptionMenu(boolean visibility) {
        if (mMenu != null) {
            mMenu.setGroupVisible(R.id.group_local_data, visibility);
            if (visibility && !mIsPlaylistContent) {
                hideReorderMenuItem();
            }
        }
    }

    /**
     * With true, the first call clears only the title bit, and the single-argument call then
     * replaces all display options with exactly logo, home, up and custom view. With false,
     * showNormalView restores the bar, then the keyboard is hidden and the text cleared. The
     * drawer call comes last and overrides the one inside showNormalView; the indicator still
     * stays off while the back key is visible.
     */
    public void showSearchBar(boolean show) {
        mSearchBar = (KbHandleEditText) mSearchView
                .findViewById(R.id.action_button_search_text);
        mSearchBarClose = (ImageView) mSearchView
                .findViewById(R.id.action_button_search_close);

        if (true == show) {
            mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(mSearchView);

            if (mMenu != null) {
                mMenu.findItem(Def.MENU_ITEM_SEARCH).setVisible(false);
            }

            mSearchBar.showSoftKeyBoard();
        } else {
            showNormalView();
            mSearchBar.hideSoftKeyBoard();
            mSearchBar.setText("");

            if (mMenu != null) {
                mMenu.findItem(Def.MENU_ITEM_SEARCH).setVisible(true);
            }
        }
        setDrawerEnable(!show);
    }

    /**
     * Exactly one of show-cloud and hide-cloud is visible only when signed in with a valid PC id:
     * show-cloud when cloud content is hidden, hide-cloud otherwise. Signed out or without a valid
     * id, both stay hidden, as do the queues and add-file. showSettings stays false here, so
     * settings is hidden; refresh and select are always shown.
     */
    public void prepareOptionMenu() {
        boolean hideCloudContent = false;
        boolean showCloudContent = false;
        boolean showSettings = false;
        boolean showQueue = false;
        boolean isSignedIn = Sys.isSignedInAcerCloud(mActivity);

        // getCloudPCId returning Long.MAX_VALUE is treated as having no valid id.
        boolean isPsnValid = (mActivity.getCloudPCId() != Long.MAX_VALUE);

        if (isSignedIn) {
            if (MusicUtils.sHideCloudContent && isPsnValid) {
                showCloudContent = true;
            } else {
                showCloudContent = false;
            }

            if (!showCloudContent && isPsnValid) {
                hideCloudContent = true;
            } else {
                hideCloudContent = false;
            }
            showQueue = isPsnValid;
        }

        boolean isShowAddLocal = (isPsnValid && isSignedIn);

        mMenu.findItem(Def.MENU_ITEM_SIGN_IN).setVisible(false);
        mMenu.findItem(Def.MENU_ITEM_HIDE_CLOUD).setVisible(hideCloudContent);
        mMenu.findItem(Def.MENU_ITEM_SHOW_CLOUD).setVisible(showCloudContent);
        mMenu.findItem(Def.MENU_ITEM_ADD_FILE).setVisible(isShowAddLocal);

        mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_QUEUE).setVisible(showQueue);
        mMenu.findItem(Def.MENU_ITEM_UPLOAD_QUEUE).setVisible(showQueue);
        // A count of 0 makes updateCount read the current transmission count for each queue.
        updateCount(0, 1);
        updateCount(0, 2);

        mMenu.findItem(Def.MENU_ITEM_SETTINGS).setVisible(showSettings);
        mMenu.findItem(Def.MENU_ITEM_REFRESH).setVisible(true);
        mMenu.findItem(Def.MENU_ITEM_SELECT_ITEM).setVisible(true);
        mMenu.findItem(Def.MENU_ITEM_PLAYLIST_REORDER).setVisible(mIsPlaylistContent);

    }

    private void hideReorderMenuItem() {
        mMenu.findItem(Def.MENU_ITEM_PLAYLIST_REORDER).setVisible(false);
    }

    // type 1 is the download queue, type 2 the upload queue
    public boolean updateCount(int count, int type) {
        // A count of 0 is replaced by the value from Sys.getTransmissionCount. Any type other than
        // 1 or 2 finds no item and returns false. With label L and count 3 the title becomes "L
        // (3)"; zero or negative counts leave just L.
        boolean ret = true;
        if (mMenu != null) {

            String updateTiltle = "";
            MenuItem menu = null;

            if (1 == type) {
                updateTiltle = mActivity.getResources().getString(R.string.menu_download_queue);
                menu = mMenu.findItem(Def.MENU_ITEM_DOWNLOAD_QUEUE);
                if (count == 0) {
                    count = Sys.getTransmissionCount(mActivity, 1);
                }
            } else if (2 == type) {
                updateTiltle = mActivity.getResources().getString(R.string.menu_upload_queue);
                menu = mMenu.findItem(Def.MENU_ITEM_UPLOAD_QUEUE);
                if (count == 0) {
                    count = Sys.getTransmissionCount(mActivity, 2);
                }
            }

            if (count > 0) {
                StringBuilder append = new StringBuilder(updateTiltle)
                        .append(" ")
                        .append("(")
                        .append(count)
                        .append(")");
                updateTiltle = append.toString();
            }

            if (null != menu) {
                menu.setTitle(updateTiltle);
                Log.i(TAG, "updateCount success");
            } else {
                ret = false;
                Log.i(TAG, "updateCount fail");
            }
        } else {
            Log.i(TAG, "updateCount fail");
            ret = false;
        }
        return ret;
    }

    /**
     * The effect is first turned off and then on only while playing, so it always matches the
     * current playback state.
     */
    public void setActionNowPlaying() {
        if (!mIsTablet && mMenu != null) {
            final MenuItem item = mMenu.findItem(Def.MENU_ITEM_NOW_PLAYING);
            if (item != null) {
                Sys.showProgressbar(item, R.id.action_now_playing_effect, false);
                if (true == MainActivity.isPlaying()) {
                    Sys.showProgressbar(item, R.id.action_now_playing_effect, true);
                }
            }
        }
    }

    /**
     * Works only after the multi-select bar has been shown once, since the control is looked up
     * there.
     */
    public void setSpinnerEnableForMultiSelection(boolean enabled) {
        if (mButtonSelected != null) {
            mButtonSelected.setEnabled(enabled);
        }
    }

    // type 0 is a playlist, type 5 songs inside a playlist
    public void showConfirmDeleteDialog(int type) {
        final int sType = type;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog));
        AlertDialog dialog = dialogBuilder.create();

        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                mActivity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMenu.performIdentifierAction(Def.MENU_ITEM_CONFIRM_DELETE, 0);
                    }
                });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                mActivity.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        int title = R.string.dialog_delete;
        int message;
        if (Sys.isSignedInAcerCloud(mActivity.getApplicationContext())) {
            if (sType == 0) {
                message = R.string.confirm_delete_playlist_cloud_message;
            } else if (sType == 5) {
                title = R.string.menu_rm_from_playlist;
                message = R.string.confirm_delete_song_from_playlist_message;
            } else {
                message = R.string.confirm_delete_cloud_message;
            }
        } else {
            if (sType == 0) {
                message = R.string.confirm_delete_playlist;
            } else if (sType == 5) {
                title = R.string.menu_rm_from_playlist;
                message = R.string.confirm_delete_song_from_playlist_message;
            } else {
                message = R.string.confirm_delete_device_file_message;
            }
        }
        dialog.setTitle(title);
        dialog.setMessage(mActivity.getString(message));
        dialog.show();
    }

    /**
     * Built at construction time, so createActionMenu can attach it to the now-playing action
     * view.
     */
    private OnClickListener mNowPlayingClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mActivity.onOptionsItemSelected(mMenu.findItem(Def.MENU_ITEM_NOW_PLAYING));
        }
    };

    public ListView getDrawerListView() {
        return mDrawerListView;
    }
}
