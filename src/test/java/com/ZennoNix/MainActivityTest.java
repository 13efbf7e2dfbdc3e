/*
 * Checks the launcher activity in two ways. Its list must have one row per screen that
 * ScreenHost.screens() returns, and clicking each row must start an activity whose title equals
 * that row's text. The first test prints the rows to standard output. The second creates a
 * ScreenHost before setting up any activity and finishes it once every row has been tried.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's launcher in its host, prints the rows it shows and opens each. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheScreens() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("row " + i + ": " + list.getAdapter().getItem(i));
        }
        assertEquals(ScreenHost.screens().size(), list.getAdapter().getCount());
    }

    @Test
    public void launcherOpensTheScreenItLists() throws ClassNotFoundException {
        ScreenHost host = new ScreenHost();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each click is read back at once with getNextStartedActivity, which removes the
            // intent from the queue, so each click pairs with its own started intent.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // The started class is resolved by name so the screen can be built with the exact
            // intent the launcher sent.
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // Building with the launcher's intent hands the screen whatever extras the launcher
            // put there.
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen, started).setup();
            host.settle();
            assertEquals(list.getItemAtPosition(i), opened.get().getTitle().toString());
            // Closing each screen before the next click keeps only one opened screen alive at a
            // time.
            opened.close();
        }
        host.finish();
    }
}
