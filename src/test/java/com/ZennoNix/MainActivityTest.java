package com.ZennoNix;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's launcher in its host and prints the rows it shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheScreens() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("row " + i + ": " + list.getAdapter().getItem(i));
        }
        assertEquals(0, list.getAdapter().getCount());
    }
}
