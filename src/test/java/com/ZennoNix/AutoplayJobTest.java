/*
 * Runs three launch cases against the screen class the parameterized runner passes to
 * ScreenJobTest: a launch whose intent carries the AutoPlayTrack extra, the same launch stopped
 * and then recreated, and a launch with no intent. Each test opens the screen first, then waits
 * for the audio service to report the expected track state rather than asserting at once.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * A launch asks for a track to play (the AutoPlayTrack extra); a plain launch plays the first on the
 * screens that start playback by themselves, and nothing on the others.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AutoplayJobTest extends ScreenJobTest {

    public AutoplayJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void theLaunchExtraPicksTheTrack() {
        open(new Intent().putExtra("AutoPlayTrack", rowOf("remote")));
        awaitTrack(rowOf("remote"), true);
        assertEquals(audio().getNowPlayingText(), ScreenHost.text(activity, R.id.track_title));
    }

    @Test
    public void recreationLeavesTheStoppedLaunchTrackStopped() {
        open(new Intent().putExtra("AutoPlayTrack", rowOf("remote")));
        awaitTrack(rowOf("remote"), true);
        shadowOf(activity).clickMenuItem(R.id.stop);
        // Waiting for the stop to take effect first keeps the recreate from racing it.
        host.await("playback stops", () -> audio().isStopped());
        controller.recreate();
        // recreate() replaces the instance, so the field is refreshed before the helpers read
        // views from it.
        activity = controller.get();
        host.await("the playlist shows", () -> ScreenHost.rows(activity).equals(expectedTitles()));
        // Settling after the rows show gives a wrongly restarted launch track the chance to start
        // before the stopped state is asserted.
        host.settle();
        assertTrue(audio().isStopped());
    }

    @Test
    public void aPlainLaunchPlaysTheFirstTrack() {
        open(null);
        // Only screens listed as auto-start are expected to play row 0 on a plain launch; every
        // other screen must stay silent.
        if (ScreenHost.autoStartScreens().contains(screen)) {
            awaitTrack(0, true);
        } else {
            assertFalse(audio().isPlaying());
        }
    }
}
