package com.galdador.c5music.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText for dialogs. sIsKeyPreImed is set when the back key reaches it before the input
 * method, i.e. the back key closed the soft keyboard, so a dialog dismissed by the same key
 * need not hide the keyboard again (the dialog resets the flag).
 */
public class DialogEditText extends EditText {

    public static boolean sIsKeyPreImed = false;

    public DialogEditText(Context context) {
        super(context);
    }

    public DialogEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            sIsKeyPreImed = true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
