/*
 * Wraps an AlertDialog that lets the user either pick an existing playlist from a list or type a
 * name for a new or renamed one, and reports the choice through OnDialogResultListener. Callers
 * fill the list with setPlaylist, pick a mode with setDialogType, then call show. The show
 * listener then applies that mode, swapping between the list and the edit field with its buttons.
 * After setPlaylist, row 0 of the backing list is a placeholder, so list positions run one ahead
 * of the caller's indices.
 */
package com.galdador.c5music.contextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.c5music.R;
import com.galdador.cloudbaselib.ui.KbHandleEditText;

import java.util.ArrayList;

public class SelectPlaylistDialog {
    /**
     * Passed as the which argument to onResult when the name comes from the edit field rather than
     * a list row, in both new and rename modes.
     */
    public final static int NEW_PLAYLIST = -1;

    public final static int DIALOG_TYPE_SELECT_LIST = 0;
    public final static int DIALOG_TYPE_NEW = 1;
    public final static int DIALOG_TYPE_RENAME = 2;

    private LayoutInflater mInflater;
    private Activity mActivity;
    private ListView mListView;
    private KbHandleEditText mEditNewPlaylist;
    private AlertDialog mDialog;
    private DialogAdapter mAdapter;
    private ArrayList<String> mList;
    /**
     * Mode applied each time the dialog is shown; tapping the new-playlist row changes the visible
     * mode without updating this field.
     */
    private int mType = DIALOG_TYPE_SELECT_LIST;
    private Context mContext;

    private OnDialogResultListener mResultListener;
    private String mNewPlaylistName;

    public SelectPlaylistDialog(Activity activity) {
        mActivity = activity;
        // The dialog and the inflater share this themed context, so every inflated view uses the
        // AppCompat light theme.
        mContext = new ContextThemeWrapper(mActivity, R.style.Theme_AppCompat_Light);
        mDialog = new AlertDialog.Builder(mContext).create();
        mInflater = LayoutInflater.from(mContext);
        setupUI();
    }

