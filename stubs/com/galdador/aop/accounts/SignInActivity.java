/*
 * Stand-in screen of the maker's sign-in service (opened by AccountApi): a name field and "Sign in",
 * plus "Later" (result 195) and "Quit" (result 196) on the welcome page. Signing in records the user
 * (name, an id derived from the name, this device's id) that CcdiClient and AccountApi report, and
 * answers RESULT_OK. Back answers RESULT_CANCELED. The session ends when the device's cloud account
 * is removed (CcdiClient watches it), and the cloud PC found for it goes with it.
 */
package com.galdador.aop.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdador.aop.util.GlobalPreferencesManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public class SignInActivity extends Activity {
    static final String EXTRA_WELCOME = "com.galdador.aop.accounts.extra.WELCOME";
    static final String EXTRA_NAME = "com.galdador.aop.accounts.extra.NAME";
    static final String EXTRA_BANNER_TYPES = "com.galdador.aop.accounts.extra.BANNER_TYPES";
    static final String EXTRA_BANNER_ICONS = "com.galdador.aop.accounts.extra.BANNER_ICONS";
    static final String EXTRA_BANNER_TITLES = "com.galdador.aop.accounts.extra.BANNER_TITLES";
    static final String EXTRA_BANNER_DESCRIPTIONS = "com.galdador.aop.accounts.extra.BANNER_DESCRIPTIONS";

    public static final int RESULT_LATER = 195;
    public static final int RESULT_QUIT = 196;

    private static final String PREFS = "standin_cloud_signin";
    private static final String KEY_NAME = "user_name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_ID = "device_id";

    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);
        addBanner(page);

        TextView heading = new TextView(this);
        heading.setText("Sign in to the cloud");
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setPadding(0, pad, 0, pad / 2);
        page.addView(heading);

        mName = new EditText(this);
        mName.setHint("Name");
        mName.setSingleLine(true);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (name != null) {
            // signing in again: the account stays the same
            mName.setText(name);
            mName.setEnabled(false);
        }
        page.addView(mName);

        page.addView(button("Sign in", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        }));
        if (getIntent().getBooleanExtra(EXTRA_WELCOME, false)) {
            page.addView(button("Later", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_LATER);
                    finish();
                }
            }));
            page.addView(button("Quit", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_QUIT);
                    finish();
                }
            }));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        setResult(RESULT_CANCELED);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    // The caller's banner: its images and texts, by the caller's resource ids.
    private void addBanner(LinearLayout page) {
        int[] types = getIntent().getIntArrayExtra(EXTRA_BANNER_TYPES);
        int[] icons = getIntent().getIntArrayExtra(EXTRA_BANNER_ICONS);
        int[] titles = getIntent().getIntArrayExtra(EXTRA_BANNER_TITLES);
        int[] descriptions = getIntent().getIntArrayExtra(EXTRA_BANNER_DESCRIPTIONS);
        if (types == null || icons == null || titles == null || descriptions == null) {
            return;
        }
        for (int i = 0; i < types.length; i++) {
            try {
                if (types[i] == 0) {
                    ImageView image = new ImageView(this);
                    image.setImageResource(icons[i]);
                    page.addView(image);
                } else {
                    TextView title = new TextView(this);
                    title.setText(titles[i]);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    TextView description = new TextView(this);
                    description.setText(descriptions[i]);
                    page.addView(title);
                    page.addView(description);
                }
            } catch (Resources.NotFoundException e) {
                // a banner item whose resource is missing is left out
            }
        }
    }

    private void signIn() {
        String name = mName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            mName.setError("Enter a name");
            return;
        }
        long userId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits()
                & Long.MAX_VALUE;
        if (userId == 0) {
            userId = 1;
        }
        long deviceId = deviceId(this);
        prefs(this).edit().putString(KEY_NAME, name).putLong(KEY_USER_ID, userId)
                .putLong(KEY_DEVICE_ID, deviceId).commit();
        GlobalPreferencesManager.putLong(this, "cloud_user_id", userId);
        setResult(RESULT_OK);
        finish();
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The session ends with the device's account: the user and the cloud PC found for them are forgotten. */
    public static void signOut(Context context) {
        prefs(context).edit().remove(KEY_NAME).remove(KEY_USER_ID).commit();
        GlobalPreferencesManager.remove(context, "cloud_user_id", "cloud_pc_device_id", "cloud_pc_device_connection_state");
    }

    /** The signed-in user's name, or null when nobody has signed in. */
    public static String userName(Context context) {
        return prefs(context).getString(KEY_NAME, null);
    }

    /** The signed-in user's id (positive), or 0 when nobody has signed in. */
    public static long userId(Context context) {
        return prefs(context).getLong(KEY_USER_ID, 0);
    }

    /** This device's id (positive): from ANDROID_ID, else a random id kept from then on. */
    public static long deviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        long id = prefs.getLong(KEY_DEVICE_ID, 0);
        if (id != 0) {
            return id;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            id = Long.parseUnsignedLong(androidId, 16) & Long.MAX_VALUE;
        } catch (RuntimeException e) {
            id = 0;
        }
        while (id == 0) {
            id = new SecureRandom().nextLong() & Long.MAX_VALUE;
        }
        prefs.edit().putLong(KEY_DEVICE_ID, id).commit();
        return id;
    }
}
