package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

/** An expandable playlist: loaded through its manager (open checks that), refreshed, and saved on stop. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableJobTest extends ScreenJobTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return ScreenHost.screens();
    }

    public ExpandableJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    private File playlistFile() {
        return new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json");
    }

    @Test
    public void refreshExpandsAgain() {
        open(null);
        int fetched = ScreenHost.requestsOf(".m3u");
        chooseOption(R.id.refresh);
        host.await("the playlist is fetched again", () -> ScreenHost.requestsOf(".m3u") > fetched);
        host.await("the playlist shows", () -> ScreenHost.rows(activity).equals(expectedTitles()));
    }

    @Test
    public void stopSavesThePlaylist() throws Exception {
        open(null);
        assertTrue(playlistFile().delete());
        controller.pause().stop();
        host.settle();
        assertTrue(new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8").contains("Expanded tone"));
    }
}
