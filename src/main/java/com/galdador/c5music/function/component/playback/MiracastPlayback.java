/*
 * Plays on the local device and also mirrors the current track's cover art, title and artist onto
 * a presentation display. Message 1022 is handled after the parent's handling: it pushes the
 * current audio info to PresentationHandler unless the playing state is 0 or 5, and clears the
 * cached info otherwise. PresentationHandler keeps the latest art and text, and creates or
 * replaces a Presentation on the first presentation display whenever the service asks for the
 * secondary view. release() and removeSecondaryView() dismiss that window.
 */
package com.galdador.c5music.function.component.playback;

import android.app.Presentation;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.service.MusicPlayerService;

public class MiracastPlayback extends LocalDevicePlayback {

    private final static String TAG = MiracastPlayback.class.getSimpleName() + "@MusicPlayer";

    /*for MIRACAST*/
    private PresentationHandler mPresentationHandler = new PresentationHandler();

    public MiracastPlayback(
            MusicPlayerService musicPlayerService,
            Handler handler,
            CcdiClient ccdClient) {
        super(musicPlayerService, handler, ccdClient);

        /*for MIRACAST*/
        mPresentationHandler.updatePresentation(null);
    }

    @Override
    public void handleMyMessage(Message msg) {
        // The parent handles every message first; only 1022 adds work here.
        super.handleMyMessage(msg);
        switch (msg.what) {
            /*for MIRACAST */
            case 1022:
                L.i(TAG, "Current mode is presentation mode, update display. playingState: " + mPlayingState);
                // States 0 and 5 clear the cache, so paused state 2 still shows the track.
                if (mPlayingState != 0
                        && mPlayingState != 5) {

                    mPresentationHandler.updatePresentation(mService.getCurrentAudioInfo());
                } else {
                    mPresentationHandler.updatePresentation(null);

                }
                break;
            default:
                break;

        }

    }

    @Override
    public void release() {
        super.release();

        /*for MIRACAST*/
        if(mPresentationHandler != null) {
            // Runs after the parent's release, which has already set the destroyed flag and freed
            // the wake lock.
            mPresentationHandler.removeView();
        }

    }

    /*for MIRACAST*/
    public void removeSecondaryView(){
        if(mPresentationHandler != null) {
            mPresentationHandler.removeView();
        }
    }

    @Override
    public int getDeviceType() {
        return 1;
    }

    /*for MIRACAST*/
    private class PresentationHandler {
        private final static String TAG = "PresentationHandler@MusicPlayerService";
        private Display mDisplay;
        private Presentation mPresentation;
        private ImageView mSecondDisplayArtView = null;
        private TextView mSecondDisplayInfo = null;
        private TextView mSecondDisplaySubInfo = null;
        private Bitmap mArtBitmap;
        private String mTitle;
        private String mSubTitle;

        /**
         * A null info only clears the cache, without redrawing or dismissing, so a shown
         * presentation keeps its last content until removeView(). A non-null info is cached and
         * drawn only when the service reports that the secondary view is needed.
         */
        public void updatePresentation(FragItemObj.PlayerAudioInfo info) {
            if (info == null) {
                mArtBitmap = null;
                mTitle = null;
                mSubTitle = null;
            } else {
                mArtBitmap = info.bitmap;
                mTitle = info.title;
                mSubTitle = info.artistName;

                if(mService.needToShowSecondaryView()) {
                    updatePresentation();
                }
            }
        }


        /*for MIRACAST*/
        private void updatePresentation() {
            DisplayManager displayManager = mService.getDisplayManager();
            if (displayManager == null) {
                L.w(TAG, "displayManager is null.");
                return;
            }

            Display presentationDisplay = null;
            // Only the first presentation display is used. With none, the method returns and the
            // cached info waits for the next update.
            Display[] displays = displayManager.getDisplays(
                    DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays.length > 0) {
                presentationDisplay = displays[0];
            }

            if (presentationDisplay == null) {
                L.w(TAG, "no presentation display.");
                return;
            }
            // If the presentation differs from the one we have, remove existing view first.
            if (presentationDisplay != mDisplay) {
                removeView();
                // Cleared even when removeView() kept the window because it wasn't showing, so a
                // fresh Presentation is built for the new display.
                mPresentation = null;
                mDisplay = presentationDisplay;
            }

            L.i(TAG, "mDisplay.isValid: " + mDisplay.isValid());
            // Created once per display. Before Android 8 the system alert window type let it show
            // from the service context, which has no activity window; later versions refuse that
            // type to apps and give a presentation a window type of its own.
            if (mPresentation == null && mDisplay != null) {
                mPresentation = new Presentation(mService, mDisplay);
                mPresentation.setContentView(R.layout.miracast_second_display);
                mSecondDisplayArtView = (ImageView) mPresentation.findViewById(R.id.second_albumart);
                mSecondDisplayInfo = (TextView) mPresentation.findViewById(R.id.second_info_text);
                mSecondDisplaySubInfo = (TextView) mPresentation.findViewById(R.id.second_subinfo_text);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mPresentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }

            if (mPresentation != null) {
                L.i(TAG, "Prepare to update audio info to second display.");
                // A recycled bitmap cannot be drawn, so it falls back to the default art like a
                // missing one.
                if (mArtBitmap != null && !mArtBitmap.isRecycled()) {
                    mSecondDisplayArtView.setImageBitmap(mArtBitmap);
                } else {
                    // no usable art bitmap, show the default art
                    mSecondDisplayArtView.setImageResource(R.drawable.ic_music_minialbum_default);
                    L.w(TAG, "mArtBitmap is null");
                }

                View artInfoTextWrapper = mPresentation.findViewById(R.id.second_info_text_wrapper);
                // Both texts empty hides the whole text block. An empty title alone shows a blank
                // title line, and an empty artist alone hides only the sub line.
                if(TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mSubTitle)) {
                    artInfoTextWrapper.setVisibility(View.GONE);
                } else {
                    if (!TextUtils.isEmpty(mTitle)) {
                        mSecondDisplayInfo.setText(mTitle);
                    } else {
                        mSecondDisplayInfo.setText("");
                        L.w(TAG, "mTitle is null");
                    }

                    if (!TextUtils.isEmpty(mSubTitle)) {
                        mSecondDisplaySubInfo.setText(mSubTitle);
                        mSecondDisplaySubInfo.setVisibility(View.VISIBLE);
                    } else {
                        mSecondDisplaySubInfo.setVisibility(View.GONE);
                        mSecondDisplaySubInfo.setText("");
                    }
                    artInfoTextWrapper.setVisibility(View.VISIBLE);
                }

                // Called on every update, including when the window is already showing.
                mPresentation.show();
            } else {
                L.e(TAG, "mSecondDisplayArtView is null");
            }
        }

        /**
         * Only a showing presentation is dismissed and dropped; one that was created but never
         * shown is kept and reused by the next update.
         */
        public void removeView() {
            if (mPresentation != null && mPresentation.isShowing()) {
                mPresentation.dismiss();
                mPresentation = null;
            }
        }
    }
}
