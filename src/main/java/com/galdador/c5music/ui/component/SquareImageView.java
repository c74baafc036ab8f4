/*
 * An ImageView that always measures square. By default it uses the smaller of the two offered
 * sizes. When the "alignedEdge" attribute is set to anything other than "width", it uses the
 * height.
 */
package com.galdador.c5music.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galdador.aop.debug.L;

public class SquareImageView extends ImageView {
    /**
     * Stays "width" only in the single-argument constructor. The attribute constructors overwrite
     * it, with null when the attribute is missing.
     */
    String mAlignedEdge = "width";

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAlignedEdge = attrs.getAttributeValue(null, "alignedEdge");
        L.i("SquareImageView", "mAlignedEdge = " + mAlignedEdge);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAlignedEdge = attrs.getAttributeValue(null, "alignedEdge");
        L.i("SquareImageView", "mAlignedEdge = " + mAlignedEdge);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Null counts as "width": widths 300 and 200 give 200 by 200.
        if (mAlignedEdge == null || mAlignedEdge.equals("width")) {
            int size = Math.min(width, height);
            setMeasuredDimension(size, size);
        } else {
            // Height alone decides, even when it exceeds the width.
            setMeasuredDimension(height, height);
        }
    }
}
