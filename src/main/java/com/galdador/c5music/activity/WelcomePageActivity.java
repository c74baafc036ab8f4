/*
 * Shows either the welcome flow or a direct social sign-in, and registers an Android account once
 * that flow succeeds. onCreate initializes the SDK through CcdiClient, with a listener that
 * retries once on timeout, then starts the AccountApi page. onActivityResult maps the returned
 * code, calls addAccount to read the user name and ids from the same client, sets the activity
 * result and finishes. mBoundService is shared by the listener and addAccount, and
 * mAddAccountFailed carries addAccount's outcome back to onActivityResult.
 */
package com.galdador.c5music.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches the welcome or sign-in page through AccountApi and adds the signed-in account on success.
 */

public class WelcomePageActivity extends Activity {

    private static final String TAG = "WelcomePage";

    public static final String EXTRA_LAUNCH_SIGN_IN = "com.galdador.c5music.extras.LAUNCH_SIGN_IN";
    public static final String EXTRA_LOGIN_REASON = "com.galdador.c5music.extras.LOGIN_REASON";
    public static final int REQUEST_SHOW_WELCOME_PAGE = 0;
    public static final int REQUEST_SHOW_SIGNIN_PAGE = 1;
    /**
     * The first result code Android leaves free for app-defined use.
     */
    public static final int RESULT_SIGN_IN_LATER = RESULT_FIRST_USER;
    private AccountApi mAccountApi;
    private CcdiClient mBoundService;
    /**
     * Taken from the manual-add extra in onCreate. When it is true and a user is already signed
     * in, the activity finishes at once. It also turns off the banner in launchCCMWelcomeActivity.
     */
    boolean mIsManualAddAccount = false;

