/*
 * Looks up the device's accounts of one fixed type through AccountManager and starts the sign-in
 * screen. The single-account helper wraps the array lookup and keeps only the first entry. login
 * opens WelcomePageActivity for a result, with extras that request a manual account add and
 * sign-in and that carry the caller's reason code.
 */
package com.galdador.c5music.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdador.c5music.activity.WelcomePageActivity;

public class AccountUtils {
    public static Account getAcerCloudAccount(Context context) {
        Account[] accounts = getAcerCloudAccounts(context);
        // Returns null both when the lookup gives null and when no account of this type exists.
        // When there are several, the first in the order AccountManager returns them is used.
        return (accounts != null && accounts.length > 0) ? accounts[0] : null;
    }
    
    public static Account[] getAcerCloudAccounts(Context context) {
		AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(
        		"com.galdador.accounts.ACERCLOUD");
		return accounts;
	}
    
	public static void login(Activity activity, int requestCode, int loginReason){
        Intent intent = new Intent();
        intent.setClass(activity, WelcomePageActivity.class);
        intent.putExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT", true);
        intent.putExtra("com.galdador.c5music.extras.LAUNCH_SIGN_IN", true);
        intent.putExtra("com.galdador.c5music.extras.LOGIN_REASON", loginReason);
        // The outcome comes back to the caller's onActivityResult with this requestCode, so
        // callers need a code they can tell apart from their other requests.
        activity.startActivityForResult(intent, requestCode);
    }
}
