/*
 * Receives broadcasts and keeps the music home widget in step with account and data changes.
 * Account-change and PSN-deletion broadcasts are ignored in home-shared mode; otherwise they clear
 * the widget and start the now-playing database service, passing the received action. A critical
 * music update does the same in every mode. Any other action redraws the widget from stored
 * preferences and broadcasts a now-playing activation request.
 */
package com.galdador.c5music.widget;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdador.aop.debug.L;
import com.galdador.c5music.function.component.HomeWidgetController;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;

public class MusicWidgetProvider extends BroadcastReceiver {
	private static final String TAG = "MusicWidget@MusicPlayer";
	public static final String ACTION_WIDGET_UPDATE_PROGRESS = "com.galdador.c5music.widget.action.ACTION_WIDGET_UPDATE_PROGRESS";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			L.i(TAG, "action: " + action);
			// Defaults to false when unset; it gates the account and deletion branches but not the
			// critical update.
			boolean HOME_SHARED = PreferencesManager.getBoolean(context, "com.galdador.c5music.preferences.PREF_IS_HOME_SHARED_MODE", false);
			if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
				if (!HOME_SHARED) {
					boolean hasAccount = PreferencesManager.getBoolean(context, "com.galdador.c5music.preferences.PREF_HAS_ACCOUNT", false);
					boolean currentSignIn = Sys.isSignedInAcerCloud(context);
					// The stored flag is compared with the live sign-in state, so only a real
					// change (for example stored false, now signed in) clears the widget and
					// repeated account broadcasts are ignored.
					if (hasAccount != currentSignIn) {
						clearWidget(context);
						MusicUtils.startNowPlayingDBService(context, action);
					} else {
						L.w(TAG, "AcerCloud sign-in status is not changed. hasAccount: " + hasAccount + ", currentSignIn: " + currentSignIn);
					}
				} else {
					L.w(TAG, "do nothing due to HOME_SHARED mode.");
				}
			} else if ("com.galdador.ccd.action.ACTION_PSN_DELETED".equals(action)) {
				if (!HOME_SHARED) {
					clearWidget(context);
					MusicUtils.startNowPlayingDBService(context, action);
				} else {
					L.w(TAG, "do nothing due to HOME_SHARED mode.");
				}
			} else if ("com.galdador.ccd.MUSIC_CRITICAL_UPDATE".equals(action)) {
				L.i(TAG, "Critical update happens for Music, will clear widget data.");
				clearWidget(context);
				// Passes the account-changed action instead of its own, so the service handles a
				// critical update like an account change.
				MusicUtils.startNowPlayingDBService(context, AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
			} else {
				// Any other action, including a null one, takes this refresh path.
				performUpdate(context);
			}
		} else {
			L.w(TAG, "intent is null");
		}
	}

	private void clearWidget(Context context) {
		HomeWidgetController mHomeWidgetCtrl = new HomeWidgetController(context);
		// Null and zero arguments leave the widget blank.
		mHomeWidgetCtrl.updateHomeWidget(null, 0, 0L, null);
	}

	private void performUpdate(Context context) {
		new HomeWidgetController(context).updateHomeWidgetUsingPreferences(null);

		// ask ClearFi to activate now playing
		Intent clearFiIntent = new Intent("com.galdador.android.clearfi.action.ACTIVATE_NOWPLAYING");
		context.sendBroadcast(clearFiIntent);
	}

}