    /**
     * Allows exactly one retry. The first -1 result calls initSDK again and sets this flag, so a
     * second -1 only logs. onDestroy clears it.
     */
    private boolean mIsInitSDKTimeout = false;
    private boolean mOnlySignIn = false;
    /**
     * Set only by addAccount when the user name or either id is missing. onActivityResult then
     * reports RESULT_CANCELED instead of RESULT_OK.
     */
    private boolean mAddAccountFailed = false;
    private CcdiClient.OnSDKInitListener mSdkInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            L.i(TAG, "CcdiClient initSDK result is " + result);
            // Returning here means a closing activity starts no retry and shows no dialog.
            if (isFinishing()) {
                L.w(TAG, "on sdk result but activity is finishing!");
                return;
            } else if (result == -2) {
                Log.e(TAG, "invalid title ID");
            } else if (result == -1) {
                // Example: -1 arrives, the flag is false, initSDK runs again and the flag becomes
                // true. If another -1 follows, it takes the else branch and only logs.
                if (!mIsInitSDKTimeout) {
                    Log.w(TAG, "sdk init timeout, init again");
                    try {
                        mBoundService.initSDK(mSdkInitListener, false);
                    } catch (AcerCloudIllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                    // The flag is set even if the retry threw, so a failed retry still counts as
                    // the single retry.
                    mIsInitSDKTimeout = true;
                } else {
                    Log.e(TAG, "sdk init timeout!!");
                }
            } else if (result == -8) {
                MusicFragActivity.showStoragePermissionDeniedDialog(WelcomePageActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i(TAG);


        // The field changes only when the extra is present; otherwise it stays false.
        if (getIntent().hasExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT")) mIsManualAddAccount = getIntent()
                .getBooleanExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT", false);

        // On this path the SDK is never initialized and mBoundService stays null, which is why
        // onDestroy checks it.
        if (mIsManualAddAccount && Sys.isSignedInAcerCloud(getApplicationContext())) {
            Toast.makeText(WelcomePageActivity.this, R.string.message_cannot_add_account, Toast.LENGTH_LONG).show();
            finish();
        } else {
            mBoundService = new CcdiClient(this);
            try {
                // Exceptions are only printed, so AccountApi setup below still runs after a failed
                // init.
                mBoundService.initSDK(mSdkInitListener, false);
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }

            mAccountApi = new AccountApi(this);

            // This extra chooses between social login with request code 1 and the welcome page
            // with request code 0. Both results return through onActivityResult, which ignores the
            // request code.
            mOnlySignIn = getIntent().getBooleanExtra(EXTRA_LAUNCH_SIGN_IN, false);
            if (mOnlySignIn) {
                int loginReason = getIntent().getIntExtra(EXTRA_LOGIN_REASON, 0);
                mAccountApi.loginWithSocialProvider(REQUEST_SHOW_SIGNIN_PAGE, loginReason);
            } else {
                launchCCMWelcomeActivity();
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mBoundService != null) {
                // Deinitializes only a client that onCreate actually created.
                mBoundService.deInitSDK();
            }
            mIsInitSDKTimeout = false;
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.i(TAG, "");

    }


    @Override
    protected void onResume() {
        super.onResume();
        L.i(TAG, "");


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Code 194 is handled like RESULT_OK and rewritten to it, so callers see only OK or
        // CANCELED here. Example: 194 becomes RESULT_OK and runs addAccount; if that sets
        // mAddAccountFailed, the result becomes RESULT_CANCELED. Any other code, such as 0, is
        // passed through and no account is added.
        if (resultCode == RESULT_OK || resultCode == 194) {
            resultCode = RESULT_OK;
            addAccount();
            if (mAddAccountFailed) resultCode = RESULT_CANCELED;
        }
        setResult(resultCode);
        finish();
    }


    private void launchCCMWelcomeActivity() {
        boolean showWelcomeBanner = true;
        ArrayList<AccountApi.BannerItem> bannerItemArrayList = new ArrayList<>();
        {
            AccountApi.BannerItem imageBannerItem = new AccountApi.BannerItem();
            imageBannerItem.itemType = 0;
            imageBannerItem.icon_id = R.drawable.ic_music_logo;
            bannerItemArrayList.add(imageBannerItem);
        }

        {
            AccountApi.BannerItem textBannerItem1 = new AccountApi.BannerItem();
            textBannerItem1.itemType = 1;
            textBannerItem1.title_string_id = R.string.app_name;
            textBannerItem1.description_string_id = R.string.welcome_page_description1;
            bannerItemArrayList.add(textBannerItem1);
        }

        {
            AccountApi.BannerItem textBannerItem2 = new AccountApi.BannerItem();
            textBannerItem2.itemType = 1;
            textBannerItem2.title_string_id = R.string.welcome_page_title2;
            textBannerItem2.description_string_id = R.string.welcome_page_description2;
            bannerItemArrayList.add(textBannerItem2);
        }

        {
            AccountApi.BannerItem textBannerItem3 = new AccountApi.BannerItem();
            textBannerItem3.itemType = 1;
            textBannerItem3.title_string_id = R.string.welcome_page_title3;
            textBannerItem3.description_string_id = R.string.welcome_page_description3;
            bannerItemArrayList.add(textBannerItem3);
        }

        mAccountApi.showWelcome(REQUEST_SHOW_WELCOME_PAGE, mIsManualAddAccount ? false : showWelcomeBanner, bannerItemArrayList);

    }



    /**
     * Reads the user name, user id and device id from the SDK client, then stores them as a new
     * Android account with the ids in its user data.
     */
    private void addAccount() {
        boolean isAccountValid = Sys.isSignedInAcerCloud(getApplicationContext());

        // If a user is already signed in, nothing happens and mAddAccountFailed stays false, so
        // the result stays RESULT_OK.
        if (!isAccountValid) {
            String acerId =  null;
            long accountId = 0;
            long deviceId = 0;
            // If one call throws, the later values keep null or 0, and the check below fails.
            try {
                acerId = mBoundService.getUserName();
                accountId = mBoundService.getUserId();
                deviceId = mBoundService.getDeviceId();
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }


            // All three must be present: a non-empty name and non-zero ids.
            if (!TextUtils.isEmpty(acerId) && accountId != 0 && deviceId != 0) {
                Account account = new Account(acerId, "com.galdador.accounts.ACERCLOUD");
                AccountManager am = AccountManager.get(getApplicationContext());
                JSONObject obj = new JSONObject();
                try {
                    // This builds a JSON object with USER_ID and DEVICE_ID keys, stored as a
                    // string under the shared-account extra key.
                    obj.putOpt("USER_ID", accountId);
                    obj.putOpt("DEVICE_ID", deviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle userData = new Bundle();
                if (obj != null) userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", obj.toString());

                // addAccountExplicitly returns false if the account cannot be added, for example
                // when it already exists. That outcome is only logged and does not set
                // mAddAccountFailed.
                boolean accountCreated = am.addAccountExplicitly(account, null, userData);

                // The flag and preference below are updated whether or not the account was
                // created.
                Sys.setSignInLater(getApplicationContext(), false);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit() writes the preference synchronously before the activity finishes.
                pref.edit().putBoolean("com.galdador.acermvplib.PREFERENCE_CCD_EVENT_REMOVE_ACCOUNT", true).commit();
                Log.i(TAG, "addAccount() accountCreated = " + accountCreated);
            } else {
                L.e(TAG, "necessary information is invalid.");
                mAddAccountFailed = true;
            }
        }
    }


}
