/*
 * Stand-in for the maker's media library class TransmissionFragActivity: the download (1) or
 * upload (2) queue screen, with pause all, resume all and stop all. Views are built in code.
 */
package com.galdador.cloudmediacorelib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.R;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudmediacorelib.receiver.TransmissionCountReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TransmissionFragActivity extends FragmentActivity {

    private static final String TAG = "TransmissionFragAct";
    public static final String EXTRA_TRANSMISSION_DIRECTION = "com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION";
    private static final int DIRECTION_DOWNLOAD = 1;
    private static final int DIRECTION_UPLOAD = 2;
    private static final int STATUS_IN_PROGRESS = 2;
    private static final int STATUS_FAILED = 16;
    // The queue as the app's DataManager defines it: rows of the cloud media table in this
    // direction that wait (4), move (2) or failed (16), in queue order.
    private static final String QUEUE_SELECTION = "direction = ? AND status IN (2, 4, 16)";
    private static final String QUEUE_ORDER = "download_order";
    private static final String[] QUEUE_PROJECTION = {
        "_id", "title", "album_name", "artist", "file_size", "local_copy_path", "status", "object_id"
    };

    static class Row {
        long id;
        String objectId;
        String title;
        String album;
        String artist;
        long fileSize;
        String localCopyPath;
        int status;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Row> mRows = new ArrayList<Row>();
    // Latest percentage per object id, from the transfer status broadcasts.
    private final HashMap<String, Integer> mPercent = new HashMap<String, Integer>();
    private int mDirection;
    private ListView mListView;
    private TextView mEmptyView;
    private QueueAdapter mAdapter;
    private Uri mTableUri;
    private boolean mLoading;
    private boolean mReloadPending;
    private boolean mStarted;
    private boolean mObserving;

    private final BroadcastReceiver mCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String objectId = intent.getStringExtra(DownloadManager.EXTRA_OBJECT_ID);
            if (objectId != null) {
                mPercent.put(objectId, intent.getIntExtra(DownloadManager.EXTRA_PERCENTAGE, 0));
            }
            reload();
        }
    };

    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDirection = getIntent().getIntExtra(EXTRA_TRANSMISSION_DIRECTION, DIRECTION_DOWNLOAD);
        if (mDirection != DIRECTION_UPLOAD) {
            mDirection = DIRECTION_DOWNLOAD;
        }
        setTitle(mDirection == DIRECTION_UPLOAD ? R.string.menu_upload_queue : R.string.menu_download_queue);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(makeButton(R.string.pause_all, 0));
        buttons.addView(makeButton(R.string.resume_all, 1));
        buttons.addView(makeButton(R.string.stop_all, 2));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mEmptyView = new TextView(this);
        mEmptyView.setText(R.string.message_no_item);
        mEmptyView.setPadding(dp(16), dp(16), dp(16), dp(16));
        mEmptyView.setVisibility(View.GONE);
        root.addView(mEmptyView);

        mListView = new ListView(this);
        mAdapter = new QueueAdapter();
        mListView.setAdapter(mAdapter);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        IntentFilter filter = new TransmissionCountReceiver().getIntentFilter(mDirection);
        filter.addAction(mDirection == DIRECTION_UPLOAD
                ? UploadManager.ACTION_UPLOAD_STATUS : DownloadManager.ACTION_DOWNLOAD_STATUS);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mCountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCountReceiver, filter);
        }
        reload();
    }

    @Override
    protected void onStop() {
        mStarted = false;
        unregisterReceiver(mCountReceiver);
        if (mObserving) {
            getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
        super.onStop();
    }

    private Button makeButton(int textRes, final int action) {
        Button button = new Button(this);
        button.setText(textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runAction(action);
            }
        });
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /** 0 pause all, 1 resume all, 2 stop all, on the queue of this screen's direction. */
    private void runAction(final int action) {
        final Context context = getApplicationContext();
        new Thread(TAG) {
            @Override
            public void run() {
                if (mDirection == DIRECTION_UPLOAD) {
                    UploadManager uploader = new UploadManager(context);
                    if (action == 0) {
                        uploader.pauseAllUpload();
                    } else if (action == 1) {
                        uploader.resumeAllUpload();
                    } else {
                        uploader.stopAllUpload();
                    }
                } else {
                    DownloadManager downloader = new DownloadManager(context);
                    if (action == 0) {
                        downloader.pauseAllDownload();
                    } else if (action == 1) {
                        downloader.resumeAllDownload();
                    } else {
                        downloader.stopAllDownload();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        }.start();
    }

    private void reload() {
        if (!mStarted) {
            return;
        }
        if (mLoading) {
            mReloadPending = true;
            return;
        }
        mLoading = true;
        final Context context = getApplicationContext();
        new Thread(TAG) {
            @Override
            public void run() {
                Uri uri = mTableUri;
                if (uri == null) {
                    long pcId = GlobalPreferencesManager.getLong(context, "cloud_pc_device_id", Long.MAX_VALUE);
                    uri = CloudMediaManager.getMediaTableUri(context, pcId == -1L ? Long.MAX_VALUE : pcId);
                }
                final Uri tableUri = uri;
                final ArrayList<Row> rows = query(context, tableUri);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(tableUri, rows);
                    }
                });
            }
        }.start();
    }

    private ArrayList<Row> query(Context context, Uri uri) {
        ArrayList<Row> rows = new ArrayList<Row>();
        if (uri == null) {
            return rows;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, QUEUE_PROJECTION, QUEUE_SELECTION,
                    new String[] {String.valueOf(mDirection)}, QUEUE_ORDER);
            while (c != null && c.moveToNext()) {
                Row row = new Row();
                row.id = c.getLong(0);
                row.title = c.getString(1);
                row.album = c.getString(2);
                row.artist = c.getString(3);
                row.fileSize = c.getLong(4);
                row.localCopyPath = c.getString(5);
                row.status = c.getInt(6);
                row.objectId = c.getString(7);
                rows.add(row);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "queue query failed: " + uri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rows;
    }

    private void onLoaded(Uri tableUri, ArrayList<Row> rows) {
        mLoading = false;
        if (isFinishing()) {
            return;
        }
        mTableUri = tableUri;
        if (mStarted && !mObserving && tableUri != null) {
            getContentResolver().registerContentObserver(tableUri, true, mObserver);
            mObserving = true;
        }
        mRows.clear();
        mRows.addAll(rows);
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mRows.isEmpty() ? View.VISIBLE : View.GONE);
        if (mReloadPending) {
            mReloadPending = false;
            reload();
        }
    }

    /** Percent done as last broadcast, else of a download already on disk, or -1 when unknown. */
    private int percentOf(Row row) {
        Integer sent = (row.objectId == null) ? null : mPercent.get(row.objectId);
        if (sent != null) {
            return sent;
        }
        if (mDirection != DIRECTION_DOWNLOAD || row.fileSize <= 0 || row.localCopyPath == null) {
            return -1;
        }
        long done = new File(row.localCopyPath).length();
        return (int) Math.min(100, done * 100 / row.fileSize);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class QueueAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mRows.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item = (LinearLayout) convertView;
            if (item == null) {
                item = new LinearLayout(TransmissionFragActivity.this);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(dp(16), dp(8), dp(16), dp(8));
                TextView title = new TextView(TransmissionFragActivity.this);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                item.addView(title);
                item.addView(new TextView(TransmissionFragActivity.this));
                item.addView(new ProgressBar(TransmissionFragActivity.this, null,
                        android.R.attr.progressBarStyleHorizontal));
            }
            Row row = mRows.get(position);
            int percent = percentOf(row);
            // Status text: percent while moving, "…" while waiting, "✕" when failed.
            String state = row.status == STATUS_FAILED ? "\u2715"
                    : (row.status == STATUS_IN_PROGRESS && percent >= 0) ? percent + "%" : "\u2026";
            ((TextView) item.getChildAt(0)).setText(row.title);
            StringBuilder sub = new StringBuilder();
            if (row.album != null) {
                sub.append(row.album);
            }
            if (row.artist != null) {
                sub.append(sub.length() > 0 ? " \u00b7 " : "").append(row.artist);
            }
            sub.append(sub.length() > 0 ? "   " : "").append(state);
            ((TextView) item.getChildAt(1)).setText(sub);
            ProgressBar bar = (ProgressBar) item.getChildAt(2);
            bar.setMax(100);
            bar.setProgress(Math.max(percent, 0));
            item.setAlpha(row.status == STATUS_FAILED ? 0.5f : 1f);
            return item;
        }
    }
}
