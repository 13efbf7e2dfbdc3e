/*
 * Checks the navigation rules of Playlist and the expansion of M3U entries, on playlists that the
 * tracks helper builds or that a PlaylistBuilder fills from a local HTTP server. Each test builds
 * its own playlist, so no state passes between tests. The navigation tests drive next with a
 * reason, previous and setCurrentIndex, then read the result back through getCurrentIndex and
 * getCurrentItem.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** The rules of a playlist that the screens and the service rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count asset tracks named track0.wav, track1.wav and so on. The same array serves as
     * uri, title and description, so each item's uri equals its file name; count 0 gives an empty
     * playlist.
     */
    static Playlist tracks(int count, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Audio1/playlist_1");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithoutRepeat() {
        // With repeat OFF, previous at index 0 returns false and keeps the index. Two next calls
        // reach index 2, the last of three, and a third returns false there.
        Playlist playlist = tracks(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneHoldsOnlyWhenATrackEnds() {
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2, and next from 2 wraps
        // back to 0.
        Playlist playlist = tracks(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // Under ONE_TRACK a completed track stays on index 0, while a MANUAL next still moves on
        // to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndARoundPlaysEachTrackOnce() {
        Playlist playlist = tracks(20, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        Playlist sequential = tracks(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // After shuffling with index 7 current, the current item is still track7.wav, and the 20
        // tracks no longer run in sequential order.
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        assertEquals("track7.wav", playlist.getCurrentItem().uri);
        assertFalse(playlist.hasSameOrder(sequential));
        assertTrue(playlist.hasSameOrder(playlist));

        // Starting from the last position, each round of 20 completed-track advances must visit 20
        // distinct uris, so every track plays once per round, and a second round keeps this.
        playlist.setCurrentIndex(19);
        for (int round = 0; round < 2; round++) {
            Set<String> played = new HashSet<>();
            for (int i = 0; i < 20; i++) {
                assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
                played.add(playlist.getCurrentItem().uri);
            }
            assertEquals(20, played.size());
        }
    }

    @Test
    public void onlyIndicesOfTracksAreValid() {
        Playlist playlist = tracks(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(2));
        assertNull(playlist.getItem(2));
        // An index past the end leaves no current track (index -1, null item); next then starts at
        // index 0.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(-1));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.isCurrentIndex(0));

        // An empty playlist has index -1, and both directions return false even under ALL_TRACKS.
        Playlist empty = tracks(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(-1, empty.getCurrentIndex());
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void m3uLinesBecomeTracksAndAFailedFetchBuildsNothing() throws Exception {
        // Port 0 lets the system pick a free port; host then carries the real one, used both in
        // the served list and in the expected uris.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list.m3u", exchange -> {
            // The list holds an entry with duration -1, a relative path, a comment line and a bare
            // file name with no EXTINF line.
            byte[] body = ("#EXTM3U\r\n#EXTINF:-1,Radio\r\n" + host + "/radio\r\n#EXTINF:125,Song\r\n"
                    + "songs/song.mp3\r\n# a comment\r\nplain.mp3\r\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Audio1/playlist_1");
            // The asset stays item 0 and the list adds three tracks, giving 4; the comment line
            // adds none.
            Playlist playlist = builder.addTracks(new String[] {"tone.wav", host + "/list.m3u"},
                    new String[] {"Tone", "List"}, new String[] {"Bundled", "From the server"},
                    new String[] {"Asset", "EXPANDABLE"}).build();
            assertNotNull(playlist);
            assertEquals(4, playlist.size());
            assertEquals("Radio", playlist.getItem(1).title);
            assertEquals(host + "/radio", playlist.getItem(1).uri);
            assertTrue(playlist.getItem(1).type.isLiveStream());
            // The relative path is resolved against the server root, and the expanded track takes
            // the list entry's description.
            assertEquals(host + "/songs/song.mp3", playlist.getItem(2).uri);
            assertFalse(playlist.getItem(2).type.isLiveStream());
            assertEquals("From the server", playlist.getItem(2).description);
            // A line with no EXTINF takes the line itself as its title.
            assertEquals("plain.mp3", playlist.getItem(3).title);

            // No context serves /missing.m3u, so the fetch fails; build then returns null and
            // hasFailed reports it.
            Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", "Audio1/playlist_1");
            assertNull(missing.addTracks(new String[] {host + "/missing.m3u"}, new String[] {"List"},
                    new String[] {"Gone"}, new String[] {"expandable"}).build());
            assertTrue(missing.hasFailed());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
