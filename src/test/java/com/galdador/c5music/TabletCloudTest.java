package com.galdador.c5music;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.aop.serviceclient.CloudPc;
import com.galdador.c5music.activity.ImportMusicActivity;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.WelcomePageActivity;
import com.galdador.c5music.function.component.FragItemObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A tablet signed in to the cloud, whose library holds the device's and the cloud PC's albums. */
@RunWith(RobolectricTestRunner.class)
public class TabletCloudTest {
    /** Signs in on the welcome page (an earlier run), then starts on a tablet and skips the import page. */
    static MainActivity start() throws Exception {
        Music device = new Music("device");
        device.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        device.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        Music cloud = new Music("cloud");
        cloud.add("c.wav", "Cirrus", "Ann", "Sky", "Jazz", 1, 3);
        System.setProperty(MediaFolder.DEVICE, device.dir().getPath());
        System.setProperty(MediaFolder.CLOUD_PC, cloud.dir().getPath());
        RuntimeEnvironment.setQualifiers(TabletTest.TABLET);
        Host.install();
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        IntentForResult s = shadowOf(welcome).getNextStartedActivityForResult();
        SignInActivity page = Robolectric.buildActivity(SignInActivity.class, s.intent).setup().get();
        find(page.getWindow().getDecorView(), EditText.class, null).setText("Pat");
        find(page.getWindow().getDecorView(), Button.class, "Sign in").performClick();
        Host.settle(300);
        shadowOf(welcome).receiveResult(s.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Host.settle(300);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(3000);
        // The import page comes over MainActivity; "Skip" answers it and MainActivity gets the result.
        IntentForResult r = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ImportMusicActivity.class.getName(), r.intent.getComponent().getClassName());
        main.pause().stop();
        Activity imports = Robolectric.buildActivity(ImportMusicActivity.class, r.intent).setup().get();
        Host.settle(2000);
        imports.findViewById(R.id.manual_import_skip).performClick();
        Host.settle(300);
        main.restart();
        shadowOf(main.get()).receiveResult(r.intent, shadowOf(imports).getResultCode(), null);
        main.resume();
        Host.settle(3000);
        return main.get();
    }

    static <V extends View> V find(View v, Class<V> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anArtistsAlbumHeadersEachKeepTheirAlbumsSource() throws Exception {
        MainActivity a = start();
        TabletTest.drawer(a, 5);
        assertEquals("Ann | 2 albums | 3 songs", Screen.rows(TabletTest.list(a)).get(0));
        TabletTest.tap(TabletTest.list(a), 0);
        AbsListView l = TabletTest.list(a);
        assertEquals(Arrays.asList("First , 2 songs , 00:06", "Alpha | Rock | 00:03", "Beta | Rock | 00:03", "", "",
                "Sky , 1 song , 00:03", "Cirrus | Jazz | 00:03"), Screen.rows(l).subList(0, 7));
        assertEquals(1, ((FragItemObj.PlayerAudioInfo) l.getAdapter().getItem(0)).source);
        assertEquals(2, ((FragItemObj.PlayerAudioInfo) l.getAdapter().getItem(5)).source);
    }

    @Test
    public void playingAFoundAlbumWhileTheCloudPcSleepsPlaysItOnceItWakes() throws Exception {
        MainActivity a = start();
        CloudPc.setAwake(a, false);
        SearchTest.openSearch(a);
        SearchTest.type(a, "Sk");
        assertEquals(Arrays.asList("Albums , 1 item", "Sky | 1 song"), Screen.rows(SearchTest.results(a)));
        SearchTest.menu(SearchTest.results(a), 1, "Play");
        assertEquals("Cirrus", TabletTest.playing());
    }
}
