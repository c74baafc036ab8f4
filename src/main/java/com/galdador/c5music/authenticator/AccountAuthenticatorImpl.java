/*
 * Acts as the system account manager's authenticator for a single account type, answering each
 * request with a result bundle. An add request for that type returns an intent for the sign-in
 * screen and carries the caller's response handle, so the outcome can be reported back from there.
 * Confirming credentials only checks whether the account is registered in the list that
 * AccountUtils returns. Token and credential requests get error bundles built by error(). Feature
 * checks succeed only when no feature is asked for.
 */
package com.galdador.c5music.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.utility.AccountUtils;

/**
 * Account authenticator for account type com.galdador.accounts.ACERCLOUD. Adding an account
 * opens the sign-in of WelcomePageActivity, which adds the account itself once signed in.
 * The account holds no password and no auth tokens.
 */
public class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

    public static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";

    private final Context mContext;

    public AccountAuthenticatorImpl(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // A mismatched type gets an error bundle instead of an intent, so the account manager
        // reports the failure to its caller and no screen is started.
        if (!ACCOUNT_TYPE.equals(accountType)) {
            return error(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "unknown account type " + accountType);
        }
        // The same extras as AccountUtils.login: a manual add that goes straight to sign-in.
        Intent intent = new Intent(mContext, WelcomePageActivity.class);
        intent.putExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT", true);
        intent.putExtra(WelcomePageActivity.EXTRA_LAUNCH_SIGN_IN, true);
        intent.putExtra(WelcomePageActivity.EXTRA_LOGIN_REASON, 0);
        // The response travels with the intent so the launched activity can finish the request
        // with the account manager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        Bundle result = new Bundle();
        // No password is checked: the result is true exactly when the account is among the
        // registered accounts of this type.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, isKnown(account));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // Since the account holds no tokens, a token request gets an unsupported-operation error
        // bundle and is never answered with a token.
        return error(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no auth tokens");
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return error(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no credentials");
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // The supported feature set is empty, so a null or empty request gives true and any named
        // feature, e.g. {"x"}, gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    private boolean isKnown(Account account) {
        // Matching uses Account.equals, which compares name and type; a null account or a null
        // array gives false.
        Account[] accounts = AccountUtils.getAcerCloudAccounts(mContext);
        if (account != null && accounts != null) {
            for (Account a : accounts) {
                if (a.equals(account)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both the code and the message go into the bundle, which the account manager reads as a
     * failed request.
     */
    private static Bundle error(int code, String message) {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, code);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        return result;
    }
}
