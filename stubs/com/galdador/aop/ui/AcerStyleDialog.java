/*
 * Stand-in for the maker's SDK dialog com.galdador.aop.ui.AcerStyleDialog: a title, a text, the
 * service-end ("sunset") content and an OK button (R.id.dialog_body_button_ok), built in code.
 * Once expired, nothing in the dialog dismisses it: OK and back both cancel it.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.c5music.R;

public class AcerStyleDialog extends Dialog {
    private final TextView mText;
    private final TextView mContent;
    private final Button mOk;
    private boolean mExpired;

    public AcerStyleDialog(Context context, String title, int type) {
        super(context);
        setTitle(title);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        mText = new TextView(context);
        mContent = new TextView(context);
        mContent.setPadding(0, pad / 2, 0, pad / 2);
        mOk = new Button(context);
        mOk.setId(R.id.dialog_body_button_ok);
        mOk.setText(android.R.string.ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExpired) {
                    cancel();
                } else {
                    dismiss();
                }
            }
        });
        body.addView(mText);
        body.addView(mContent);
        body.addView(mOk, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(body);
    }

    /** Expired: the service has ended, and the dialog can only be cancelled. */
    public void setExpiredStatus(boolean expired) {
        mExpired = expired;
        if (expired) {
            setCancelable(true);
            setCanceledOnTouchOutside(false);
        }
    }

    public void setText(int resId) {
        mText.setText(resId);
    }

    public void setSunsetContent(String appName, String day) {
        mContent.setText(mExpired
                ? "The cloud service of " + appName + " ended on " + day + "."
                : "The cloud service of " + appName + " ends on " + day + ".");
    }
}
