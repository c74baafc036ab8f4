/*
 * Stand-in for the maker's base library class QuickActionPopupWindow: a popup under its anchor
 * listing an optional title and its items; a click dismisses it and tells the item's listener
 * (view, item id, the position set by setPosition).
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class QuickActionPopupWindow extends PopupWindow {

    public interface OnQuickItemClickListener {
        void onClick(View view, int id, int position);
    }

    private final View mAnchor;
    private final Context mContext;
    private final ArrayList<QuickActionItem> mItems = new ArrayList<QuickActionItem>();
    private int mPosition = -1;
    private boolean mShowTitle;
    private String mTitle;
    private int mAnimStyle;

    public QuickActionPopupWindow(View anchor) {
        super(anchor.getContext());
        mAnchor = anchor;
        mContext = anchor.getContext();
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /** The library's own animation choice; the popup shows without one. */
    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void showTitle(boolean show) {
        mShowTitle = show;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void addActionItem(QuickActionItem item) {
        mItems.add(item);
    }

    public int getActionItemCount() {
        return mItems.size();
    }

    public void show() {
        setContentView(buildContent());
        showAsDropDown(mAnchor);
    }

    /** Rebuilds the content for the current screen size; a showing popup is laid out again. */
    public void updateWindowForRotation() {
        if (isShowing()) {
            setContentView(buildContent());
            update(mAnchor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private View buildContent() {
        int pad = dp(12);
        LinearLayout list = new LinearLayout(mContext);
        list.setOrientation(LinearLayout.VERTICAL);
        if (mShowTitle && mTitle != null) {
            TextView title = new TextView(mContext);
            title.setText(mTitle);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(Color.DKGRAY);
            title.setPadding(pad, pad, pad, pad / 2);
            list.addView(title);
        }
        for (final QuickActionItem item : mItems) {
            TextView row = new TextView(mContext);
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setMinWidth(dp(160));
            row.setPadding(pad, pad, pad, pad);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    OnQuickItemClickListener listener = item.getOnClickListener();
                    if (listener != null) {
                        listener.onClick(v, item.getId(), mPosition);
                    }
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(list);
        return scroll;
    }

    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
