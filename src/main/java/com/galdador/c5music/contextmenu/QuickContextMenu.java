/*
 * Builds a popup of actions for a list item, choosing which entries appear from the item, the sort
 * type and whether the list is the user's own library. Clicks go to a private listener that passes
 * most ids straight to the caller's listener. The delete id is held back in a DataTransfer while a
 * confirmation dialog is shown, and only that dialog's OK button replays the stored click to the
 * caller. The dialog is created once and retitled on each use according to the sort type and
 * sign-in state.
 */
package com.galdador.c5music.contextmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;

public class QuickContextMenu {

    private Context mContext;
    private QuickActionPopupWindow mWindow;
    /**
     * Created lazily on the first delete and reused afterwards.
     */
    private AlertDialog mConfirmDeleteDialog;
    /**
     * Holds the one pending delete click between the popup and the confirmation dialog; a new
     * delete overwrites it.
     */
    private DataTransfer mDataTransfer;
    private boolean mIsMyLib = false;
    /**
     * Remembered from the last show call so showDeleteDialog can pick its title and message.
     */
    private int mSortType = -1000;

    private int mSource = 2;
    private QuickActionPopupWindow.OnQuickItemClickListener mItemClickListener;
    private QuickActionPopupWindow.OnQuickItemClickListener mPrivateItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View view, int id, int position) {
            // Both the delete entry and the remove-from-playlist entry carry the delete id, so
            // both go through confirmation. The popup is dismissed so that only the dialog stays
            // on screen.
            if (id == R.string.quick_item_delete) {
                mDataTransfer.view = view;
                mDataTransfer.id = id;
                mDataTransfer.position = position;
                showDeleteDialog();
                dismiss();
            } else {
                mItemClickListener.onClick(view, id, position);
            }
        }
    };

    private DialogInterface.OnClickListener mConfirmDeleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Replays the saved view, id and position to the caller's listener, as if it had
            // received the click directly.
            mItemClickListener.onClick(mDataTransfer.view, mDataTransfer.id, mDataTransfer.position);
            mConfirmDeleteDialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    public QuickContextMenu(Context context, QuickActionPopupWindow.OnQuickItemClickListener listener) {
        mContext = context;
        mItemClickListener = listener;
        mDataTransfer = new DataTransfer();
    }
    
    public void show(View anchor, int position, boolean isMyLib, int sortType, FragItemObj.BaseListItem item) {
        // A null item, or one whose objectId matches the marker string, gets no menu at all.
        if (item == null || item.objectId ==  "fakeItem_objectId") {
            return;
        } else {
            mSource = item.source;
        }
        mIsMyLib = isMyLib;
        mSortType = sortType;
        // A new popup is built on every call, so entries from an earlier menu never carry over.
        mWindow = new QuickActionPopupWindow(anchor);
        mWindow.setPosition(position);
        mWindow.showTitle(true);
        mWindow.setTitle(item.title);
        
        // Play is offered for every sort type except 0, where it appears only if the item has
        // songs; for example, an item with songCount 0 under sort type 0 gets no Play entry.
        if (sortType != 0 || item.songCount > 0) {
            mWindow.addActionItem(createActionItem(R.string.quick_item_play, mPrivateItemClickListener));
        }
        // Delete appears under sort type 0, except for the two ids just above Long.MIN_VALUE. In
        // the user's library it appears for any sort type other than 5.
        if ((isMyLib && sortType != 5) || sortType == 0) {
            boolean canDeleteFlag = false;
            if (sortType == 0) {
                if (item.id != -9223372036854775807L && item.id != -9223372036854775806L) {
                    canDeleteFlag = true;
                }
            } else {
                canDeleteFlag = true;
            }
            if (canDeleteFlag) {
                mWindow.addActionItem(createActionItem(R.string.dialog_delete, R.string.quick_item_delete, mPrivateItemClickListener));
            }
        }
        // Under sort type 5 the item must be a PlayerAudioInfo. A positive playlistDbId adds
        // remove-from-playlist, which has its own label but uses the delete id.
        if (sortType == 5 && ((FragItemObj.PlayerAudioInfo) item).playlistDbId > 0) {
            mWindow.addActionItem(createActionItem(R.string.dialog_rm_from_playlist, R.string.quick_item_delete, mPrivateItemClickListener));
        }
        // For source 2, a container category counts as specific only when hasUploadItem is true,
        // and any other item counts when its direction is 2. A specific item gets neither
        // add-to-playlist nor download.
        boolean specificContainer = false;
        if (item.source == 2) {
            if (MusicUtils.isContainerType(item.category))
                specificContainer = item.hasUploadItem();
            else if (item.direction == 2)
                specificContainer = true;
            else
                specificContainer = false;
        }
        if (item.source == 2 && sortType != 0
                && !specificContainer && mIsMyLib) {
            mWindow.addActionItem(createActionItem(R.string.menu_add_to_playlist, mPrivateItemClickListener));
        }
        // Rename appears only under sort type 0 and only for a positive id.
        if (sortType == 0 && item.id > 0) {
            mWindow.addActionItem(createActionItem(R.string.menu_rename_playlist, mPrivateItemClickListener));
        }
        boolean downloadMenuFlag = !specificContainer && sortType != 0;
        // Download also needs source 2 and status 33.
        if (downloadMenuFlag && item.source == 2 && item.status == 33) {
            mWindow.addActionItem(createActionItem(R.string.menu_download, mPrivateItemClickListener));
        }
        if (!isMyLib && sortType != 0) {
            mWindow.addActionItem(createActionItem(R.string.menu_save, mPrivateItemClickListener));
        }
        boolean detailFlag = false;
        // Details appear for any non-0 sort type outside the library; inside the library, only for
        // non-container sort types or for sort type 1.
        if (sortType != 0) {
            if (!isMyLib) {// PublicList
                detailFlag = true;
            } else {// MyLibrary
                if (!MusicUtils.isContainerType(sortType) || sortType == 1)
                    detailFlag = true;
            }
        }
        if (detailFlag) {
            mWindow.addActionItem(createActionItem(R.string.menu_view_details, mPrivateItemClickListener));
        }
        // With no entries the popup is not shown at all.
        if (mWindow.getActionItemCount() > 0)
            mWindow.show();
    }
    
    /**
     * The label and the click id are separate so that one id can appear under different labels;
     * the shared listener dispatches on the id.
     */
    private QuickActionItem createActionItem(int resId, int id, QuickActionPopupWindow.OnQuickItemClickListener listener){
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence title   = mContext.getText(resId);
        quickItem.setTitle(title.toString());
        quickItem.setId(id);
        quickItem.setOnClickListener(listener);
        return quickItem;
    }
    
    private QuickActionItem createActionItem(int resId, QuickActionPopupWindow.OnQuickItemClickListener listener){
        // Most entries use their label resource as their id.
        return createActionItem(resId, resId, listener);
    }
    
    public void dismiss() {
        // Does nothing if no popup has been built yet or if it is already hidden.
        if (mWindow != null && mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }
    
    /**
     * The title defaults to delete, and only sort type 5 switches it to remove-from-playlist. The
     * message depends on the sort type and on whether Sys reports a cloud sign-in.
     */
    private void showDeleteDialog() {
        if (mConfirmDeleteDialog == null) {
            mConfirmDeleteDialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog)).create();
            mConfirmDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.ok), mConfirmDeleteListener);
            mConfirmDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), mCancelListener);
        }
        int titleId = R.string.dialog_delete;
        int msgId = 0;
        if (Sys.isSignedInAcerCloud(mContext)) {
            if (mSortType == 0) {
                msgId = R.string.confirm_delete_playlist_cloud_message;
            } else if (mSortType == 5) {
                titleId = R.string.menu_rm_from_playlist;
                msgId = R.string.confirm_delete_song_from_playlist_message;
            } else {
                msgId = R.string.confirm_delete_cloud_message;
            }
        } else {
            if (mSortType == 0) {
                msgId = R.string.confirm_delete_playlist;
            } else if (mSortType == 5) {
                titleId = R.string.menu_rm_from_playlist;
                msgId = R.string.confirm_delete_song_from_playlist_message;
            } else {
                msgId = R.string.confirm_delete_device_file_message;
            }
        }
        mConfirmDeleteDialog.setTitle(titleId);
        mConfirmDeleteDialog.setMessage(mContext.getString(msgId));
        mConfirmDeleteDialog.show();
    }
    
    private class DataTransfer {
        public View view;
        public int id;
        public int position;
    }

}
