/*
 * Stand-in for the maker's SDK sign-in service com.galdador.aop.accounts.AccountApi. The welcome and
 * sign-in pages are the stand-in's SignInActivity, started for the caller's result; the user who
 * signs in there is the one CcdiClient reports.
 */
package com.galdador.aop.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AccountApi {
    public static class BannerItem {
        /** 0 = an image (icon_id), 1 = a title and a description (string ids). */
        public int itemType;
        public int icon_id;
        public int title_string_id;
        public int description_string_id;
    }

    public interface OnLogInListener {
        /** 0 when the app's session now runs as the signed-in user, -1 when the ids are not those. */
        void onResult(int result);
    }

    private final Context mContext;

    public AccountApi(Context context) {
        mContext = context;
    }

    /** The welcome page (with "Later" and "Quit"); its result comes back with requestCode. */
    public void showWelcome(int requestCode, boolean showBanner, ArrayList<BannerItem> bannerItems) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        intent.putExtra(SignInActivity.EXTRA_WELCOME, true);
        if (showBanner && bannerItems != null) {
            int n = bannerItems.size();
            int[] types = new int[n], icons = new int[n], titles = new int[n], descriptions = new int[n];
            for (int i = 0; i < n; i++) {
                BannerItem item = bannerItems.get(i);
                types[i] = item.itemType;
                icons[i] = item.icon_id;
                titles[i] = item.title_string_id;
                descriptions[i] = item.description_string_id;
            }
            intent.putExtra(SignInActivity.EXTRA_BANNER_TYPES, types);
            intent.putExtra(SignInActivity.EXTRA_BANNER_ICONS, icons);
            intent.putExtra(SignInActivity.EXTRA_BANNER_TITLES, titles);
            intent.putExtra(SignInActivity.EXTRA_BANNER_DESCRIPTIONS, descriptions);
        }
        start(intent, requestCode);
    }

    /** The sign-in page alone; its result comes back with requestCode. */
    public void loginWithSocialProvider(int requestCode, int loginReason) {
        start(new Intent(mContext, SignInActivity.class), requestCode);
    }

    public boolean isLoggedIn() {
        return SignInActivity.userId(mContext) != 0;
    }

    public void login(final long userId, final long deviceId, final OnLogInListener listener) {
        final int result = userId != 0 && userId == SignInActivity.userId(mContext)
                && deviceId == SignInActivity.deviceId(mContext) ? 0 : -1;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
    }

    /** The sign-in page again, its name field filled with the given account name. */
    public void relogin(String accountName, int requestCode) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        intent.putExtra(SignInActivity.EXTRA_NAME, accountName);
        start(intent, requestCode);
    }

    private void start(Intent intent, int requestCode) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
