package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules of a playlist that the screens and the service rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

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
        Playlist playlist = tracks(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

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
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        assertEquals("track7.wav", playlist.getCurrentItem().uri);
        assertFalse(playlist.hasSameOrder(sequential));
        assertTrue(playlist.hasSameOrder(playlist));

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
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(-1));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.isCurrentIndex(0));

        Playlist empty = tracks(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(-1, empty.getCurrentIndex());
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }
}
