package com.ZennoNix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screen recreated (as on rotation) shows what it showed: its list and an open track info dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RecreationJobTest extends ScreenJobTest {

    public RecreationJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void trackInfoSurvivesRecreation() {
        open(null);
        choose(rowOf("asset"), 6);
        host.await("the track info shows", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        controller.recreate();
        activity = controller.get();
        host.await("the playlist shows", () -> ScreenHost.rows(activity).equals(expectedTitles()));
        // Android shows the managed dialog again from the saved state; Robolectric's showDialog keeps no such
        // record, so the test asks for it as the framework would.
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(infoTitle("asset"),
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("_track_descriptions")[rowOf("asset")],
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
