/*
 * Stand-in for the maker's base library class QuickActionItem: one entry of a
 * QuickActionPopupWindow (its text, its id and the listener told of a click).
 */
package com.galdador.cloudbaselib.ui;

public class QuickActionItem {
    private String mTitle;
    private int mId;
    private QuickActionPopupWindow.OnQuickItemClickListener mListener;

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setOnClickListener(QuickActionPopupWindow.OnQuickItemClickListener listener) {
        mListener = listener;
    }

    public QuickActionPopupWindow.OnQuickItemClickListener getOnClickListener() {
        return mListener;
    }
}
