/*
 * Shows a borderless delete-confirmation dialog. The constructor stores a flag, inflates the
 * layout and picks the warning text from that flag. Cancel only dismisses the dialog, while the OK
 * action comes from the caller through setDeleteListener.
 */
package com.galdador.c5music.contextmenu;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.c5music.R;

public class DeleteDialog extends Dialog {
	/* Message Flag */
	private int mFlag = -1;

	private Button mButtonOk = null;
	private Button mButtonCancel = null;

	private View.OnClickListener mBtnCancelListener = new Button.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

	/* Constructor */
	public DeleteDialog(Activity activity, int flag) {
		super(activity, R.style.dialog_noborder);

		// The flag must be stored before Initial() runs, because the switch there reads it.
		this.mFlag = flag;
		/* Init Layout */
		Initial();
	}

	private void Initial() {
		TextView tvContent;

		/* Set Layout */
		setContentView(R.layout.dialog_delete_confirm);

		/* Find warning text */
		tvContent = (TextView) findViewById(R.id.delete_info_del_warning);

		// Flags 0 to 3 select the playlist, album, artist and genre warnings, and 4 and 5 both
		// select the song warning; any other value keeps the layout's own text.
		switch (mFlag) {

		case 0:
			tvContent.setText(R.string.dialog_delete_info_warning_playlist);
			break;
		case 1:
			tvContent.setText(R.string.dialog_delete_info_warning_album);
			break;
		case 2:
			tvContent.setText(R.string.dialog_delete_info_warning_artist);
			break;
		case 3:
			tvContent.setText(R.string.dialog_delete_info_warning_genre);
			break;
		case 4:
			tvContent.setText(R.string.dialog_delete_info_warning_song);
			break;
		case 5:
			tvContent.setText(R.string.dialog_delete_info_warning_song);
			break;
		default:
			break;
		}
		// OK gets no listener here, and nothing here dismisses the dialog when OK is clicked.
		mButtonOk = (Button) findViewById(R.id.dialog_pl_button_ok);

		mButtonCancel = (Button) findViewById(R.id.dialog_pl_button_cancel);
		mButtonCancel.setOnClickListener(mBtnCancelListener);
	}

	/**
	 * Add a listener to the OK button of the dialog that will be called when
	 * the button is clicked.
	 */
	public void setDeleteListener(View.OnClickListener listener) {
		mButtonOk.setOnClickListener(listener);
	}

}
