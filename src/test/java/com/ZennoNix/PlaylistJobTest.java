package com.ZennoNix;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The launcher opens the screen and its list shows the playlist's tracks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistJobTest extends ScreenJobTest {

    public PlaylistJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsPlaylist() {
        open(null);
    }
}
