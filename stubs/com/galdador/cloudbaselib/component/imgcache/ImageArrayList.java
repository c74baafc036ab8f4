/*
 * Stand-in for the maker's base library class ImageArrayList: a list of thumbnail rows whose
 * clear/remove also let go of the rows' thumbnails.
 */
package com.galdador.cloudbaselib.component.imgcache;

import java.util.ArrayList;

public class ImageArrayList<T extends ImageDLItem> extends ArrayList<T> {

    @Override
    public void clear() {
        clearBitmapInItem();
        super.clear();
    }

    @Override
    public T remove(int index) {
        T item = super.remove(index);
        if (item != null) {
            item.clearBitmap();
        }
        return item;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed && o instanceof ImageDLItem) {
            ((ImageDLItem) o).clearBitmap();
        }
        return removed;
    }

    public void clearWithoutCleanBitmap() {
        super.clear();
    }

    public T removeWithoutCleanBitmap(int index) {
        return super.remove(index);
    }

    public void clearBitmapInItem() {
        ImageDLItem.clearAllBitmap(this);
    }
}
