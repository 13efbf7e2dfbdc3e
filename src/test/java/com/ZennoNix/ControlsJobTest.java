/*
 * Taps a row, then drives the pause, play, next and previous buttons, the seek bar and the stop
 * menu item. After each step it checks both the service state and what the screen shows for it.
 * click performs a step and assertShows checks the result. The screen under test comes from the
 * parameterized runner.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** A tapped track plays, and the music controls drive the service and show what it does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ControlsJobTest extends ScreenJobTest {

    public ControlsJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    /**
     * Settling after the click lets the service call and the UI update it triggers run before the
     * next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Exactly one of the play and pause buttons is VISIBLE and the other GONE, depending on
     * playing. The title must mirror the service's now-playing text, and the row's marker must
     * show the playing or paused string.
     */
    private void assertShows(int row, boolean playing) {
        awaitTrack(row, playing);
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(audio().getNowPlayingText(), ScreenHost.text(activity, R.id.track_title));
        assertEquals(activity.getString(playing ? R.string.row_marker_playing : R.string.row_marker_paused),
                ((android.widget.TextView) ScreenHost.row(activity, row).findViewById(R.id.row_marker)).getText());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        open(null);
        int row = rowOf("remote");
        ScreenHost.row(activity, row).performClick();
        host.settle();
        assertShows(row, true);
        // The total time is shown as minutes:seconds, so 65 s reads 1:05.
        assertEquals("1:05", ScreenHost.text(activity, R.id.time_total));

        click(R.id.pause);
        assertShows(row, false);
        click(R.id.play);
        assertShows(row, true);
        // next and prev move one row each way, so a row must exist after the remote row.
        click(R.id.next);
        assertShows(row + 1, true);
        click(R.id.prev);
        assertShows(row, true);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. Progress is
        // in milliseconds, so 30000 must become position 30000 and read 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, audio().getCurrentPosition());
        assertEquals("0:30", ScreenHost.text(activity, R.id.time_current));

        chooseOption(R.id.stop);
        host.await("playback stops", () -> audio().isStopped());
        // After stop, the play button is back and the elapsed time resets to 0:00.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", ScreenHost.text(activity, R.id.time_current));
    }
}
