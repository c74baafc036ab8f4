/*
 * Stand-in for the maker's base library class SettingsDashboardActivity: the account, settings
 * and help pages (extra SETTINGS_DASHBOARD_START_FRAGMENT: 0 account, 1 settings, 2 help).
 * Asking to sign in returns result 1, or 2 for signing in to connect a device.
 */
package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.Sys;

public class SettingsDashboardActivity extends Activity {
    public static final String EXTRA_START_FRAGMENT = "com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT";
    public static final int PAGE_ACCOUNT = 0;
    public static final int PAGE_SETTINGS = 1;
    public static final int PAGE_HELP = 2;
    public static final int RESULT_SIGN_IN = 1;
    public static final int RESULT_SIGN_IN_CONNECT_DEVICE = 2;

    private LinearLayout mPage;
    private int mPad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.addView(tab("Account", PAGE_ACCOUNT));
        tabs.addView(tab("Settings", PAGE_SETTINGS));
        tabs.addView(tab("Help", PAGE_HELP));
        root.addView(tabs);
        mPage = new LinearLayout(this);
        mPage.setOrientation(LinearLayout.VERTICAL);
        mPage.setPadding(mPad, mPad, mPad, mPad);
        root.addView(mPage);
        setContentView(root);
        showPage(getIntent().getIntExtra(EXTRA_START_FRAGMENT, PAGE_SETTINGS));
    }

    private Button tab(String text, final int page) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page);
            }
        });
        b.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return b;
    }

    private void showPage(int page) {
        mPage.removeAllViews();
        switch (page) {
        case PAGE_ACCOUNT:
            if (Sys.isSignedInAcerCloud(this)) {
                mPage.addView(text("Signed in as " + Sys.preventNullString(Sys.getAcerCloudId(this), "")));
                mPage.addView(button("Sign out", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Sys.removeCurrentAccount(SettingsDashboardActivity.this);
                        showPage(PAGE_ACCOUNT);
                    }
                }));
            } else {
                mPage.addView(text("Not signed in."));
                mPage.addView(button("Sign in", finishWith(RESULT_SIGN_IN)));
                mPage.addView(button("Sign in and connect a device", finishWith(RESULT_SIGN_IN_CONNECT_DEVICE)));
            }
            break;
        case PAGE_HELP:
            mPage.addView(text("Tap a song to play it. Long-press a row for more actions. Tap the cloud icon of a "
                    + "cloud song to keep it on this device; Remove cache deletes the copy again. Add files "
                    + "uploads songs of this device to your cloud PC."));
            break;
        default:
            mPage.addView(text("Download location: "
                    + Sys.preventNullString(Sys.getDownloadStorageLocation(this), "")));
            break;
        }
    }

    private View.OnClickListener finishWith(final int result) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(result);
                finish();
            }
        };
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setPadding(0, 0, 0, mPad);
        return t;
    }

    private Button button(String s, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(listener);
        return b;
    }
}
