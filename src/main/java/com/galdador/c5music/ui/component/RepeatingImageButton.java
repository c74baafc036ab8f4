package com.galdador.c5music.ui.component;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.view.View;

/**
 * An ImageButton that, once long-pressed, calls its RepeatListener every interval while it is
 * held: first with repcnt 0, then 1, 2, ..., and a last time with repcnt -1 on release.
 * howlong is the time in ms since the long press began. A short tap stays a plain click.
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        void onRepeat(View v, long howlong, int repcnt);
    }

    private RepeatListener mListener;
    private long mInterval = 500;
    private long mStartTime;
    private int mRepeatCount;

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, mInterval);
            }
        }
    };

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        if (mListener == null) {
            return super.performLongClick();
        }
        // Consuming the long press keeps the release from also counting as a click.
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        removeCallbacks(mRepeater);
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            release();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            release();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mRepeater);
        mStartTime = 0;
        super.onDetachedFromWindow();
    }

    private void release() {
        removeCallbacks(mRepeater);
        if (mStartTime != 0) {
            doRepeat(true);
            mStartTime = 0;
        }
    }

    private void doRepeat(boolean last) {
        long now = SystemClock.elapsedRealtime();
        if (mListener != null) {
            mListener.onRepeat(this, now - mStartTime, last ? -1 : mRepeatCount++);
        }
    }
}
