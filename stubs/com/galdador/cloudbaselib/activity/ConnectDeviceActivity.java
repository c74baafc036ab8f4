/*
 * Stand-in for the maker's base library class ConnectDeviceActivity: tells a signed-in user how
 * to link a cloud PC to the account, and closes.
 */
package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConnectDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView text = new TextView(this);
        text.setText("Connect a computer to your cloud account: install the cloud software on it and sign in "
                + "with the same account. Its music then appears here.");
        root.addView(text);

        Button close = new Button(this);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);
        setContentView(root);
    }
}
