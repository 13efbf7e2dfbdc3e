package com.ZennoNix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * An expandable playlist: loaded through its manager (open checks that), refreshed, and saved on stop
 * with the screen that owns it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableJobTest extends ScreenJobTest {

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
        String saved = new String(Files.readAllBytes(playlistFile().toPath()), "UTF-8");
        assertTrue(saved.contains("Expanded tone"));
        // A new process loads it with no expansion: the notification's screen comes from the file.
        assertTrue(saved.contains("\"ownerClassName\":\"" + screen.getName() + "\""));
    }
}
