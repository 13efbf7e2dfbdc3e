/*
 * Opens the screen with nothing started and chooses the go-to-current-track option. The latest
 * toast must then carry the no-current-track string, because no track has been played.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** "Go to current track" answers with its message. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GotoCurrentTrackJobTest extends ScreenJobTest {

    public GotoCurrentTrackJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void gotoCurrentTrack() {
        open(null);
        chooseOption(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
