package com.galdador.c5music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Shown while the cloud media sync runs. It returns one of the RESULT_ codes below to the caller
 * and then finishes.
 */
public class ImportMusicActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int RESULT_IMPORT_ALL = 1;
    public static final int RESULT_IMPORT_MANUAL = 2;
    public static final int RESULT_SKIP = 3;

    private static final String TAG = ImportMusicActivity.class.getSimpleName();

    private View mImportPanel = null;
    private ProgressBar mProgressBar = null;
    private View mImportAllMusicBtn = null;
    private View mImportManualAddMusicBtn = null;
    private TextView mImportSkipBtn = null;
    /**
     * Starts true and is cleared only by the sync-complete broadcast. setupUI reads it to choose
     * between the progress bar and the import panel.
     */
    private boolean mWaitingForSyncComplete = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_music_activity);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        mWaitingForSyncComplete = true;

        // Starts the sync whose completion broadcast is handled by mSyncResultReceiver.
        Sys.startCloudMediaDbSync(this);
        setupUI();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE");
        // This registration must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mSyncResultReceiver, intentFilter);


    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mSyncResultReceiver);
        super.onDestroy();
    }

    /**
     * Called by the system when the device configuration changes while your activity is running.  Note that this will
     * only be called if you have selected configurations you would like to handle with the
     * android:configChanges attribute in your manifest.  If any configuration change occurs that is not selected to be
     * reported by that attribute, then instead of reporting it the system will stop and restart the activity (to have it
     * launched with the new configuration).
     * <p>
     * Note:  At the time that this function has been called, your Resources object will have been updated to return
     * resource values matching the new configuration.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating replaces every view, so setupUI must look the views up again, rebind the
        // listeners and reapply the waiting state.
        setContentView(R.layout.import_music_activity);
        setupUI();
    }

    private void setupUI() {
        mImportPanel = findViewById(R.id.import_content);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

        mImportAllMusicBtn = findViewById(R.id.quick_import_content_btn);
        mImportAllMusicBtn.setOnClickListener(this);

        mImportManualAddMusicBtn = findViewById(R.id.manual_import_content_btn);
        mImportManualAddMusicBtn.setOnClickListener(this);

        mImportSkipBtn = (TextView) findViewById(R.id.manual_import_skip);
        String skip = getString(R.string.firstrun_media_setting_skip);
        // The HTML underline makes the skip text look like a link.
        mImportSkipBtn.setText(Html.fromHtml("<u>" + skip + "</u>"));
        mImportSkipBtn.setOnClickListener(this);

        updateButtonEnabled();
    }

    /**
     * The skip link is never disabled here, so the user can leave before the sync completes.
     */
    private void updateButtonEnabled() {
        mProgressBar.setVisibility(mWaitingForSyncComplete ? View.VISIBLE : View.INVISIBLE);
        mImportPanel.setVisibility(mWaitingForSyncComplete ? View.INVISIBLE : View.VISIBLE);
        mImportAllMusicBtn.setEnabled(!mWaitingForSyncComplete);
        mImportManualAddMusicBtn.setEnabled(!mWaitingForSyncComplete);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Any click other than the two import buttons (the skip link) returns RESULT_SKIP.
        int result = RESULT_SKIP;
        switch (v.getId()) {
            case R.id.quick_import_content_btn:
                result = RESULT_IMPORT_ALL;
                break;
            case R.id.manual_import_content_btn:
                result = RESULT_IMPORT_MANUAL;
                break;
        }


        setResult(result);
        finish();
    }

    private final BroadcastReceiver mSyncResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            L.i(TAG, "receive action: " + action);

            // Matched case-insensitively against the same action the filter was registered with.
            if ("com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE".equalsIgnoreCase(action)) {
                // sync finished, rebuild the UI with the import buttons enabled
                mWaitingForSyncComplete = false;
                // setupUI touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupUI();
                    }
                });
            }
        }
    };
}
