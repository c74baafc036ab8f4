/*
 * Stand-in for the maker's base library class ConnectDeviceActivity: tells a signed-in user how
 * to link a cloud PC to the account, and closes.
 */
package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.os.Bundle;

import standin.Page;

public class ConnectDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Page.notice(this, "Connect a computer to your cloud account: install the cloud software on it and sign in "
                + "with the same account. Its music then appears here.");
    }
}
