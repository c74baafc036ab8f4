/*
 * Stand-in for the maker's base library class KbHandleEditText: an EditText that can open and
 * close the soft keyboard for itself.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KbHandleEditText extends EditText {

    public KbHandleEditText(Context context) {
        super(context);
    }

    public KbHandleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KbHandleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showSoftKeyBoard() {
        requestFocus();
        InputMethodManager imm = inputMethodManager();
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyBoard() {
        InputMethodManager imm = inputMethodManager();
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
