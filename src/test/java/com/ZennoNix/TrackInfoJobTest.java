/*
 * Drives the track-info dialog on each screen class the parameterized runner supplies, for an
 * asset, a tagged remote file and a stream. showInfo waits for the latest dialog to show its title
 * view and checks the description before each test reads its own fields. Remote tags are
 * registered with the shadow retriever before the dialog opens.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info from the row's context menu: an asset, a remote file and a stream, whose status may fail. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobTest extends ScreenJobTest {

    public TrackInfoJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    /** Shows the track info of the first track of the type; returns the dialog. */
    private Dialog showInfo(String type) {
        open(null);
        choose(rowOf(type), 6);
        // All three checks are needed: a dialog can exist before it shows, and its title view must
        // exist before its fields are read.
        host.await("the track info shows", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The type's row index is also the index into the descriptions array, so both must keep
        // the same order.
        assertEquals(array("_track_descriptions")[rowOf(type)], text(dialog, R.id.description_text));
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void anAssetShowsItsTitleAndDescription() {
        Dialog dialog = showInfo("asset");
        assertEquals(infoTitle("asset"), text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aRemoteFileShowsItsTitleDescriptionAndTags() {
        // The source is built from the same file entry the row uses, so the shadow retriever finds
        // these tags when that path is set.
        DataSource file = DataSource.toDataSource(array("_track_files")[rowOf("remote")], null);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        Dialog dialog = showInfo("remote");
        assertEquals(infoTitle("remote"), text(dialog, R.id.title_text));
        assertEquals("Tag Artist", text(dialog, R.id.artist_text));
        assertEquals("Tag Album", text(dialog, R.id.album_text));
        assertEquals("2004", text(dialog, R.id.year_text));
    }

    @Test
    public void aStreamShowsItsStatus() {
        Dialog dialog = showInfo("stream");
        String title = array("_track_titles")[rowOf("stream")];
        // For a stream the title view holds the track title, a blank line, then the song from the
        // status.
        assertEquals(title + "\n\nSong of the stream", text(dialog, R.id.title_text));
        assertEquals("The stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusShowsNone() {
        // With the status off, the dialog shows the bare title and hides the status view.
        ScreenHost.streamStatusOnline = false;
        Dialog dialog = showInfo("stream");
        assertEquals(array("_track_titles")[rowOf("stream")], text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Asked again, the stream whose status failed is not fetched again.
        dialog.dismiss();
        // The status request count taken before asking again must match the count afterwards,
        // showing no new fetch.
        int fetched = ScreenHost.requestsOf("7.html");
        choose(rowOf("stream"), 6);
        // The latest dialog is already non-null from the first showing, so only showing and the
        // title view are checked.
        host.await("the track info shows again", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(fetched, ScreenHost.requestsOf("7.html"));
    }
}
