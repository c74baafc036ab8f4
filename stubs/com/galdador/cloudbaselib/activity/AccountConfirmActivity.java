/*
 * Stand-in for the maker's base library class AccountConfirmActivity: asks whether to go on with
 * the cloud account already on this device. Yes signs the app in again with it (AccountApi.relogin)
 * and, once that succeeds, returns RESULT_YES; No or Back returns RESULT_CANCELED.
 */
package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.cloudbaselib.utility.Sys;

public class AccountConfirmActivity extends Activity {
    public static final int RESULT_YES = Activity.RESULT_FIRST_USER;
    private static final int REQUEST_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setText("Continue with the cloud account " + Sys.preventNullString(Sys.getAcerCloudId(this), "") + "?");
        root.addView(message);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button no = new Button(this);
        no.setText(android.R.string.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button yes = new Button(this);
        yes.setText(android.R.string.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        buttons.addView(no);
        buttons.addView(yes);
        root.addView(buttons);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }

    private void confirm() {
        new AccountApi(this).relogin(Sys.getAcerCloudId(this), REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK) {
            setResult(RESULT_YES);
            finish();
        }
    }
}
