/*
 * Reorders rows by dragging. A drag starts on a touch-down that lands on a visible handle inside a
 * list row: the row is copied into a bitmap, and from then on every event of the gesture goes to
 * this list's own touch handling. Each move updates the finger position, scrolls the list near its
 * edges and redraws. The drawing code hides the source row and paints the bitmap on top of the
 * other rows. On release the target row is worked out from where the bitmap's middle is, the drag
 * state is cleared, and only then is one listener called. mDragBitmap serves as the "dragging"
 * flag that every method checks.
 */
package com.galdador.c5music.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place by their handle view (setDraggerResId).
 * Dragging works while a DropListener is set: the row follows the finger (the list scrolls near
 * its edges) and on release the listener gets drop(from, to) in adapter positions without
 * headers. A row dragged sideways by more than half the width is reported to the RemoveListener
 * instead, when one is set.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /**
     * When null, no drag can start; setDropListener(null) also ends a drag in progress.
     */
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    /**
     * Stays 0 until set, and startDrag refuses every drag while it is 0.
     */
    private int mDraggerResId;

    /**
     * Non-null exactly while a drag runs; stopDrag is the only place that clears it.
     */
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint();
    /**
     * Adapter position of the dragged row, counting header views.
     */
    private int mSrcPos = INVALID_POSITION;
    /**
     * X of the touch-down. The bitmap is drawn at mDragX - mDownX, so it starts lined up with the
     * row and then follows the finger sideways.
     */
    private int mDownX;
    private int mDragX;
    private int mDragY;
    /**
     * Distance from the row's top to the finger, so the bitmap keeps the same grip as it moves.
     */
    private int mGrabOffsetY;

    public TouchInterceptor(Context context) {
        super(context);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
        // Clears the drag so that a release after this call reports nothing.
        if (l == null) {
            stopDrag();
        }
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDraggerResId(int resId) {
        mDraggerResId = resId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a touch-down can start a drag. Returning true takes the gesture away from the row's
        // child views, so later events go to onTouchEvent.
        if (mDropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (startDrag((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
        }
        // While dragging, every later event is intercepted as well.
        return mDragBitmap != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null) {
            // With no drag running, the list scrolls and clicks as usual.
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragX = (int) ev.getX();
                mDragY = (int) ev.getY();
                // Scrolling happens only on move events, so the list stops scrolling when the
                // finger stops moving near an edge.
                autoScroll();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mDragX = (int) ev.getX();
                mDragY = (int) ev.getY();
                // Removes the header offset, for example mSrcPos 3 with one header gives from = 2.
                int from = mSrcPos - getHeaderViewsCount();
                // Must run before stopDrag, because targetPosition reads the bitmap's height.
                int to = targetPosition() - getHeaderViewsCount();
                // Half the width uses integer division. On a 1080 px wide list, a sideways drag of
                // 541 px or more counts as removal.
                boolean removed = mRemoveListener != null && Math.abs(mDragX - mDownX) > getWidth() / 2;
                // Drag state is cleared before the callbacks run, so the listener sees a list that
                // is no longer dragging, and the state is already reset if the listener throws.
                stopDrag();
                if (removed) {
                    mRemoveListener.remove(from);
                } else if (mDropListener != null && to >= 0) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        // Every event of a drag is consumed, including ones that are ignored.
        return true;
    }

    private boolean startDrag(int x, int y) {
        int pos = pointToPosition(x, y);
        int first = getHeaderViewsCount();
        // Last adapter position that is neither a header nor a footer. For example, 10 items with
        // 1 header and 2 footers allow positions 1 to 7.
        int last = getCount() - getFooterViewsCount() - 1;
        if (pos == INVALID_POSITION || pos < first || pos > last || mDraggerResId == 0) {
            return false;
        }
        // Child views are indexed from the first visible row, not from adapter position 0.
        View row = getChildAt(pos - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mDraggerResId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect r = new Rect();
        // The drawing rect is in the handle's own coordinates.
        handle.getDrawingRect(r);
        // When the handle is a descendant, its rect is mapped into the row's coordinates; when the
        // handle is the row itself, no mapping is needed.
        if (handle != row) {
            ((ViewGroup) row).offsetDescendantRectToMyCoords(handle, r);
        }
        // The touch is moved into row coordinates; a touch outside the handle stays an ordinary
        // list touch. A row with zero width or height is refused because a bitmap cannot have a
        // zero size.
        if (!r.contains(x - row.getLeft(), y - row.getTop()) || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return false;
        }
        // Takes a snapshot of the row as it looks now; later changes to the row do not appear in
        // the floating copy.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        mDragBitmap = bitmap;
        // 192 of 255 makes the floating row about three-quarters opaque.
        mDragPaint.setAlpha(192);
        mSrcPos = pos;
        mDownX = mDragX = x;
        mDragY = y;
        // For example, a row top of 200 and a touch at 230 give an offset of 30, so the bitmap's
        // top stays 30 px above the finger.
        mGrabOffsetY = y - row.getTop();
        // Redraws so the source row disappears and its copy appears.
        invalidate();
        return true;
    }

    private void stopDrag() {
        if (mDragBitmap != null) {
            // Frees the pixel memory right away; setting the field to null then ends the drag for
            // every check.
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        mSrcPos = INVALID_POSITION;
        invalidate();
    }

    /** The adapter position under the middle of the dragged row, kept to the list's own rows. */
    private int targetPosition() {
        // Same row range as in startDrag, so headers and footers are never a target.
        int first = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount() - 1;
        if (last < first) {
            return INVALID_POSITION;
        }
        int rowHeight = mDragBitmap != null ? mDragBitmap.getHeight() : 0;
        // Middle of the floating row. For example, finger at 500, grip offset 30 and height 100
        // give y = 520.
        int y = mDragY - mGrabOffsetY + rowHeight / 2;
        int pos = pointToPosition(getWidth() / 2, y);
        // The middle point falls on no row, for example in a divider or outside the children.
        // Above the first child, or at a negative y, the first visible row is used; otherwise the
        // last visible row is used.
        if (pos == INVALID_POSITION) {
            View top = getChildAt(0);
            pos = (top != null && y < top.getTop()) || y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        // Clamping keeps the fallback rows inside the list's own rows.
        return Math.max(first, Math.min(last, pos));
    }

    private void autoScroll() {
        int h = getHeight();
        int step = 0;
        // The top and bottom quarters scroll, faster the deeper the finger goes. With a height of
        // 800, y 120 gives a step of -20, y 199 gives -1 (the minimum of 1 applies) and y 700
        // gives +25.
        if (mDragY < h / 4) {
            step = -Math.max(1, (h / 4 - mDragY) / 4);
        } else if (mDragY > h * 3 / 4) {
            step = Math.max(1, (mDragY - h * 3 / 4) / 4);
        }
        if (step != 0) {
            // Scrolls by pixels; the children move under the floating bitmap, which stays fixed to
            // the finger.
            scrollListBy(step);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The dragged row is drawn floating instead of in its place.
        if (mDragBitmap != null && getPositionForView(child) == mSrcPos) {
            // Skipping the source row leaves a gap where it was. getPositionForView counts
            // headers, just as mSrcPos does.
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the bitmap lands on top of them.
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // X follows the finger's sideways movement since the touch-down; y places the bitmap's
            // top at the finger minus the grip offset.
            canvas.drawBitmap(mDragBitmap, mDragX - mDownX, mDragY - mGrabOffsetY, mDragPaint);
        }
    }
}
