package com.galdador.c5music;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads what a screen shows, as a person would: its texts, its lists' rows, its dialogs. */
final class Screen {
    private Screen() {
    }

    /** The visible texts under a view, in order, joined by " | ". */
    static String texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join(" | ", out);
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The rows of a list or grid, each as the texts its adapter's view shows. */
    static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            rows.add(texts(a.getView(i, null, list)));
        }
        return rows;
    }

    /** The visible lists and grids under a view. */
    static List<AbsListView> lists(View v) {
        List<AbsListView> out = new ArrayList<>();
        findLists(v, out);
        return out;
    }

    private static void findLists(View v, List<AbsListView> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof AbsListView) {
            out.add((AbsListView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findLists(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The dialogs showing now, each as its texts. */
    static List<String> dialogs() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                out.add(texts(d.getWindow().getDecorView()));
            }
        }
        return out;
    }

    /** Draws the activity's window into a PNG file. */
    static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