    private void setupUI() {
        View contentView = mInflater.inflate(R.layout.dialog_selectplaylist_content, null);
        mListView = (ListView) contentView.findViewById(R.id.listview_playlist);
        mDialog.setTitle(R.string.dialog_add_to_playlist);
        mDialog.setView(contentView);
        mList = new ArrayList<String>();

        mEditNewPlaylist = (KbHandleEditText) contentView.findViewById(R.id.dialog_pl_edit_new);
        // Pairing no-suggestions with the visible-password variation keeps the keyboard from
        // offering suggestions while the text stays readable.
        mEditNewPlaylist.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        mEditNewPlaylist.setFilters(new InputFilter[] {filter });
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.menu_save), mOkClickListener);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), mCancelClickListener);
        mAdapter = new DialogAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mListViewItemClickListener);
        // Mode-dependent layout waits until onShow because showListView needs the dialog's
        // buttons, which AlertDialog.getButton returns only once the dialog has been created.
        mDialog.setOnShowListener(mOnShowListener);
    }

    /**
     * A single typed character from the blocked set is dropped, while longer input such as a paste
     * has each blocked character replaced by '_'. Returning null keeps the source unchanged, which
     * also covers deletions of length 0. For example, typing "/" inserts nothing, and pasting
     * "a/b" inserts "a_b".
     */
    private InputFilter filter = new InputFilter() {
        private String blockCharacterSet = "\\/:*?\"<>|";

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && source.length() == 1 && blockCharacterSet.contains("" + source))
                return "";
            else if (source != null && source.length() > 1) {
                String result = source.toString();
                for (char error : blockCharacterSet.toCharArray()) {
                    result = result.replace(error, '_');
                }
                return result;
            }

            return null;
        };
    };

    /**
     * Only stored here; the views change at the next show, in onShow.
     */
    public void setDialogType(int type) {
        mType = type;
    }

    /**
     * Applies a mode to the views without storing it in mType, so the new-playlist row changes
     * neither getDialogType nor the mode used on a later show.
     */
    private void setDialogTypeWithoutChange(int type) {
        // Every switch other than rename starts from an empty field; rename keeps the name set
        // before show.
        if (type != DIALOG_TYPE_RENAME) {
            mEditNewPlaylist.setText("");
        }
        if (type == DIALOG_TYPE_SELECT_LIST) {
            mDialog.setTitle(R.string.dialog_add_to_playlist);
            showListView(true);
        } else if (type == DIALOG_TYPE_NEW) {
            mDialog.setTitle(R.string.dialog_add_new_playlist);
            showListView(false);

            // Prefilled text is selected so the first keystroke replaces it.
            mEditNewPlaylist.setText(R.string.dialog_add_new_playlist);
            mEditNewPlaylist.selectAll();
            // This opens the keyboard when switching from the list while visible; on first show,
            // onShow opens it instead.
            if (isShowing()) {
                mEditNewPlaylist.showSoftKeyBoard();
            }
        } else {
            mDialog.setTitle(R.string.dialog_rename_playlist);
            showListView(false);
        }
    }

    public int getDialogType() {
        return mType;
    }

    private DialogInterface.OnShowListener mOnShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            setDialogTypeWithoutChange(mType);

            // In rename mode this selects the name set earlier through setNewPlaylistName.
            if (mType != DIALOG_TYPE_SELECT_LIST) {
                if (mEditNewPlaylist != null) {
                    mEditNewPlaylist.showSoftKeyBoard();
                    mEditNewPlaylist.selectAll();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Row 0 is the placeholder, so pos - 1 maps back to the caller's list. With
            // ["Rock","Jazz"], mList is ["add","Rock","Jazz"], and tapping pos 2 reports (1,
            // "Jazz").
            if (pos == 0) {
                setDialogTypeWithoutChange(DIALOG_TYPE_NEW);
            } else {
                if (mResultListener != null) {
                    mResultListener.onResult(pos - 1, mList.get(pos));
                }
                // Reused to hide the keyboard and dismiss after a pick.
                mCancelClickListener.onClick(mDialog, AlertDialog.BUTTON_POSITIVE);
            }
        }
    };

    private DialogInterface.OnClickListener mCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The edit field is visible only outside list mode, so the keyboard is hidden only
            // when it could be open.
            if (mEditNewPlaylist.getVisibility() == View.VISIBLE) {
                mEditNewPlaylist.hideSoftKeyBoard();
            }
            dismiss();
        }
    };

    private DialogInterface.OnClickListener mOkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stored before the blank check, so getNewPlaylistName reflects the last Save press
            // even when it was blank.
            mNewPlaylistName = mEditNewPlaylist.getText().toString();

            // A whitespace-only name reports nothing, and this listener skips hiding the keyboard
            // and dismissing.
            if (!mNewPlaylistName.trim().equals("")) {
                if (mResultListener != null) {
                    mResultListener.onResult(NEW_PLAYLIST, mNewPlaylistName);
                }
                mCancelClickListener.onClick(mDialog, AlertDialog.BUTTON_POSITIVE);
            }
        }
    };

    public interface OnDialogResultListener {
        public void onResult(int which, String selectedPlaylist);
    }

    public void setOnDialogResultListener(OnDialogResultListener listener) {
        mResultListener = listener;
    }

    private class DialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count includes the placeholder row.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList == null || position >= mList.size() ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row rebinds both icon and text, so a recycled row never keeps the add icon from
            // row 0.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dialog_pl_list_item, null);
            }

            if (mList != null && position < mList.size()) {
                String title = mList.get(position);
                if (title != null) {
                    TextView item = (TextView) convertView.findViewById(R.id.item_pl_title);
                    ImageView mView = (ImageView) convertView.findViewById(R.id.imageView1);
                    // Row 0 shows the new-playlist label and icon; the stored "add" text is never
                    // displayed.
                    if (position == 0) {
                        mView.setImageResource(R.drawable.ic_add_to_playlist);
                        item.setText(R.string.dialog_newplaylist);
                    } else {
                        mView.setImageResource(android.R.color.transparent);
                        item.setText(title);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Rebuilds the list with the placeholder first, so every caller index shifts up by one. The
     * playlist must be non-null, because ArrayList.addAll throws on null.
     */
    public void setPlaylist(ArrayList<String> playlist) {
        mList.clear();
        mList.add("add");
        mList.addAll(playlist);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * true shows only the list, with no Save or Cancel buttons; false hides the list and shows the
     * edit field and both buttons.
     */
    private void showListView(boolean value) {
        mEditNewPlaylist.setVisibility(value ? View.GONE : View.VISIBLE);
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(value ? View.GONE : View.VISIBLE);
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(value ? View.GONE : View.VISIBLE);
        mListView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public String getNewPlaylistName() {
        return mNewPlaylistName;
    }

    /**
     * Sets both the field and the edit text so rename mode opens with the current name, which
     * setDialogTypeWithoutChange leaves in place for rename.
     */
    public void setNewPlaylistName(String newName) {
        mNewPlaylistName = newName;
        mEditNewPlaylist.setText(newName);
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * Shows only when not already showing and returns the underlying dialog in both cases.
     */
    public AlertDialog show() {
        if (!isShowing()) {
            mDialog.show();
        }
        return mDialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
