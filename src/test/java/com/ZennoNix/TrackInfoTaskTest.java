/*
 * Runs the three info tasks directly against a local HTTP server and the shadow media retriever,
 * collecting every listener callback in one list so tests check both values and their order. Each
 * test registers responses or tags first, runs a task, then calls finish so callbacks have run
 * before the asserts. A fresh server is bound before each test and stopped after it.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks: a stream's 7.html status, the tags of an asset and of a remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String base;
    /**
     * Holds TrackMetadata or TrackInfo results, an "url code" string for each error, and null
     * where a task reports nothing.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(final String path, final int code, final String body) {
        // HttpServer refuses a second context on the same path, so a test that changes a response
        // removes the old context first.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The declared length is the byte count of the UTF-8 body; closing the stream ends the
            // exchange.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private MetadataFetchTask.FetchListener fetchListener() {
        return new MetadataFetchTask.FetchListener() {
            @Override
            public void onMetadataFetched(TrackMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        };
    }

    /** Waits for the task's background work, then lets the main looper deliver its result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends and rethrows its failure, so a crashed task
        // fails the test here.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheServers7Html() throws Exception {
        // The first six numbers fill current listeners, status, peak, maximum, unique listeners
        // and bitrate in that order; the rest is the title, so its own comma is kept and the
        // entity is decoded.
        serve("/7.html", 200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Artist &amp; Band - Song, live</body></html>");
        // Only /7.html is served, so the metadata can only come from that page on the stream's
        // host, not from the stream address itself.
        finish(new MetadataFetchTask(fetchListener()).execute(base + "/;stream.mp3"));

        assertEquals(1, heard.size());
        TrackMetadata metadata = (TrackMetadata)heard.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist & Band - Song, live", metadata.getStreamTitle());
    }

    @Test
    public void noUsableStatusPageReportsTheStreamUrlThenNoMetadata() throws Exception {
        // A page without the comma fields gives error code -3 then a null result; a 404 gives -1
        // then null.
        serve("/7.html", 200, "<html><body>Stream moved</body></html>");
        String stream = base + "/live";
        finish(new MetadataFetchTask(fetchListener()).execute(stream));
        assertEquals(2, heard.size());
        assertEquals(stream + " -3", heard.get(0));
        assertNull(heard.get(1));

        heard.clear();
        server.removeContext("/7.html");
        serve("/7.html", 404, "not here");
        finish(new MetadataFetchTask(fetchListener()).execute(stream));
        assertEquals(stream + " -1", heard.get(0));
        assertNull(heard.get(1));
    }

    private TrackInfoListener tagListener() {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                heard.add(info);
            }
        };
    }

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        // Tags are keyed by the data source, so a task finds them only when it sets that exact
        // source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio166931/playlist_1/tone.wav");
        // The key uses the asset's descriptor, start offset and length, matching the
        // AssetFileDescriptor the task is given.
        tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
            "Asset Title", "Asset Artist", "Asset Album", "1999");

        finish(new AssetMetadataTask(tagListener()).execute(asset));

        TrackInfo info = (TrackInfo)heard.get(0);
        assertEquals("Asset Title", info.title);
        assertEquals("Asset Artist", info.artist);
        assertEquals("Asset Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteFileTagsReachTheListenerAndAnUnreadableFileGivesNone() throws Exception {
        String url = base + "/music/song.mp3";
        tag(DataSource.toDataSource(url, null), "Remote Title", "Remote Artist", "Remote Album", "2004");
        String broken = base + "/music/broken.mp3";
        // The retriever throws when this source is set, which the task reports as one null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, null),
                                                  new IllegalArgumentException("unreadable"));

        finish(new HtmlFetchTask(tagListener()).execute(url));
        // The tasks run one after the other, so the tagged file's info comes first and the broken
        // file's null second.
        finish(new HtmlFetchTask(tagListener()).execute(broken));

        TrackInfo info = (TrackInfo)heard.get(0);
        assertEquals("Remote Title", info.title);
        assertEquals("Remote Artist", info.artist);
        assertEquals("Remote Album", info.album);
        assertEquals("2004", info.year);
        assertEquals(2, heard.size());
        assertNull(heard.get(1));
    }
}
