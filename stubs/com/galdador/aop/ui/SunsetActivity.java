/*
 * Stand-in for the maker's SDK screen com.galdador.aop.ui.SunsetActivity: a plain page about the end
 * of the cloud service, opened from the countdown bar.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.c5music.R;

public class SunsetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        text.setText(getString(R.string.sunset_bar_content).replace("%appname%", getString(R.string.app_name)));
        Button close = new Button(this);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        page.addView(text);
        page.addView(close);
        setContentView(page);
    }
}
