package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Share, from the options menu (what plays) and from a row's context menu (that track). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareJobTest extends ScreenJobTest {

    public ShareJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareWhatPlays() {
        open(new Intent().putExtra("AutoPlayTrack", rowOf("remote")));
        awaitTrack(rowOf("remote"), true);
        chooseOption(R.id.share);
        assertEquals("Listening to " + audio().getNowPlayingText() + " " + array("_track_files")[rowOf("remote")],
                shared());
    }

    @Test
    public void shareARow() {
        open(null);
        choose(rowOf("remote"), 4);
        assertEquals("Listening to " + array("_track_titles")[rowOf("remote")] + " "
                + array("_track_files")[rowOf("remote")], shared());
    }
}
