/*
 * Drives the full-screen music player screen: it shows the current track's cover and controls, a
 * toggleable now-playing list, and animates the cover with a 3D flip when the track changes.
 * Playback work goes through MusicPlayerCore, which is given the activity's AppHandler so that
 * list data, service events and image downloads come back to the main thread as messages. The
 * bound player service is reached through mMpServiceConnection, and a binder callback stub
 * forwards route and volume events to the base activity. The lifecycle sets the order: views and
 * the core in onCreate, control wiring in onStart, the broadcast receiver and intent extras in
 * onResume, and teardown in onStop and onDestroy.
 */
package com.galdador.c5music.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.function.component.MusicPlayerCore;
import com.galdador.c5music.function.component.MusicPlayerManager;
import com.galdador.c5music.function.component.NowPlayingDBManager;
import com.galdador.c5music.service.IMusicPlayerService;
import com.galdador.c5music.service.IMusicPlayerServiceCallback;
import com.galdador.c5music.ui.component.MusicControl;
import com.galdador.c5music.ui.component.Rotate3dAnimation;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.ui.UnlinkDialog;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;
import com.galdador.cloudmediacorelib.utility.StreamVolMgr;

import igware.protobuf.RpcLayerException;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayer extends PlayToBaseFragActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {
    private static final String TAG = "MusicPlayer";
    /**
     * Direction codes passed from the receiver to applyRotation and carried into SwapViews; only
     * ROTATE_NEXT is tested, so any other value flips the cover as "previous".
     */
    private static final int ROTATE_PREV = 1;
    private static final int ROTATE_NEXT = 0;
    /**
     * Minimum horizontal travel, in the pixel units of MotionEvent coordinates, before onFling
     * treats a swipe as a track change.
     */
    private static final float MIN_DISTANCE = 50.0f;

    /**
     * Shared with MusicPlayerCore and NowPlayingDBManager in onCreate, so their results are
     * handled on the main thread by AppHandler; it drops every message once onDestroy has set
     * mIsResourceReleased.
     */
    private AppHandler mHandler;
    private IMusicPlayerServiceCallback mPlayToServiceCallback;
    private MusicPlayerCore mMusicPlayerBase;

    /**
     * Rows shown by the list adapter. It stays null until the list is first opened, may hold null
     * placeholders added by message 1009 that message 1006 later replaces, and onDestroy clears it
     * and sets it back to null.
     */
    private ArrayList<PlayerAudioInfo> mPlayingList;
    private GestureDetector mGestureDetector;
    private ListView mPlayingListView;
    private MusicPlayerListViewAdapter mPlayListAdapter;
    private ImageView mListviewBtn;
    private ImageView mBackBtn;


    /**
     * Read from the launch extras in onResume; when it is 4, the track count and list preparation
     * steps are skipped.
     */
    private int mMediaSource = 0;
    private RelativeLayout mCurrentView;
    private ImageView mCurrentCover;
    private int mCurrentOrientation;
    /**
     * Side length of the square cover used in landscape, worked out by calcLandscapeCoverHeight
     * and applied by mCurrentLayoutListener.
     */
    private int mLandscapeCoverHeight = 0;
    /**
     * Set at the start of onDestroy so that messages still queued on mHandler are ignored and
     * don't touch released views or the core.
     */
    private boolean mIsResourceReleased = false;
    private NowPlayingDBManager mNowPlayingDBManager = null;

    /**
     * Both states of the list view; toggleListview swaps between them and setListviewStatus
     * applies the chosen one.
     */
    private static final int LISTVIEW_ON = 11;
    private static final int LISTVIEW_OFF = 10;
    private int mListViewMode = LISTVIEW_OFF;

    /**
     * In landscape, sets the current view's width to mLandscapeCoverHeight after layout, so the
     * cover area becomes a square as tall as the space left under the status and action bars. In
     * portrait it does nothing and stays registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mCurrentLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams) mCurrentView
                        .getLayoutParams();
                pl.width = mLandscapeCoverHeight;
                mCurrentView.setLayoutParams(pl);
                // Unregisters itself after the first landscape pass, so the width is set once for
                // each registration made in onStart or updatePlayerLayout.
                mCurrentView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(mCurrentLayoutListener);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i(TAG);

        // handler
        mHandler = new AppHandler();

        // The starting orientation is recorded so onConfigurationChanged can tell a real
        // orientation change from other configuration changes.
        mCurrentOrientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.music_player);

        mNowPlayingDBManager = new NowPlayingDBManager(MusicPlayer.this, mHandler);
        mMusicPlayerBase = new MusicPlayerCore(MusicPlayer.this, mHandler);
        mGestureDetector = new GestureDetector(this);
        // Views are looked up before mMusicPlayerBase.onCreate runs; the control field itself is
        // filled later, in onStart.
        initialViews();
        mMusicPlayerBase.onCreate();

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Finds and wires every view of the current layout. It runs again from updatePlayerLayout
     * after the content view is replaced, because the old references point at views that are no
     * longer shown.
     */
    private void initialViews() {
        getSupportActionBar().hide();

        // back button
        mBackBtn = (ImageView)findViewById(R.id.btn_back);
        mBackBtn.setOnClickListener(mBackClickListener);

        // playing list
        mPlayingListView = (ListView) findViewById(R.id.music_player_listview);
        mPlayListAdapter = new MusicPlayerListViewAdapter(MusicPlayer.this);
        mPlayingListView.setAdapter(mPlayListAdapter);
        mPlayingListView.setOnItemClickListener(mListviewItemClickListener);

        // listview button
        mListviewBtn = (ImageView) findViewById(R.id.btn_listview);
        mListviewBtn.setOnClickListener(mListviewBtnListener);

        // currentView
        mCurrentView = (RelativeLayout) findViewById(R.id.currentView);
        // Touches on the cover area go to onTouch and from there to the gesture detector, which is
        // how swipes change tracks.
        mCurrentView.setOnTouchListener(this);
        // Making the view long-clickable lets its own touch handling take the down event, so the
        // move and up events still reach it and onFling can fire, even though onDown returns
        // false.
        mCurrentView.setLongClickable(true);

        // cover
        mCurrentCover = (ImageView) findViewById(R.id.albumCover);
        calcLandscapeCoverHeight();
    }

    /**
     * The cover height is the screen height minus a 56 dp action bar and a 25 dp status bar, both
     * scaled by density. For example, at density 2.0 with a 1280 px screen height: 1280 − 112 − 50
     * = 1168 px.
     */
    private void calcLandscapeCoverHeight() {
        // action barheight
        int actionBarHeight = (int)(56.0f * Graphic.getDensity(MusicPlayer.this));

        // screen height
        int screenHeight = Graphic.getScreenHeight(MusicPlayer.this);

        // status bar height
        int statusBarHeight = (int)(25 * Graphic.getDensity(MusicPlayer.this));

        // landscape cover height(square)
        mLandscapeCoverHeight = screenHeight - actionBarHeight - statusBarHeight;
    }

    /**
     * Rebuilds the screen after an orientation change. It re-inflates the layout, finds the views
     * and the control again, re-attaches the control to the core, then pushes the current track
     * info, the connected and metachanged notifications and the loading state so the new views
     * match playback. Last, it reapplies the list view mode.
     */
    private void updatePlayerLayout() {
        setContentView(R.layout.music_player);
        initialViews();
        mMusicPlayerBase.control = (MusicControl) findViewById(R.id.music_control);
        mMusicPlayerBase.control.getViewTreeObserver().addOnGlobalLayoutListener(mCurrentLayoutListener);
        mMusicPlayerBase.attachMusicPlayerControl();
        mMusicPlayerBase.setPlayToButton();
        mMusicPlayerBase.setAudioInfo();
        mMusicPlayerBase.setPlayToButton();
        mMusicPlayerBase.control.processNotify("com.galdador.android.clearfi.connected");
        mMusicPlayerBase.control.processNotify("com.galdador.android.clearfi.metachanged");
        mMusicPlayerBase.controlLoadingProgress(mMusicPlayerBase.getPlayingState());

        setListviewStatus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.i(TAG, "mCurrentOrientation: "+mCurrentOrientation);

        // Only a change of orientation triggers the rebuild; other configuration changes that
        // reach this callback leave the layout as it is.
        if(getResources().getConfiguration().orientation != mCurrentOrientation) {
            mCurrentOrientation = getResources().getConfiguration().orientation;
            updatePlayerLayout();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG);
        // The control must be looked up before setPlayToButton, onStart and
        // attachMusicPlayerControl, since the core reads it through this field.
        mMusicPlayerBase.control = (MusicControl) findViewById(R.id.music_control);
        mMusicPlayerBase.setPlayToButton();
        mMusicPlayerBase.onStart();

        mMusicPlayerBase.control.getViewTreeObserver().addOnGlobalLayoutListener(mCurrentLayoutListener);
        mMusicPlayerBase.attachMusicPlayerControl();

        // Seeds the control with the current music stream volume so its volume display is correct
        // before any volume change arrives.
        mMusicPlayerBase.control.processNotify("android.media.VOLUME_CHANGED_ACTION",
                StreamVolMgr.getStreamVolume(this, AudioManager.STREAM_MUSIC));

        // update UI
        if(mMusicPlayerBase.getCurrentAudioInfo() != null) {
            mMusicPlayerBase.setAudioInfo();
        }

        Sys.checkLoginState(MusicPlayer.this, mMusicPlayerBase.getCcdiClient());
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG);

        IntentFilter f = mMusicPlayerBase.getIntentFilter();

        // Registered in onResume and unregistered in onPause, so broadcasts reach the screen only
        // while it is in the foreground; the filter comes from the core.
        registerReceiver(mReceiver, f);

        // Launch extras are applied only when not in home-share mode, the intent carries extras,
        // and the content provider is not 3. Otherwise the else branch just calls pokeService.
        // Because handler message 1 swaps in an empty intent after use, later resumes take the
        // pokeService branch.
        if(!MusicPlayerManager.sHomeShareMode &&
                getIntent() != null && getIntent().getExtras() != null &&
                MusicPlayerManager.sContentProvider != 3) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                L.i(TAG, "bundle is not null");
                mMediaSource = b.getInt("com.galdador.c5music.extra.MEDIA_SOURCE");
                // -1 means no start index was given; handler message 1 turns it into 0 before
                // playback starts.
                mMusicPlayerBase.currentIndex = b.getInt("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", -1);
                mMusicPlayerBase.dmsUuid = b.getString("com.galdador.c5music.extra.EXTRA_DMS_UUID");
                L.i(TAG, "provider: "+MusicPlayerManager.sContentProvider);
                if(4 != mMediaSource) {
                    // The expected total is set first; isAllDataReady in the handler compares the
                    // gathered data against it before playback starts.
                    mMusicPlayerBase.setTotalTrackCount(b.getInt("com.galdador.c5music.extra.EXTRA_TOTAL_TRACKS"));
                    if(2 == MusicPlayerManager.sContentProvider) {
                        // The core's audio list is emptied before the background fetch, so items
                        // from an earlier launch are not mixed into the new list.
                        mMusicPlayerBase.clearAudioList();
                        // fetch audio item by id list
                        new Thread() {
                            @Override
                            public void run() {
                                // Runs off the main thread; the fetched items are handled by
                                // message 1002 in AppHandler, which starts playback once
                                // isAllDataReady reports true.
                                mMusicPlayerBase.preparePlaylistAudioList();
                            }
                        }.start();
                    } else if(1 == MusicPlayerManager.sContentProvider
                            && MusicUtils.isContainerType(MusicPlayerManager.sPlayerIdList.adapter)) {
                        // The source-1, adapter-3 pair goes to the genre preparation path; every
                        // other container adapter goes to the plain id-list path. Both convert the
                        // shared id-list adapter first.
                        if(MusicPlayerManager.sPlayerIdList.source == 1
                                && MusicPlayerManager.sPlayerIdList.adapter == 3) {
                            MusicPlayerManager.convertPlayerIdListAdapter();
                            new Thread() {
                                @Override
                                public void run() {
                                    mMusicPlayerBase.prepareLocalGenreIdList();
                                }
                            }.start();
                        } else {
                            // fetch audio item by id list
                            MusicPlayerManager.convertPlayerIdListAdapter();
                            new Thread() {
                                @Override
                                public void run() {
                                    mMusicPlayerBase.preparePlayerIdList();
                                }
                            }.start();
                        }
                    }
                }
            }
        } else {
            mMusicPlayerBase.pokeService();
        }
    }

    @Override
    public void onLowMemory() {
        L.i(TAG);
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.i(TAG);

        // Pairs with registerReceiver in onResume.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onStop() {
        L.i(TAG);
        try {
            // Pairs with createEventQueue in the MESSAGE_ON_SDK_INIT_RESULT branch of the handler. Failures are only
            // logged, so the rest of onStop still runs.
            mMusicPlayerBase.getCcdiClient().destroyEvevtQueue(mOnCcdiClientEventCallbackListener);
        } catch (RpcLayerException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        // The core is stopped before the service callback is unregistered. Clearing the field
        // means a fresh stub is built by initPlayToServiceCallback on the next service connection.
        mMusicPlayerBase.onStop();
        mMusicPlayerBase.unregisterServiceCallback(mPlayToServiceCallback);
        mPlayToServiceCallback = null;
        mMusicPlayerBase.resetPlayerService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Release all resources
        mIsResourceReleased = true;
        mNowPlayingDBManager.release();
        mMusicPlayerBase.onDestroy();

        if (mPlayingList != null) {
            mPlayingList.clear();
            mPlayingList = null;
        }

        L.i(TAG);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only logs and never calls setIntent, so getIntent keeps returning the intent that
        // started the activity, and extras in a new intent are not applied.
        L.i(TAG, "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Volume keys are handled by the core and reported as consumed by returning true, so the
        // default key handling in super does not run for them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mMusicPlayerBase.volumeKeyHandler(keyCode);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Returning false keeps any options panel from being shown on this screen.
        return false;
    }

    /**
     * Adapter over mPlayingList. Null entries are shown as empty rows, and the row at the core's
     * currentIndex shows a playing or paused marker.
     */
    private class MusicPlayerListViewAdapter extends BaseAdapter {

        private Context mContext = null;

        private LayoutInflater mInflater;

        public MusicPlayerListViewAdapter(Context context) {
            super();
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {

            // Reports zero rows while the list hasn't been built yet.
            return (mPlayingList != null) ? mPlayingList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ((position < mPlayingList.size()) ? mPlayingList.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, -1, so the list does not tell rows apart by id.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            View v = null;
            // Only positions inside the list get a bound row. A recycled view is reused together
            // with the ViewHolder stored in its tag.
            if (mPlayingList != null && position < mPlayingList.size()) {
                PlayerAudioInfo audio = mPlayingList.get(position);
                if (convertView == null) {
                    v = mInflater.inflate(R.layout.music_player_listview_item, null);
                    vh = new ViewHolder(v);
                } else {
                    v = convertView;
                    vh = (ViewHolder) v.getTag();
                }

                v.setTag(vh);

                // A null entry is a placeholder from message 1009 whose data hasn't arrived yet:
                // the texts are blanked and both markers hidden.
                if (audio == null) {
                    vh.songTitle.setText("");
                    vh.otherInfo.setText("");
                    Sys.showProgressbar(vh.playingEffect, false);
                    vh.pauseEffect.setVisibility(View.GONE);
                } else {
                    vh.songTitle.setText(audio.title);
                    vh.otherInfo.setText(audio.subtitle);

                    // Only the current track's row shows a marker: an animated progress effect
                    // when the playing state is 1, and the pause icon for any other state.
                    if (position == mMusicPlayerBase.currentIndex) {
                        if (mMusicPlayerBase.getPlayingState() == 1) {
                            vh.playingEffect.setVisibility(View.VISIBLE);
                            Sys.showProgressbar(vh.playingEffect, true);
                            vh.pauseEffect.setVisibility(View.GONE);
                        } else {
                            Sys.showProgressbar(vh.playingEffect, false);
                            vh.pauseEffect.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Sys.showProgressbar(vh.playingEffect, false);
                        vh.pauseEffect.setVisibility(View.GONE);
                    }
                }


            } else {
                // A position outside the list gets a fresh, unbound row.
                v = mInflater.inflate(R.layout.music_player_listview_item, null);
            }

            return v;
        }

        class ViewHolder {
            TextView songTitle = null;
            TextView otherInfo = null;
            ImageView playingEffect = null;
            public ImageView pauseEffect = null;

            public ViewHolder(View v) {
                songTitle = (TextView) v
                        .findViewById(R.id.music_player_listview_item_songTitle);
                otherInfo = (TextView) v
                        .findViewById(R.id.music_player_listview_item_otherInfo);
                playingEffect = (ImageView) v
                        .findViewById(R.id.music_player_listview_item_playing_effect);
                pauseEffect = (ImageView) v
                        .findViewById(R.id.music_player_listview_item_pause_effect);
            }
        }
    }

    /**
     * Runs on the main thread and applies results from the core, the DB manager and background
     * fetches to the views and the playback state.
     */
    private class AppHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (mIsResourceReleased) {
                L.w(TAG, "already run onDestroy");
                return;
            }
            L.i(TAG, "message: " + msg.what);
            switch (msg.what) {
            case MusicPlayerCore.MESSAGE_ON_SDK_INIT_RESULT: {
                // Nothing is started for an activity that is already finishing.
                if(isFinishing()) break;
                Integer result = (Integer)msg.obj;
                // A result of -8 shows the storage-permission dialog. Any other non-null result
                // starts the update check and the event queue. A null result does nothing.
                if (result != null && result == -8) {
                    MusicFragActivity.showStoragePermissionDeniedDialog(MusicPlayer.this);
                } else if (result != null) {
                    // Both SDK calls run on a worker thread. Each has its own try, so a failed
                    // update check still lets the event queue be created. onStop destroys the
                    // queue.
                    new Thread() {
                        public void run() {
                            super.run();
                            try {
                                mMusicPlayerBase.getCcdiClient().checkAppUpdate(MusicPlayer.this, true);
                            } catch (AcerCloudException e) {
                                e.printStackTrace();
                            }
                            try {
                                mMusicPlayerBase.getCcdiClient().createEventQueue(mOnCcdiClientEventCallbackListener);
                            } catch (RpcLayerException e) {
                                e.printStackTrace();
                            } catch (AcerCloudIllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (AcerCloudIllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
            }

            // Message 1 signals that the service side is ready. If the activity was launched with
            // extras, playback starts from currentIndex once all data is ready. Otherwise message
            // 1002 starts it later.
            case 1: {
                mMusicPlayerBase.control.processNotify("com.galdador.android.clearfi.connected");
                Bundle b = getIntent().getExtras();
                if (b != null) {
                    if(mMusicPlayerBase.currentIndex == -1) {
                        mMusicPlayerBase.currentIndex = 0;
                    }
                    if(mMusicPlayerBase.isAllDataReady()) {
                        mMusicPlayerBase.setDataToService();
                        mMusicPlayerBase.startPlayback(mMusicPlayerBase.currentIndex, true);
                    } else {
                        L.v(TAG, "data is not ready. wait...");
                    }
                    // Replacing the intent drops the extras, so a later onResume or message 1
                    // doesn't set up the same playlist again.
                    setIntent(new Intent());
                }
                break;
            }

            case 1002:
                // Once all data is ready, further fetch results are ignored so playback isn't
                // restarted.
                if(mMusicPlayerBase.isAllDataReady()) {
                    L.v(TAG, "data is ready. ignore MSG_FETCH_PLAYERAUDIO_COMPLETE");
                    break;
                }
                if(2 == MusicPlayerManager.sContentProvider) {
                    // CDS audio list
                    ArrayList<PlayerAudioInfo> list = (ArrayList<PlayerAudioInfo>)msg.obj;
                    mMusicPlayerBase.addAudioList(list);

                    // The incoming list is cleared only after the core reports that all data is
                    // ready; partial batches are left as they are.
                    if(mMusicPlayerBase.isAllDataReady()) {
                        list.clear();
                    }

                    // The visible list is refreshed only while it is shown. Otherwise
                    // updatePlayingList copies the core's list when the user opens it.
                    if(mListViewMode == LISTVIEW_ON) {
                        // update listview
                        if(mPlayingList == null) {
                            mPlayingList = new ArrayList<PlayerAudioInfo>();
                        } else {
                            mPlayingList.clear();
                        }
                        mPlayingList.addAll(mMusicPlayerBase.getAudioList());
                        mPlayListAdapter.notifyDataSetChanged();
                        mPlayingListView.setSelection(mMusicPlayerBase.currentIndex);
                    }
                } else {
                    // fetch audio id list from local or ms.
                    ArrayList<Long> idList = (ArrayList<Long>)msg.obj;
                    // The shared id list is replaced with the delivered ids rather than added to,
                    // so each message carries the full list so far.
                    MusicPlayerManager.sPlayerIdList.idList.clear();
                    MusicPlayerManager.sPlayerIdList.idList.addAll(idList);
                    if(mMusicPlayerBase.isAllDataReady()) {
                        idList.clear();
                    }
                }
                mMusicPlayerBase.updateUI();
                // Playback starts at the first message after which all data is ready; the check at
                // the top of this case ignores any message after that.
                if(mMusicPlayerBase.isAllDataReady()) {
                    mMusicPlayerBase.setDataToService();
                    mMusicPlayerBase.startPlayback(mMusicPlayerBase.currentIndex, true);
                } else {
                    L.v(TAG, "data is incomplete");
                }
                break;

            case 1006:
                // arg1 picks the mode. Adapter 5 appends a batch to the end of the list; any other
                // adapter replaces items in place from index arg2.
                int adapter = msg.arg1;
                if(5 == adapter) {
                    // update list
                    ArrayList<PlayerAudioInfo> items = (ArrayList<PlayerAudioInfo>) msg.obj;
                    mPlayingList.addAll(items);
                    mPlayListAdapter.notifyDataSetChanged();
                    mPlayingListView.setSelection(mMusicPlayerBase.currentIndex);
                    items.clear();
                } else {
                    // Each item overwrites a slot, usually a null placeholder from message 1009.
                    // For example, start 40 with three items sets positions 40, 41 and 42. The
                    // slots must already exist, or set throws.
                    int start = msg.arg2;
                    List<PlayerAudioInfo> items = (List<PlayerAudioInfo>) msg.obj;

                    int size = items.size();
                    for(int i = 0; i < size; i++) {
                        int replacePos = i+start;
                        PlayerAudioInfo newItem = items.get(i);
                        mPlayingList.set(replacePos, newItem);
                    }

                    // For example, with rows 0 to 10 visible and items written to 20 to 24, the
                    // test sees that 20 is after 10 and 25 is after 10, so no redraw is made.
                    int fv = mPlayingListView.getFirstVisiblePosition();
                    int lv = mPlayingListView.getLastVisiblePosition();
                    // refresh only when the replaced range may be on screen
                    if( (start >= fv || (items.size() + start) >= fv) &&
                            (start <= lv || (items.size() + start) <= lv)) {
                        mPlayingListView.invalidateViews();
                    }
                    items.clear();
                }
                break;

            case 1012:
                mMusicPlayerBase.queryMediaServerContentUrl(msg);
                break;

            case 1009:
                // For content providers 1 and 3, appends count null placeholders so the list shows
                // its full length at once; message 1006 later fills them by position.
                int count = msg.arg2;
                L.i(TAG, "count: "+count);
                switch(MusicPlayerManager.sContentProvider) {
                    case 1:
                    case 3:
                        for(int i = 0; i < count; i++) {
                            mPlayingList.add(null);
                        }
                        mPlayListAdapter.notifyDataSetChanged();
                        mPlayingListView.setSelection(mMusicPlayerBase.currentIndex);
                        break;

                    default:
                        L.w(TAG, "invalid type: " + MusicPlayerManager.sContentProvider);
                        break;
                }
                break;

            // Image download results are handed to the core, which owns the cover image state.
            case 3003:
                mMusicPlayerBase.handleImageDownloadMessage(msg);
                break;

            default:
                break;
            }
        }
    }

    private ImageView.OnClickListener mBackClickListener = new ImageView.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private AdapterView.OnItemClickListener mListviewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int index, long id) {
            // The rows are redrawn first so the marker leaves the old row before playback moves to
            // the tapped index.
            mPlayingListView.invalidateViews();
            mMusicPlayerBase.startPlayback(index, true);
        }
    };

    private ImageView.OnClickListener mListviewBtnListener = new ImageView.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleListview();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.i(TAG, "onReceive, action: " + action);

            // The index is read before the core processes the broadcast, so a track change can be
            // detected and its direction worked out for the flip.
            long prevIndex = mMusicPlayerBase.currentIndex;
            mMusicPlayerBase.broadcastReceiverHandler(intent);

            if (action.equals("com.galdador.android.clearfi.metachanged")) {
                if(mMusicPlayerBase.currentIndex == -1) {
                    L.i(TAG, "there is nothing in MusicPlayerService now.");
                }
            } else if (action.equals("com.galdador.android.clearfi.playstatechanged")) {
               // Redraws the rows so the current row switches between the playing and paused
               // markers.
               mPlayingListView.invalidateViews();
            } else if(action.equals("com.galdador.c5music.updateaudioinfo")) {
                if(mMusicPlayerBase.currentIndex == -1) {
                    L.i(TAG, "there is nothing in MusicPlayerService now.");
                } else {
                    // Scrolls the list to the new current track even while the list is hidden, so
                    // it opens at the right place.
                    mPlayingListView.setSelection(mMusicPlayerBase.getCurrentTrackPosition());
                    L.i(TAG, "prevIndex: "+prevIndex+", current index: "+mMusicPlayerBase.currentIndex);
                    if(prevIndex != mMusicPlayerBase.currentIndex) {
                        int lastIndex = mMusicPlayerBase.getTotalTrackCount()-1;
                        // With more than two tracks, a jump whose size equals the last index is a
                        // wrap-around. With 10 tracks, going from 9 to 0 flips as "next" and going
                        // from 0 to 9 flips as "prev", even though the index moves the other way.
                        if(lastIndex > 1 && StrictMath.abs(prevIndex-mMusicPlayerBase.currentIndex) == lastIndex) {
                            if(mMusicPlayerBase.currentIndex < prevIndex) {
                                applyRotation(0, ROTATE_NEXT);
                            } else {
                                applyRotation(0, ROTATE_PREV);
                            }
                        } else {
                            if(mMusicPlayerBase.currentIndex > prevIndex) {
                                applyRotation(0, ROTATE_NEXT);
                            } else {
                                applyRotation(0, ROTATE_PREV);
                            }
                        }
                    } else {
                        // When the index is unchanged, the track info is refreshed without the
                        // flip animation.
                        mMusicPlayerBase.setAudioInfo();
                    }
                }
            } else if (action.equals("com.galdador.c5music.action.ACTION_PSN_CHANGED")) {
                // Restarts the app at MainActivity via finishMyself.
                finishMyself();
            }
        }
    };

    /**
     * First half of the cover flip. It turns 90 degrees about the cover's center, with depth set
     * to two thirds of its width and an accelerating pace, from 360 to 270 degrees for "next" or 0
     * to 90 for "previous". This leaves the cover edge-on at the end. The position argument is not
     * used.
     */
    private void applyRotation(int position, int direction) {
        final float centerX = mCurrentCover.getWidth() / 2.0f;
        final float centerY = mCurrentCover.getHeight() / 2.0f;
        final float depthZ = mCurrentCover.getWidth() * 2.0f / 3.0f;
        float rotateFrom = 0;
        float rotateTo = 0;
        if (direction == ROTATE_NEXT) {
            rotateFrom = 360f;
            rotateTo = 270f;
        } else {
            rotateFrom = 0f;
            rotateTo = 90f;
        }

        Rotate3dAnimation rotation = new Rotate3dAnimation(rotateFrom,
                rotateTo, centerX, centerY, depthZ, true);
        rotation.setDuration(500);
        // Fill-after keeps the cover edge-on between the two halves, so the old image doesn't
        // flash back before SwapViews starts.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // When this half ends, DisplayNextView schedules SwapViews with the same direction for the
        // second half.
        rotation.setAnimationListener(new DisplayNextView(direction));

        mCurrentCover.startAnimation(rotation);
    }

    /**
     * Links the two halves of the flip: when the first rotation ends, it posts SwapViews for the
     * same direction.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mRotateDirection;

        private DisplayNextView(int rotateDirection) {
            mRotateDirection = rotateDirection;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posting runs the second half on a later pass of the main thread, after the first
            // animation has fully ended.
            mCurrentCover.post(new SwapViews(mRotateDirection));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Second half of the flip. It turns from edge-on back to facing forward, 90 to 0 degrees for
     * "next" or 270 to 360 for "previous", at a slowing pace over another 500 ms. The whole flip
     * takes about one second.
     */
    private final class SwapViews implements Runnable {
        private final int mRotateDirection;

        public SwapViews(int rotateDirection) {
            mRotateDirection = rotateDirection;
        }

        public void run() {
            final float centerX = mCurrentCover.getWidth() / 2.0f;
            final float centerY = mCurrentCover.getHeight() / 2.0f;
            final float depthZ = mCurrentCover.getWidth() * 2.0f / 3.0f;
            float rotateFrom = 0;
            float rotateTo = 0;
            if (mRotateDirection == ROTATE_NEXT) {
                rotateFrom = 90f;
                rotateTo = 0f;
            } else {
                rotateFrom = 270f;
                rotateTo = 360f;
            }
            final Rotate3dAnimation rotation = new Rotate3dAnimation(
                    rotateFrom, rotateTo, centerX, centerY, depthZ, false);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            // mRotationListener changes the track info as this half begins, while the cover is
            // edge-on, so the new cover turns into view.
            rotation.setAnimationListener(mRotationListener);
            mCurrentCover.startAnimation(rotation);
        }
    }

    private Animation.AnimationListener mRotationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Done at the start of the second half, because at that moment the cover is edge-on
            // and the content change isn't seen.
            mMusicPlayerBase.setAudioInfo();
        }
    };

    private void finishMyself() {
        // The new-task and clear-task flags drop this activity's task and make MainActivity the
        // only activity in a new one. finish then closes this screen.
        Intent i = new Intent(MusicPlayer.this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void updatePlayingList() {
        // Builds the list only when it is missing or empty. Provider 1 fetches through the core,
        // with a handler-based playlist path for adapter 5. Provider 2 copies the core's audio
        // list at once. Provider 3 starts a database thread. Later batches arrive as handler
        // messages.
        if(mPlayingList == null || mPlayingList.size() == 0) {
            mPlayingList = new ArrayList<PlayerAudioInfo>();

            switch(MusicPlayerManager.sContentProvider) {
                case 1:
                    if(5 == MusicPlayerManager.sPlayerIdList.adapter) {
                        mMusicPlayerBase.startFetchNowPlayingPlaylistData(mHandler);
                    } else {
                        mMusicPlayerBase.startFetchNowPlayingData();
                    }
                    break;

                case 2:
                    if(!mMusicPlayerBase.isAudioListEmpty()) {
                        mPlayingList.addAll(mMusicPlayerBase.getAudioList());
                        mPlayListAdapter.notifyDataSetChanged();
                        mPlayingListView.setSelection(mMusicPlayerBase.currentIndex);
                    }
                    break;

                case 3:
                    mNowPlayingDBManager.startFetchDBThread();
                    break;

                default:
                    L.w(TAG, "invalid type: " + MusicPlayerManager.sContentProvider);
            }
        } else {
            L.v(TAG, "do not need to update");
        }
    }

    private void toggleListview() {
        // Taps on the list button are ignored until the player service is connected.
        if(mMusicPlayerBase.isServiceConnect()) {
            if(LISTVIEW_ON == mListViewMode) {
                mListViewMode = LISTVIEW_OFF;
            } else if(LISTVIEW_OFF == mListViewMode) {
                mListViewMode = LISTVIEW_ON;
            }

            setListviewStatus();
        }
    }

    private void setListviewStatus() {
        /*
         * According to mListViewMode to decide show/hide listview.
         * Also would start handle data flow for listview
         * When switch LISTVIEW_OFF to LISTVIEW_ON, would try to update listview.
         */
        Animation anim;
        switch (mListViewMode) {
            case LISTVIEW_ON:
                mListviewBtn.setImageResource(R.drawable.sel_controller_listview_on);
                // The list is scrolled to the current track before it fades in, then
                // updatePlayingList may fill it. It is scrolled again to currentIndex, because the
                // list may have been empty at the first scroll.
                int position = mMusicPlayerBase.getCurrentTrackPosition();
                mPlayingListView.setSelection(position);

                anim = AnimationUtils.loadAnimation(MusicPlayer.this,
                        R.anim.fade_in);
                mPlayingListView.startAnimation(anim);
                mPlayingListView.setVisibility(View.VISIBLE);

                updatePlayingList();
                mPlayingListView.setSelection(mMusicPlayerBase.currentIndex);
                break;
            case LISTVIEW_OFF:
                anim = AnimationUtils.loadAnimation(MusicPlayer.this,
                        R.anim.fade_out);
                mListviewBtn
                        .setImageResource(R.drawable.sel_controller_listview_off);
                mPlayingListView.startAnimation(anim);
                // The view is set to GONE right away; the fade-out shows because the animation was
                // started on it first.
                mPlayingListView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private ServiceConnection mMpServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // The core is given the service interface first, because the callback registration and
            // the route update below go through mMusicPlayerBase.mpService.
            mMusicPlayerBase.serviceConnected(IMusicPlayerService.Stub.asInterface(obj));
            initPlayToServiceCallback();
            try {
                // A fresh callback stub is registered each time the service connects; onStop
                // unregisters it and clears the field.
                mMusicPlayerBase.mpService.registerCallback(mPlayToServiceCallback);

                // to update route info for ui.
                mMusicPlayerBase.mpService.updateRouteInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mMusicPlayerBase.serviceDisconnected();

            // After the core drops its service reference, the base activity's own disconnect
            // handling runs.
            onServiceDisConnected();
        }
    };

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
            float velocityX, float velocityY) {

        // For example, a swipe from x 100 to x 300 that moves 40 px vertically gives x = 200,
        // which is over 50 and larger than y, and because the end is to the right it plays the
        // previous track. Mostly vertical or shorter swipes are ignored.
        float x = StrictMath.abs(event1.getX() - event2.getX());
        float y = StrictMath.abs(event1.getY() - event2.getY());

        if (x > MIN_DISTANCE && x > y) {
            if (event2.getX() - event1.getX() > 0) { // enter from left so prev
                mMusicPlayerBase.prev(true);
            } else {
                mMusicPlayerBase.next(true);
            }
        }
        // Returns false even when a track change was made.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch with more than one pointer is consumed here and never reaches the gesture
        // detector, so pinches don't count as flings.
        if (event.getPointerCount() > 1) { // is two fingers touching,do not
                                           // judge
            return true;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public String getBgpServiceAction() {
        // The action and connection below are returned to the base activity, which uses them for
        // the player service binding.
        return "com.galdador.c5music.action.MUSIC_PLAYER_SERVICE";
    }

    @Override
    public ServiceConnection getBgpServiceConnection() {
        return mMpServiceConnection;
    }

    @Override
    public void onSelectedRouteId(String routeId) {
        // Route and callback-mode changes are forwarded only while the service is bound; a
        // RemoteException is only logged.
        if (mMusicPlayerBase.mpService != null) {
            try {
                mMusicPlayerBase.mpService.setSelectedRouteId(routeId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void changeMediaCallbackMode(int newMode) {
        if (mMusicPlayerBase.mpService != null) {
            try {
                mMusicPlayerBase.mpService.changeMediaCallbackMode(newMode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the binder stub registered with the service. Route events are forwarded to the base
     * activity's route handlers, the route list also gets mHandler, and volume changes go to the
     * core.
     */
    private void initPlayToServiceCallback() {
        mPlayToServiceCallback = new IMusicPlayerServiceCallback.Stub() {
            @Override
            public void onRouteAdded(PacrelableRouteInfo route)
                    throws RemoteException {
                MusicPlayer.this.onRouteAdded(route);
            }

            @Override
            public void onRouteChanged(PacrelableRouteInfo route)
                    throws RemoteException {
                MusicPlayer.this.onRouteChanged(route);
            }

            @Override
            public void onRouteRemoved(PacrelableRouteInfo route)
                    throws RemoteException {
                MusicPlayer.this.onRouteRemoved(route);
            }

            @Override
            public void onRouteSelected(PacrelableRouteInfo route)
                    throws RemoteException {
                MusicPlayer.this.onRouteSelected(route);
            }

            @Override
            public void onRouteUnselected(PacrelableRouteInfo route)
                    throws RemoteException {
                MusicPlayer.this.onRouteUnselected(route);
            }

            @Override
            public void onGetRouteListFromService(List<PacrelableRouteInfo> routeInfos)
                    throws RemoteException {
                MusicPlayer.this.onGetRouteListFromServiced(routeInfos, mHandler);
            }

            @Override
            public void onVolumeChange(int val) throws RemoteException {
                mMusicPlayerBase.updateVolume(val);
            }
        };
    }

    /**
     * Listener passed to createEventQueue and destroyEvevtQueue. Only user-session changes are
     * acted on; the other events are accepted and ignored.
     */
    private CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {
        @Override
        public void onDriveContentChange(final long deviceId)
                throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long deviceId, int reason)
                throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long deviceId,
                int connectionStatus, int reason) throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long deviceId, int reason)
                throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long deviceId,
                int connectionStatus, int reason) throws RemoteException {
        }

        @Override
        public void onUserSessionChange(UserSession userSession)
                throws RemoteException {
            int reason = userSession.getReason();
            // Reason 3 shows the unlink dialog. runOnUiThread is used because the dialog must be
            // shown on the main thread and this callback is not known to run there.
            if (reason == 3) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UnlinkDialog d = new UnlinkDialog(MusicPlayer.this);
                        d.show(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirm, the current account is removed, then MainActivity is
                                // started as the root of a new, cleared task and this screen
                                // finishes.
                                Sys.removeCurrentAccount(MusicPlayer.this);

                                Intent i = new Intent();
                                i.setClassName(getPackageName(), MainActivity.class.getName());
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                                finish();
                            }
                        });
                    }
                });

            }
        }

        @Override
        public void onSsoFailed(int failedType)
                throws RemoteException
        {
        }

        @Override
        public void onSyncStatusChange(int reason, int status)
                throws RemoteException
        {
        }

        @Override
        public void onFindSdkUpdate(int bit)
                throws RemoteException
        {
        }

        @Override
        public void onReceiveEndpointMessage(String message)
                throws RemoteException
        {
        }

        @Override
        public void onAppUpgradeStatusChange(String titleId)
                throws RemoteException
        {
        }

        @Override
        public void onCloudFilesContentChange()
                throws RemoteException
        {
        }

        @Override
        public void onRouteTypeChange(long routeId, int mediaType)
                throws RemoteException {
        }
    };
}
