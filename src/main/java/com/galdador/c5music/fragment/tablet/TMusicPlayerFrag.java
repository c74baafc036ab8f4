/*
 * Tablet player panel that wraps a MusicPlayerCore. The core is built in onCreate with an
 * AppHandler, given the MusicControl view in onCreateView, and linked to the player service if
 * that is already bound. Broadcasts are registered between onStart and onStop and are all
 * forwarded to the core. playMusic either starts playback at once or prepares the play list on
 * background threads. AppHandler fills in the fetched data and starts playback once the core
 * reports that all data is ready. Tapping the album cover opens the now-playing list in the
 * details pane.
 */
package com.galdador.c5music.fragment.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.fragment.HomeSharedItemFrag;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.MusicPlayerCore;
import com.galdador.c5music.function.component.MusicPlayerManager;
import com.galdador.c5music.service.IMusicPlayerService;
import com.galdador.c5music.ui.component.MusicControl;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudmediacorelib.utility.StreamVolMgr;

import java.util.ArrayList;

public class TMusicPlayerFrag extends Fragment {
    private final static String TAG = "TMusicPlayerFrag";

    private MainActivity mActivity = null;

    /**
     * Created in onCreate; its control field is set only in onCreateView, so anything that touches
     * control needs the view to exist.
     */
    public MusicPlayerCore musicPlayerBase;
    private View mView;
    private AppHandler mHandler;

    /**
     * Set in onDestroy so AppHandler drops messages that arrive after the core is destroyed, for
     * example from background preparation threads.
     */
    private boolean mIsResourceReleased = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (context instanceof MainActivity) ? (MainActivity) context
                : null;
        if (mActivity == null) {
            L.e(TAG, "mActivity is null.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate on the main thread, so the no-argument Handler binds to the main
        // looper and core messages are handled on the UI thread.
        mHandler = new AppHandler();
        musicPlayerBase = new MusicPlayerCore(mActivity, mHandler);
        musicPlayerBase.onCreate();

        L.i(TAG);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        L.i(TAG);
        mView = inflater.inflate(R.layout.music_player, container, false);
        // control must be assigned before attachMusicPlayerControl and setPlayToButton, which work
        // on it.
        musicPlayerBase.control = (MusicControl) mView
                .findViewById(R.id.music_control);
        musicPlayerBase.attachMusicPlayerControl();
        musicPlayerBase.setPlayToButton();

        IMusicPlayerService mService = mActivity.getMusicPlayerServiceBinder();
        // If the service binder is not available yet, the core is left unconnected here and only a
        // warning is logged.
        if (mService != null) {
            musicPlayerBase.serviceConnected(mService);
        } else {
            L.w(TAG,
                    "MusicPlayer is created but MusicPlayerService has not been bound, still wait for that MusicPlayerService is bound.");
        }

        ImageView mAlbumCoverFrameSelector = (ImageView) mView
                .findViewById(R.id.albumCoverFrameSelector);
        mAlbumCoverFrameSelector.setOnClickListener(mAlbumCoverClickListener);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        L.i(TAG);
    }

    @Override
    public void onStart() {

        super.onStart();
        L.i(TAG);
        musicPlayerBase.onStart();
        IntentFilter mIntentFilter = musicPlayerBase.getIntentFilter();
        mActivity.registerReceiver(mReceiver, mIntentFilter);

        // Feeds the current music stream volume to the control as a volume-changed notification,
        // so it shows the right level without waiting for a broadcast.
        musicPlayerBase.control.processNotify(
                "android.media.VOLUME_CHANGED_ACTION",
                StreamVolMgr.getStreamVolume(mActivity, AudioManager.STREAM_MUSIC));

        musicPlayerBase.pokeService();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG);
    }

    @Override
    public void onPause() {
        L.i(TAG);
        super.onPause();

    }

