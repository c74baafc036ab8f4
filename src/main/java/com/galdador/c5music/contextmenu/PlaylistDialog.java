package com.galdador.c5music.contextmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.ui.component.DialogEditText;
import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to choose a playlist to add audio to, or to enter the name of a new
 * or renamed playlist.
 */
public class PlaylistDialog extends Dialog {
	private static final String TAG = "PlaylistDialog";
	private int mDialogType; // Now is dialog for NEW_PLAYLIST,
								// RENAME_PLAYLIST or ADD_TO_PLAYLIST

	private ArrayList<FragItemObj.PlayerAudioInfo> mAudioList;
	private ArrayList<DlnaAudio> mDlnaList;

	private List<PlayList> mList;
	private Context mContext;

	private TextView mTitleText; // Title of dialog
	private Button mPositiveBtn, mNegativeBtn; // positive - play or save,
												// negative - cancel button
	private View mEditTextView; // Include edittext and its decoration
	private KbHandleEditText mEditText; // Edittext to enter playlist name
	private String mPlaylistName; // The playlist name
	private View mButtonWrapper; // The wrapper includes both postive and
									// negative buttons
	private ListView mListView;
	private PlaylistAdapter mPlaylistAdapter; // Adpater for ListView
	private LayoutInflater mLayoutInflater;

	public PlaylistDialog(Context context) {
		super(context, R.style.dialog_noborder);
		mContext = context;

		setContentView(R.layout.dialog_add_to_playlist_main);
		mList = new ArrayList<PlayList>();

		mTitleText = (TextView) findViewById(R.id.dialog_pl_text_title);

		mPositiveBtn = (Button) findViewById(R.id.dialog_pl_button_ok);
		mPositiveBtn.setOnClickListener(mPositiveBtnClickListener);

		mNegativeBtn = (Button) findViewById(R.id.dialog_pl_button_cancel);
		mNegativeBtn.setOnClickListener(mCancelBtnClickListener);

		mEditTextView = findViewById(R.id.dialog_edittext_wrapper);

		mEditText = (KbHandleEditText) findViewById(R.id.dialog_newplaylist_edittext);

		mButtonWrapper = findViewById(R.id.dialog_pl_button_wrapper);

		mListView = (ListView) findViewById(R.id.dialog_add_to_playlist_list);
		// Create adapter for display what's in list

		mLayoutInflater = getLayoutInflater();
		mPlaylistAdapter = new PlaylistAdapter();
		mListView.setAdapter(mPlaylistAdapter);
		mListView.setOnItemClickListener(mListViewItemClickListener);
	}

	// Pop up soft key board if show edit text
	private void popUpSoftKeyBoard(boolean flag) {
		if (flag) {
			mEditText.showSoftKeyBoard();
		}
	}

	// Show listview to show playlist that user can choose or edit text to allow
	// user input playlist name
	private void showListView(boolean flag) {
		// List mode hides the buttons, so a choice is made only by tapping a row.
		if (flag) {
			mListView.setVisibility(View.VISIBLE);
			mEditTextView.setVisibility(View.GONE);
			mButtonWrapper.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mEditTextView.setVisibility(View.VISIBLE);
			mButtonWrapper.setVisibility(View.VISIBLE);
		}
	}

	// Type -1 is NEW_PLAYLIST
	// Type 2000 is RENAME_PLAYLIST
	// Type 2001 is ADD_TO_PLAYLIST
	public void setDialogType(int type) {
		mDialogType = type;
		setDialog(mDialogType);
	}

	// Pass audio list to dialog for adding them to target playlist
	public void setAudioList(ArrayList<FragItemObj.PlayerAudioInfo> audio) {
		mAudioList = audio;
	}

	// Store DLNA list
	public void setDlnaList(ArrayList<DlnaAudio> dlna) {
		mDlnaList = dlna;
	}

	public void setPlaylistName(String name) {
		mPlaylistName = name;
	}

	// Playlists to choose from, after a leading placeholder item for a new
	// playlist
	public void setPlaylist(ArrayList<PlayList> item) {
		// Index 0 always holds this placeholder, so real playlists start at index 1. The adapter
		// and the click handler treat position 0 as "new playlist" whatever its name is.
		PlayList tmpList = new PlayList(mContext, "fakeItem");
		mList.clear();
		mList.add(tmpList);
		mList.addAll(item);
	}

	public void setOnDialogResultListener(OnDialogResultListener listener) {
		mResultListener = listener;
	}

