/*
 * Stand-in for the maker's SDK screen com.galdador.aop.ui.SunsetActivity: a plain page about the end
 * of the cloud service, opened from the countdown bar.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;

import com.galdador.c5music.R;

import standin.Page;

public class SunsetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Page.notice(this, getString(R.string.sunset_bar_content).replace("%appname%", getString(R.string.app_name)));
    }
}
