package com.galdador.c5music;

import android.os.Environment;
import android.widget.ListView;

import com.galdador.c5music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.MediaFolder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startListsTheDeviceSongs() throws Exception {
        Music music = new Music("device");
        music.add("a.wav", "Alpha", "Ann", "First", "Rock", 1, 3);
        music.add("b.wav", "Beta", "Ann", "First", "Rock", 2, 3);
        music.add("c.wav", "Gamma", "Bob", "Second", "Jazz", 1, 3);
        System.setProperty(MediaFolder.DEVICE, music.dir().getPath());
        Host.install();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(3000);
        ListView list = c.get().findViewById(android.R.id.list);
        System.out.println("list " + list);
    }
}
