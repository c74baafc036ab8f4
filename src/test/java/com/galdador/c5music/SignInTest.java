/*
 * Drives the app's account flows end to end under Robolectric. The tests start MainActivity signed
 * out, signed in, or with an account of this type already on the device. They then walk the
 * welcome, sign-in, confirm or settings screens by hand and check the accounts, the drawer,
 * playback and the home widget. The helpers at the bottom pass results between screens in device
 * order: open builds the started screen from its recorded intent, returnResult hands its result to
 * the caller, and uncover restarts, feeds and resumes MainActivity. Folder settings are system
 * properties that outlive a test, so the @After method clears them.
 */
package com.galdador.c5music;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galdador.android_services.CcdiService;
import com.galdador.aop.accounts.SignInActivity;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.authenticator.AuthenticatorService;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, the welcome page's choices, account confirm, sign-out and unlink, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Account type under which accounts() counts the app's accounts and the authenticator is asked
     * to add one.
     */
    private static final String TYPE = "com.galdador.accounts.ACERCLOUD";
    /**
     * Moves MainActivity through pause, stop, restart and resume by hand, because each screen here
     * is built by its own controller and nothing else drives the one behind it.
     */
    private static final Instrumentation INS = InstrumentationRegistry.getInstrumentation();

    /** The folders a case sets outlive it: the next starts with none. */
    @After
    public void noFolders() {
        System.clearProperty(MediaFolder.DEVICE);
        System.clearProperty(MediaFolder.CLOUD_PC);
    }

    @Test
    public void signingInOnTheWelcomePageAddsTheAccountAndTheDrawerShowsTheName() throws Exception {
        // Enter a name, tap Sign in, then expect exactly one account of TYPE under that name.
        MainActivity main = answerWelcome("Dana Reed", "Sign in");
        Account[] accounts = accounts();
        assertEquals(1, accounts.length);
        assertEquals("Dana Reed", accounts[0].name);
        // The account's shared user data is a JSON object whose USER_ID and DEVICE_ID must equal
        // what a fresh CcdiClient reports, tying the stored account to the SDK session.
        JSONObject ids = new JSONObject(AccountManager.get(main).getUserData(accounts[0],
                "com.galdador.ccd.extra.ACCOUNT_SHARED"));
        CcdiClient sdk = new CcdiClient(main);
        assertEquals(sdk.getUserId(), ids.getLong("USER_ID"));
        assertEquals(sdk.getDeviceId(), ids.getLong("DEVICE_ID"));
        assertEquals("Dana Reed", drawerRow(main, 0));
        // A non-null CcdiService from Host.running shows that signing in started the service.
        assertNotNull("playlist sync started", Host.running(CcdiService.class));
    }

    @Test
    public void addingAnAccountWhileSignedInIsRefused() throws Exception {
        MainActivity main = answerWelcome("Dana Reed", "Sign in");
        // Android's account settings ask the app's authenticator for another account of its type.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // One-slot array lets the anonymous callback hand its Bundle back; the test reads it right
        // after addAccount returns, so the reply must arrive before then.
        final Bundle[] reply = new Bundle[1];
        // Builds the authenticator service, binds it with the authenticator action and asks it to
        // add a TYPE account with no token type, features or options.
        IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticatorService.class, bind)
                .create().get().onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle result) {
                        reply[0] = result;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int code, String message) {
                        throw new AssertionError(message);
                    }
                }, TYPE, null, null, new Bundle());
        // The authenticator answers with an intent for the welcome page. Opened while an account
        // exists, the page must finish at once, start nothing, show the cannot-add toast and leave
        // one account.
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class,
                (Intent) reply[0].getParcelable(AccountManager.KEY_INTENT)).setup().get();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.message_cannot_add_account), ShadowToast.getTextOfLatestToast());
        assertEquals(1, accounts().length);
    }

    @Test
    public void laterSkipsTheWelcomePageOnTheNextStart() {
        // A second launch must not ask for the welcome page again, so the Later choice is kept
        // between starts.
        MainActivity main = answerWelcome(null, "Later");
        assertFalse(main.isFinishing());
        assertNull("no second welcome page", shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(Host.launch(MainActivity.class)).getNextStartedActivityForResult());
    }

    @Test
    public void quitClosesTheApp() {
        // Quit finishes MainActivity itself, not only the welcome page.
        MainActivity main = answerWelcome(null, "Quit");
        assertTrue(main.isFinishing());
        assertNull("no second welcome page", shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void theDrawersAccountRowSignsInAndTheDeviceSongPlayingStops() throws Exception {
        // Two device songs, Alpha then Beta, 3 s each; Back on the welcome page leaves the app
        // signed out, so they are listed.
        Steps.songs("device", MediaFolder.DEVICE, 3, 3);
        MainActivity main = answerWelcome(null, null);
        playWithTheWidget(main, 0, "Alpha");
        // Drawer row 0 is the account row; tapped while signed out, it opens the welcome page
        // under REQUEST_CODE_CCM_SIGN_IN.
        Steps.drawer(main, 0, 0);
        WelcomePageActivity welcome = open(main, WelcomePageActivity.class, MainActivity.REQUEST_CODE_CCM_SIGN_IN);
        // From the drawer, the welcome page goes straight to sign-in under
        // REQUEST_SHOW_SIGNIN_PAGE, and that page offers no Later button.
        SignInActivity page = open(welcome, SignInActivity.class, WelcomePageActivity.REQUEST_SHOW_SIGNIN_PAGE);
        assertNull("the sign-in page alone", find(page, Button.class, "Later"));
        find(page, EditText.class, null).setText("Eve Stone");
        find(page, Button.class, "Sign in").performClick();
        returnResult(welcome, page);
        uncover(main, welcome);
        assertEquals("Eve Stone", drawerRow(main, 0));
        // Signing in must stop the song that was playing from the device folder.
        assertNoSong();
    }

    @Test
    public void signingOutInSettingsStopsTheCloudSongAndTheNextStartListsTheDevicesSongs() throws Exception {
        // Device folder holds Alpha and Beta; the cloud-PC folder holds Cirrus and Delta.
        Steps.folders();
        // Signed in, the import page skipped, 3 s waits; row 2 is then Cirrus, a cloud song.
        MainActivity main = Steps.startSignedIn(R.id.manual_import_skip, 3000).get();
        playWithTheWidget(main, 2, "Cirrus");
        signOut(main);
        assertNoSong();
        // After sign-out, the next start lists only the device's two songs.
        assertEquals("[Alpha, Beta]", startAgain());
    }

    @Test
    public void aTabletSignedOutInSettingsListsTheDevicesSongsOnTheNextStart() throws Exception {
        Steps.folders();
        // Tablet qualifiers are set before the app starts, so the tablet layout is used; sign-out
        // must still leave only the device songs.
        RuntimeEnvironment.setQualifiers(Steps.TABLET);
        signOut(Steps.startSignedIn(R.id.manual_import_skip, 3000).get());
        assertEquals("[Alpha, Beta]", startAgain());
    }

    @Test
    public void confirmingTheDevicesAccountSignsTheAppInAndGoesOn() {
        // An account of TYPE already exists, so MainActivity asks for AccountConfirmActivity
        // instead of the welcome page.
        MainActivity main = startWithAnotherAppsAccount();
        AccountConfirmActivity confirm = open(main, AccountConfirmActivity.class, MainActivity.REQUEST_ACCOUNT_CONFIRM);
        find(confirm, Button.class, main.getString(android.R.string.yes)).performClick();
        // Yes opens the sign-in page under request code 1, with the account's name already filled
        // in.
        SignInActivity page = open(confirm, SignInActivity.class, 1);
        assertEquals("Dana Reed", find(page, EditText.class, null).getText().toString());
        find(page, Button.class, "Sign in").performClick();
        returnResult(confirm, page);
        uncover(main, confirm);
        assertFalse(main.isFinishing());
        assertNull("no second confirm page", shadowOf(main).getNextStartedActivityForResult());
        // Once signed in, MainActivity must have registered its SDK event listener.
        assertTrue("the SDK is up", listensToTheSdk(main));
        assertEquals("Dana Reed", drawerRow(main, 0));
    }

    @Test
    public void decliningTheDevicesAccountClosesTheApp() {
        MainActivity main = startWithAnotherAppsAccount();
        AccountConfirmActivity confirm = open(main, AccountConfirmActivity.class, MainActivity.REQUEST_ACCOUNT_CONFIRM);
        // No closes the whole app, not only the confirm page.
        find(confirm, Button.class, main.getString(android.R.string.no)).performClick();
        uncover(main, confirm);
        assertTrue(main.isFinishing());
        assertNull("no second confirm page", shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void anUnlinkedDeviceRemovesTheAccountStopsTheSongAndRestarts() throws Exception {
        Steps.folders();
        MainActivity main = answerWelcome("Dana Reed", "Sign in");
        assertTrue(listensToTheSdk(main));
        playWithTheWidget(main, 0, "Alpha");
        // The listener MainActivity registered with CcdiClient, read from its private field so the
        // test can raise an SDK event on it.
        final CcdiClient.OnEventCallbackListener listener =
                ReflectionHelpers.getField(main, "mOnCcdiClientEventCallbackListener");
        // The SDK reports the session change from its own thread.
        Thread sdk = new Thread(() -> {
            try {
                listener.onUserSessionChange(new UserSession(3));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
        sdk.start();
        // join waits for the callback to return; settle then lets the main thread act on it, after
        // which a dialog must be showing.
        sdk.join();
        Host.settle(300);
        // Confirming the dialog must remove the account, stop playback and finish MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        assertEquals(0, accounts().length);
        assertNoSong();
        assertTrue(main.isFinishing());
        Intent restart = Steps.next(main, MainActivity.class, -1).intent;
        // The restart intent carries exactly NEW_TASK and CLEAR_TASK, so it replaces the task
        // instead of stacking on it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Host.settle(1000);
        // With no account left, the fresh start asks for the welcome page.
        Steps.next(fresh, WelcomePageActivity.class, MainActivity.REQUEST_SHOW_WELCOME_PAGE);
    }

    /** Starts signed out, types name (if any) on the welcome page and taps the button (null: Back). */
    private static MainActivity answerWelcome(String name, String button) {
        Host.install();
        MainActivity main = Host.launch(MainActivity.class);
        WelcomePageActivity welcome = open(main, WelcomePageActivity.class, MainActivity.REQUEST_SHOW_WELCOME_PAGE);
        // The welcome page opens the sign-in page at once, under its own REQUEST_SHOW_WELCOME_PAGE
        // code.
        SignInActivity page = open(welcome, SignInActivity.class, WelcomePageActivity.REQUEST_SHOW_WELCOME_PAGE);
        if (name != null) {
            find(page, EditText.class, null).setText(name);
        }
        if (button == null) {
            page.onBackPressed();
        } else {
            find(page, Button.class, button).performClick();
        }
        // Results go back in stack order: sign-in to welcome first, then welcome to MainActivity.
        returnResult(welcome, page);
        uncover(main, welcome);
        return main;
    }

    /** Taps the song of that row, which plays, and places the home widget, which shows it. */
    private static void playWithTheWidget(MainActivity main, int row, String title) {
        Steps.tapSong(main, row);
        assertEquals(title, Steps.song(title));
        // The widget's texts begin with the title and a " | " separator, so only the title is
        // fixed.
        assertTrue(Screen.texts(Steps.placeWidget()).startsWith(title + " | "));
    }

    /** The player service stopped and forgot the song, and the home widget shows none. */
    private static void assertNoSong() {
        assertNull(Steps.song());
        String unknown = RuntimeEnvironment.getApplication().getString(R.string.dialog_detail_unknown);
        // The first two widget texts must both be the unknown placeholder; the full texts serve as
        // the failure message.
        assertTrue(Screen.texts(Steps.widget()), Screen.texts(Steps.widget()).startsWith(unknown + " | " + unknown));
    }

    /** Settings (the drawer's row) > Account > Sign out, then Back to the app. */
    private static void signOut(MainActivity main) {
        // Drawer row 6 opens settings.
        Steps.drawer(main, 6, 0);
        SettingsDashboardActivity settings = open(main, SettingsDashboardActivity.class,
                MainActivity.REQUEST_CODE_SETTINGS_ACTIVITY);
        find(settings, Button.class, "Account").performClick();
        find(settings, Button.class, "Sign out").performClick();
        // Back closes settings, so uncover can return its result.
        settings.onBackPressed();
        uncover(main, settings);
    }

    /** The user leaves the app and opens it again: the titles of the songs it lists once synced. */
    private static String startAgain() {
        // Destroying the earlier main screen and installing again makes the new launch a fresh
        // start.
        Steps.leave();
        Host.install();
        MainActivity main = Host.launch(MainActivity.class);
        // Waits up to 10 s, since the list fills only once syncing is done.
        Host.settleUntil(() -> Steps.titles(main).equals("[Alpha, Beta]"), 10000);
        return Steps.titles(main);
    }

    private static MainActivity startWithAnotherAppsAccount() {
        Host.install();
        // Another app of the maker signed the device in: the account is there, this app's SDK session is not.
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account("Dana Reed", TYPE), null, null);
        return Host.launch(MainActivity.class);
    }

    // The SDK stand-in's event queue holds the listener the app registers once the SDK is up.
    private static boolean listensToTheSdk(MainActivity main) {
        List<?> queue = ReflectionHelpers.getStaticField(CcdiClient.class, "sEventListeners");
        return queue.contains(ReflectionHelpers.getField(main, "mOnCcdiClientEventCallbackListener"));
    }

    /** Opens the screen from started for a result; MainActivity behind it pauses and stops, as on a device. */
    private static <T extends Activity> T open(Activity from, Class<T> cls, int requestCode) {
        IntentForResult r = Steps.next(from, cls, requestCode);
        // Other callers stay resumed; their results reach them through returnResult without a
        // lifecycle pass.
        if (from instanceof MainActivity) {
            INS.callActivityOnPause(from);
            INS.callActivityOnStop(from);
        }
        // The new screen is built from the recorded intent and taken through create, start and
        // resume.
        T activity = Robolectric.buildActivity(cls, r.intent).setup().get();
        Host.settle(300);
        return activity;
    }

    /** The screen over MainActivity finished: MainActivity restarts, gets the result and resumes. */
    private static void uncover(Activity main, Activity finished) {
        // Restart, start, result, then resume: on a device, onActivityResult comes before
        // onResume.
        INS.callActivityOnRestart(main);
        INS.callActivityOnStart(main);
        returnResult(main, finished);
        INS.callActivityOnResume(main);
        Host.settle(2000);
    }

    private static void returnResult(Activity caller, Activity finished) {
        // Fails with the screen's name if it never called finish.
        assertTrue(finished.getClass().getSimpleName() + " still open", finished.isFinishing());
        // receiveResult finds the request code by this intent, so it must be the intent the caller
        // started.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.settle(300);
    }

    private static Account[] accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE);
    }

    private static String drawerRow(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Builds the row fresh from the adapter, so it reflects current data whether or not the
        // list has laid out.
        return Screen.texts(drawer.getAdapter().getView(position, null, drawer));
    }

    private static <V extends View> V find(Object at, Class<V> cls, String text) {
        // Starts at the activity's decor view or at the given view, and searches depth first,
        // returning the first match.
        View v = at instanceof Activity ? ((Activity) at).getWindow().getDecorView() : (View) at;
        // A text filter casts to Button, so text may only be given with Button or a subclass; null
        // text matches the first view of the class.
        if (cls.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) {
            return cls.cast(v);
        }
        // The loop condition also ends the search at leaf views, which have no children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