    @Override
    public void onStop() {
        L.i(TAG);
        // Matches the registration in onStart, and happens before the core stops.
        mActivity.unregisterReceiver(mReceiver);

        musicPlayerBase.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Set before the core is destroyed, so any message handled afterwards is ignored.
        mIsResourceReleased = true;
        musicPlayerBase.onDestroy();
        L.i(TAG);
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.i(TAG, "" + action);
            // Every broadcast goes to the core first; on a PSN change the core is also cleaned up.
            musicPlayerBase.broadcastReceiverHandler(intent);

            if ("com.galdador.c5music.action.ACTION_PSN_CHANGED".equals(action)) {
                musicPlayerBase.cleanUp();
            }
        }
    };

    /**
     * With resetData true, the current data is pushed to the service before playback starts at
     * index.
     */
    public void playMusic(int index, boolean resetData) {
        if (resetData) {
            musicPlayerBase.setDataToService();
        }
        musicPlayerBase.startPlayback(index, true);
    }

    /**
     * Chooses the preparation path from MusicPlayerManager.sContentProvider. Any provider value
     * other than the two checked does nothing. The preparation itself runs on a new thread, off
     * the UI thread.
     */
    public void playMusic() {
        if (2 == MusicPlayerManager.sContentProvider) {
            musicPlayerBase.clearAudioList();

            new Thread() {
                @Override
                public void run() {
                    musicPlayerBase.preparePlaylistAudioList();
                }
            }.start();
        } else if (1 == MusicPlayerManager.sContentProvider) {
            // This source and adapter combination prepares the local genre list; every other
            // combination prepares the player id list.
            if (1 == MusicPlayerManager.sPlayerIdList.source
                    && 3 == MusicPlayerManager.sPlayerIdList.adapter) {
                // The adapter conversion runs synchronously on the caller's thread, before the
                // worker thread starts.
                MusicPlayerManager.convertPlayerIdListAdapter();

                new Thread() {
                    @Override
                    public void run() {
                        musicPlayerBase.prepareLocalGenreIdList();
                    }
                }.start();
            } else {
                MusicPlayerManager.convertPlayerIdListAdapter();

                new Thread() {
                    @Override
                    public void run() {
                        musicPlayerBase.preparePlayerIdList();
                    }
                }.start();
            }
        }

    }

    private class AppHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (mIsResourceReleased) {
                L.w(TAG, "already run onDestroy");
                return;
            }

            L.i(TAG, "handle message: " + msg.what
                    + ", mCurrentIndex: " + musicPlayerBase.currentIndex);

            switch (msg.what) {
            case 1:
                musicPlayerBase.control
                        .processNotify("com.galdador.android.clearfi.connected");
                mActivity.invalideHomeItemFragView();
                break;
            // Ignored once all data is ready. Otherwise msg.obj holds audio info items when the
            // provider is 2, and Long ids for any other provider.
            case 1002: // player audio fetch complete
                if (musicPlayerBase.isAllDataReady()) {
                    L.v(TAG, "data is ready. ignore MSG_FETCH_PLAYERAUDIO_COMPLETE");
                    break;
                }

                if (MusicPlayerManager.sContentProvider == 2) {
                    ArrayList<FragItemObj.PlayerAudioInfo> list = (ArrayList<FragItemObj.PlayerAudioInfo>) msg.obj;
                    musicPlayerBase.addAudioList(list);
                    if (musicPlayerBase.isAllDataReady()) {
                        list.clear();
                    }
                } else {
                    ArrayList<Long> list = (ArrayList<Long>) msg.obj;
                    MusicPlayerManager.sPlayerIdList.idList.clear();
                    // addAll copies the ids into idList, so clearing the message's list afterwards
                    // leaves idList intact.
                    MusicPlayerManager.sPlayerIdList.idList.addAll(list);
                    if (musicPlayerBase.isAllDataReady()) {
                        list.clear();
                    }
                }

                // The UI is updated for every batch, complete or not. The service gets the data
                // and playback starts at currentIndex only when the core reports that all data is
                // ready.
                musicPlayerBase.updateUI();
                if (musicPlayerBase.isAllDataReady()) {
                    musicPlayerBase.setDataToService();
                    musicPlayerBase.startPlayback(musicPlayerBase.currentIndex,
                            true);
                } else {
                    L.v(TAG, "data is incomplete");
                }
                break;
            case 3003: // image download
                musicPlayerBase.handleImageDownloadMessage(msg);
                break;
            default:
                break;
            }
        }
    }

    private View.OnClickListener mAlbumCoverClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Does nothing while the playing list is already showing. Otherwise the top fragment,
            // if it is one of the three multi-select kinds, leaves multi-select before the list
            // opens.
            if (!mActivity.isShowingPlayingList) {
                Fragment fragInTop = FragComponent.getTopFragment();
                if (fragInTop != null) {
                    if (fragInTop instanceof TMusicGridFrag) {
                        TMusicGridFrag TMusicGridFrag = (TMusicGridFrag) fragInTop;
                        TMusicGridFrag.leaveMultiSelect();
                    } else if (fragInTop instanceof TMusicListFrag) {
                        TMusicListFrag TMusicListFrag = (TMusicListFrag) fragInTop;
                        TMusicListFrag.leaveMultiSelect(false);
                    } else if (fragInTop instanceof HomeSharedItemFrag) {
                        HomeSharedItemFrag TMusicListFrag = (HomeSharedItemFrag) fragInTop;
                        TMusicListFrag.leaveMultiSelect();
                    }
                }
                showNowPlayingList();
            }
        }
    };

    private void showNowPlayingList() {
        Bundle extraBundle = new Bundle();
        extraBundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER",
                9);

        // Set before switching fragments, so further cover taps are ignored while the list is
        // shown.
        mActivity.isShowingPlayingList = true;

        TMusicListFrag fragment = new TMusicListFrag();
        fragment.setExtraBundle(extraBundle);

        FragComponent.switchFragment(R.id.details,
                mActivity.getSupportFragmentManager(),
                fragment, true);
    }

    /**
     * Needs control, which is set in onCreateView.
     */
    public boolean getPlaybarVisibility() {
        return musicPlayerBase.control.getPlaybarVisibility();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public String getDmsUuid() {
        return musicPlayerBase.dmsUuid;
    }

    public int getPlayingState() {
        return musicPlayerBase.getPlayingState();
    }

    public int getCurrentTrackPosition() {
        return musicPlayerBase.getCurrentTrackPosition();
    }
}
