/*
 * Stand-in for the maker's SDK class com.galdador.aop.service.callback.UserSession: a change of the
 * signed-in session, with its reason (3 = the device was unlinked).
 */
package com.galdador.aop.service.callback;

public class UserSession {
    private final int mReason;

    public UserSession(int reason) {
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }
}