	private void setDialog(int type) {
		int titleStrId = -1;
		boolean popSoftKeyBoard = false;
		boolean showListview = false;
		DialogInterface.OnDismissListener listener = null;
		switch (type) {
		case 2001:
			titleStrId = R.string.dialog_add_to_playlist;
			showListview = true;
			break;
		case -1:
			titleStrId = R.string.dialog_newplaylist;
			popSoftKeyBoard = true;
			listener = mDismissListener;
			break;
		case 2000:
			titleStrId = R.string.dialog_rename_playlist;
			popSoftKeyBoard = true;
			listener = mDismissListener;
			break;
		}

		// Passing false does not hide a keyboard that is already open.
		popUpSoftKeyBoard(popSoftKeyBoard);
		// In add mode the listener is null, which clears any keyboard-hiding listener left over
		// from an earlier mode.
		setOnDismissListener(listener);
		mTitleText.setText(titleStrId);
		// A null name shows as an empty field.
		mEditText.setText(mPlaylistName == null ? "" : mPlaylistName);
		showListView(showListview);
	}

	/*
	 * Listener class
	 */
	/** Sends the chosen or entered playlist to the caller. */
	public interface OnDialogResultListener {
		public void onResult(int type, long id, String playlistName,
				ArrayList<FragItemObj.PlayerAudioInfo> audiolist);

		public void onDlnaResult(int type, long id, String playlistName,
				ArrayList<DlnaAudio> dlnalist);

		public void savePlayList(ArrayList<DlnaAudio> audioData);
	}

	private OnDialogResultListener mResultListener;

	// Listen to clicking playlist name and return its info to caller
	private AdapterView.OnItemClickListener mListViewItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// Fake item, we want to create a new playlist
			if (position == 0) {
				// The dialog stays open and switches to name entry. mDialogType is not changed, so
				// the positive button later reports the type set earlier (for example 2001) with
				// id -1.
				setDialog(-1);
			} // Choose playlist
			else {
				if (mResultListener != null) {
					// When both lists are set, the DLNA list takes priority.
					if (mDlnaList != null) {
						mResultListener.onDlnaResult(2001,
								mList.get(position).SavedDBId,
								mList.get(position).Name, mDlnaList);
					} else {
						mResultListener.onResult(2001,
								mList.get(position).SavedDBId,
								mList.get(position).Name, mAudioList);
					}
				}
				// The dialog closes even when no result listener is set.
				dismiss();
			}
		}
	};

	// Positive button is pressed.
	private View.OnClickListener mPositiveBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mResultListener != null && mEditText != null) {
				// Get playlist name
				String playlistName = mEditText.getText().toString();
				// Only a truly empty name is rejected, and the dialog stays open. A name made only
				// of spaces is accepted.
				if (!playlistName.equals("")) {
					if (mDlnaList != null) {
						// The id is -1 because the name refers to no saved playlist yet.
						mResultListener.onDlnaResult(mDialogType, -1,
								playlistName, mDlnaList);
					} else {
						// Give the Playlist name to caller
						mResultListener.onResult(mDialogType, -1, playlistName,
								mAudioList);
					}
					dismiss();
				} else {
					Toast.makeText(mContext, R.string.playlist_no_title,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.e(TAG, "mResultListener == null || mEditText == null");
			}
		}
	};

	// Negative button is pressed.
	private View.OnClickListener mCancelBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	private OnDismissListener mDismissListener = new OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// The static flag is used once. When it is set, the keyboard is left alone and the
			// flag is reset for the next dismissal.
			if (mEditText != null && !DialogEditText.sIsKeyPreImed) {
				mEditText.hideSoftKeyBoard();
			} else {
				DialogEditText.sIsKeyPreImed = false;
			}
		}
	};

	/*
	 * Adapter to show information in caller
	 */
	class PlaylistAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public Object getItem(int pos) {
			return ((mList != null) && (pos < mList.size())) ? mList.get(pos)
					: null;
		}

		@Override
		public long getItemId(int id) {
			// The row position doubles as the item id.
			return id;
		}

		@Override
		public View getView(int pos, View itemView, ViewGroup vGroup) {
			if (mList == null || pos >= mList.size()) {
				itemView = mLayoutInflater.inflate(
						R.layout.list_item_dialog_add_to_playlit, null);
				return itemView;
			}
			final PlayList listInfo = mList.get(pos);
			if (listInfo == null) {
				itemView = mLayoutInflater.inflate(
						R.layout.list_item_dialog_add_to_playlit, null);
				return itemView;
			} else if (itemView == null) {
				itemView = mLayoutInflater.inflate(
						R.layout.list_item_dialog_add_to_playlit, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.addImg = (ImageView) itemView
						.findViewById(R.id.dialog_add_to_playlist_btn);
				viewHolder.playlist = (TextView) itemView
						.findViewById(R.id.dialog_add_to_playlist_txt);

				itemView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) itemView.getTag();
			// Row 0 always shows the add icon and the "add new playlist" text instead of the
			// placeholder's name.
			if (pos == 0) {
				holder.addImg.setVisibility(View.VISIBLE);
				holder.playlist.setText(mContext
						.getString(R.string.dialog_add_new_playlist));
			} else {
				holder.addImg.setVisibility(View.GONE);
				holder.playlist.setText(listInfo.Name);
			}

			return itemView;
		}

		private class ViewHolder {
			public ImageView addImg;
			public TextView playlist;
		}
	}
}
