/*
 * Exposes the account authenticator's binder only when bound with AccountManager's authenticator
 * action, and any other bind intent receives null. The authenticator is built lazily on the first
 * such bind and reused afterwards.
 */
package com.galdador.c5music.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private AccountAuthenticatorImpl mAuthenticator = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            ret = getAuthenticator().getIBinder();
        }
        return ret;
    }
    
    private AccountAuthenticatorImpl getAuthenticator() {
        if (mAuthenticator == null) {
            mAuthenticator = new AccountAuthenticatorImpl(this);
        }
        return mAuthenticator;
    }
}
