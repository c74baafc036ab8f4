/*
 * Starts the app once, as a phone or, when the system property is set, as a landscape tablet. It
 * then prints the action bar, the drawer rows, each list under the details container with its row
 * count, the empty-state texts and any open dialogs, and saves a picture of the screen.
 */
package com.galdador.c5music;

import android.widget.AbsListView;
import android.widget.ListView;

import com.galdador.c5music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): launches MainActivity under Robolectric through the host, on a
 * phone or, with -Dc5music.tablet=true, a tablet, prints what the first screen shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("c5music.tablet")) {
            // The qualifiers are set before the host is installed and the activity launched, so
            // the first screen already uses the tablet layout.
            RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        }
        Host.install();
        // Host.launch builds the activity and settles it for up to 3000 ms before anything is
        // read.
        MainActivity activity = Host.launch(MainActivity.class);
        System.out.println("== " + (Boolean.getBoolean("c5music.tablet") ? "tablet" : "phone"));
        System.out.println("title: " + activity.getSupportActionBar().getTitle() + " | "
                + Screen.texts(activity.getSupportActionBar().getCustomView()));
        ListView drawer = activity.findViewById(R.id.left_drawer);
        System.out.println("drawer: " + String.join(" / ", Screen.rows(drawer)));
        // A screen may show several lists; each one is printed with its own rows.
        for (AbsListView list : Screen.lists(activity.findViewById(R.id.details))) {
            System.out.println("list (" + list.getCount() + " rows):");
            for (String row : Screen.rows(list)) {
                System.out.println("  " + row);
            }
        }
        System.out.println("no content: " + Screen.texts(activity.findViewById(R.id.no_content_wrapper)));
        for (String dialog : Screen.dialogs()) {
            System.out.println("dialog: " + dialog);
        }
        // A relative path, so the picture lands under the working directory of the test run.
        File png = new File("target/start.png");
        Screen.png(activity, png);
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
