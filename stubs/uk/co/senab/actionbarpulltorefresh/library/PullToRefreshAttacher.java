/*
 * Stand-in for the third-party ActionBar-PullToRefresh library class PullToRefreshAttacher:
 * a pull down at the top of an attached view starts a refresh and calls its listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class PullToRefreshAttacher {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    /** The pull, as a fraction of the view's height, that starts a refresh. */
    private static final float REFRESH_DISTANCE = 0.5f;

    private final Activity mActivity;
    private final WeakHashMap<View, OnRefreshListener> mViews = new WeakHashMap<View, OnRefreshListener>();
    private boolean mEnabled = true;
    private boolean mRefreshing;
    private ProgressBar mHeader;

    private boolean mPulling;
    private float mPullStartY;

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            onViewTouched(view, event);
            // The view still scrolls and clicks as usual.
            return false;
        }
    };

    protected PullToRefreshAttacher(Activity activity) {
        mActivity = activity;
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        mViews.put(view, listener);
        view.setOnTouchListener(mTouchListener);
    }

    public void clearRefreshableViews() {
        for (View view : new ArrayList<View>(mViews.keySet())) {
            if (view != null) {
                view.setOnTouchListener(null);
            }
        }
        mViews.clear();
        mPulling = false;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        showHeader(refreshing);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (!enabled) {
            mPulling = false;
        }
    }

    private void onViewTouched(View view, MotionEvent event) {
        if (!mEnabled || mRefreshing) {
            mPulling = false;
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPulling = !view.canScrollVertically(-1);
                mPullStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.canScrollVertically(-1)) {
                    mPulling = false;
                } else if (!mPulling) {
                    // The list has just reached its top: the pull starts here.
                    mPulling = true;
                    mPullStartY = event.getY();
                } else if (event.getY() - mPullStartY >= view.getHeight() * REFRESH_DISTANCE) {
                    mPulling = false;
                    setRefreshing(true);
                    OnRefreshListener listener = mViews.get(view);
                    if (listener != null) {
                        listener.onRefreshStarted(view);
                    }
                }
                break;
            default:
                mPulling = false;
                break;
        }
    }

    /** An indeterminate bar across the top of the activity's content while refreshing. */
    private void showHeader(boolean show) {
        // While refreshing, this stub shows only a plain indeterminate bar, added once to the
        // content frame and then toggled, and shows nothing if the content view is not a
        // FrameLayout; the ActionBar-PullToRefresh library instead shows its own header view over
        // the action bar.
        if (show && mHeader == null) {
            View content = mActivity.findViewById(android.R.id.content);
            if (!(content instanceof FrameLayout)) {
                return;
            }
            mHeader = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
            mHeader.setIndeterminate(true);
            ((FrameLayout) content).addView(mHeader, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        if (mHeader != null) {
            mHeader.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
