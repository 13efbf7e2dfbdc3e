/*
 * Chooses shuffle and repeat options from the options menu and checks two effects of each. One is
 * the value stored in the com.ZennoNix.AudioActivity shared preferences; the other is the
 * indicator button's look. The shuffle indicator is judged by its color filter: it must equal the
 * play button's filter when shuffle is on and differ when it is off. The repeat indicator is
 * judged by the drawable resource it was created from.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The shuffle and repeat menus set the mode, its indicator and the stored preference. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModesJobTest extends ScreenJobTest {

    public ModesJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    private String stored(String key) {
        // Returns null when the key was never written, so a menu choice that stores nothing fails
        // the assertion instead of matching a default.
        return activity.getSharedPreferences("com.ZennoNix.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void shuffleMenu() {
        open(null);
        ImageButton play = activity.findViewById(R.id.play);
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        chooseOption(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void repeatMenu() {
        open(null);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        chooseOption(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
}
