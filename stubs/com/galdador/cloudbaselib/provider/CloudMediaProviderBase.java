/*
 * Stand-in for the maker's base library class com.galdador.cloudbaselib.provider.CloudMediaProviderBase:
 * the "not deleted" filter the media providers add to their queries.
 */
package com.galdador.cloudbaselib.provider;

import android.text.TextUtils;

public class CloudMediaProviderBase {

    public static String genSelectionFilterDelete(String selection) {
        if (TextUtils.isEmpty(selection) || selection.trim().isEmpty()) {
            return "is_deleted = 0";
        }
        return "(" + selection + ") AND is_deleted = 0";
    }
}
