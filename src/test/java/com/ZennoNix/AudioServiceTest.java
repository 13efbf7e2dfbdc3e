/*
 * Drives a real AudioService through a Robolectric controller. bind() sets the MediaPlayer
 * shadow's sources, records local broadcasts, binds with a START intent and installs a two-track
 * playlist: an asset tone and a remote stream. command() sends each action as a start intent and
 * then flushes the main looper. idle(ms) advances the looper clock, which moves the playback
 * position and makes tracks end. broadcasts() turns what was received into short strings and then
 * clears it, so each assertion sees only what happened since the previous call.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound with the START intent, commanded with start
 * intents, read through the binder and heard through its local broadcasts. The MediaPlayer shadow
 * gets every track 1000 ms long; the test registers the broken sources.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String EXTRA = "com.ZennoNix.extra.";
    /**
     * Remote addresses the shadow player answers for, each set up in bind() by its source.
     */
    static final String REMOTE = "http://127.0.0.1:1/remote.mp3";
    /**
     * setDataSource for this source throws the IOException registered in bind().
     */
    static final String BROKEN = "http://127.0.0.1:1/broken.mp3";
    /**
     * Plays normally until the error scheduled at 200 ms.
     */
    static final String FAILING = "http://127.0.0.1:1/failing.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Every source not registered otherwise is 1000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreachable"));
        MediaInfo failing = new MediaInfo(1000, 0);
        // Schedules the error 200 ms into playback of FAILING.
        failing.scheduleErrorAtOffset(200, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FAILING), failing);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ZennoNix.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Bound with the START action and PLAYER_TYPE 0, as a screen binds.
        Intent start = new Intent("com.ZennoNix.audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        playlist = playlist("Tone", "tone.wav", "asset", "Remote", REMOTE, "remote");
        service.setPlaylist(playlist);
        // Starts from index 0 with auto-resume off, which is the setup every test expects.
        service.startIndex = 0;
        service.setAutoResume(false);
    }

    @After
    public void unbind() {
        // Clears the cache registration the downloaded-track test made.
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller.destroy();
    }

    /**
     * Takes title, file and type in threes; for example ("Tone", "tone.wav", "asset") is one
     * track, and titles fill two of addTracks' parameters.
     */
    static Playlist playlist(String... tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Audio166931/playlist_1";
        builder.ownerClassName = "com.ZennoNix.Audio166931";
        // Integer division drops any trailing values that do not make a full triple.
        String[] titles = new String[tracks.length / 3], files = new String[titles.length], types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tracks[3 * i];
            files[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        return builder.addTracks(files, titles, titles, types).build();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no extras, as the pause, stop, next and previous commands need
        // none.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        // Uses start id 1 for every command.
        controller.withIntent(intent).startCommand(0, 1);
        // idle(0) runs what is due now without moving the clock.
        idle(0);
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running tasks that become due; playback positions
        // follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts since the last call, as "ACTION" or "ACTION extra". */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent b : received) {
            // Drops the shared prefix, so "com.ZennoNix.broadcast.STATE_CHANGED" with state
            // Playing becomes "STATE_CHANGED Playing".
            String name = b.getAction().substring("com.ZennoNix.broadcast.".length());
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (b.hasExtra(EXTRA + extra)) {
                    name += " " + b.getStringExtra(EXTRA + extra);
                }
            }
            // The seek position is an int extra, so it is read separately from the string extras.
            if (b.hasExtra(EXTRA + "SEEK_POSITION")) {
                name += " " + b.getIntExtra(EXTRA + "SEEK_POSITION", -1);
            }
            names.add(name);
        }
        // Cleared so the next call reports only newer broadcasts.
        received.clear();
        return names;
    }

    @Test
    public void assetTrackPlaysInTheForegroundAndReopensItsScreen() {
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        // Index 0 is the asset track, so nothing streams.
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Tone", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertEquals(1000, service.getDuration());
        // 400 ms of clock gives position 400; the seek then moves it back to 100.
        idle(400);
        assertEquals(400, service.getCurrentPosition());
        service.seekTo(100);
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED 100"), broadcasts());
        assertEquals(100, service.getCurrentPosition());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Tone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's content intent reopens the playlist's owner screen, marked as coming
        // from the notification.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.ZennoNix.Audio166931", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesIt() {
        command(service.getPlayAction(), 0);
        idle(300);
        // -1 sends the pause action with no track extras.
        command(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Tone", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "STATE_CHANGED Paused"), broadcasts());
        assertTrue(service.isPaused() && !service.isPlaying() && service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Two seconds of clock pass while paused, and the position stays at 300.
        idle(2000);
        assertEquals(300, service.getCurrentPosition());

        // Resuming skips Preparing; 300 + 200 ms gives 500.
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts());
        idle(200);
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void stopReleasesTheTrackAndTheForeground() {
        command(service.getPlayAction(), 0);
        broadcasts();
        command(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
        assertTrue(service.isStopped() && !service.hasTrack());
        // With no track, position and duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        command(service.getPlayAction(), 0);
        broadcasts();
        command(service.getNextAction(), -1);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Remote", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        // Past the last track with repeat off, NEXT keeps the track playing.
        command(service.getNextAction(), -1);
        assertEquals(new ArrayList<String>(), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        command(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void endOfTrackAdvancesByTheRepeatMode() {
        command(service.getPlayAction(), 0);
        // The 1000 ms track ends and play moves on to index 1, which keeps playing.
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        broadcasts();
        // The last track ends with repeat off, so playback stops at index 1.
        idle(1000);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        command(service.getPlayAction(), 1);
        // With ALL_TRACKS, the end of index 1 wraps around to index 0.
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts();
        // With ONE_TRACK, the same track restarts with the full prepare sequence.
        idle(1000);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Tone", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheWhereItWasLeft() {
        // Registered under the name the service reads; setting a path and marking it saved makes
        // BROKEN count as downloaded.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        cache.setPath(BROKEN, cache.getDirectory() + "/broken.mp3");
        cache.setSaved(BROKEN, true);
        playlist = playlist("Tone", "tone.wav", "asset", "Broken", BROKEN, "remote");
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 1);
        // Plays the local copy rather than the URL, whose data source would throw.
        assertTrue(service.isPlaying() && !service.isStreaming());
        idle(300);
        // Leaving the track after 300 ms stores 300 as the cache item's progress.
        command(service.getPrevAction(), -1);
        assertEquals(300, cache.getItem(BROKEN).progress);

        // Replaying starts at the saved 300, and 700 ms more reaches the 1000 ms end.
        command(service.getPlayAction(), 1);
        assertEquals(300, service.getCurrentPosition());
        idle(700);
        assertTrue(service.isStopped());
        // Once the track plays to its end, playback stops and the saved progress is reset to 0.
        assertEquals(0, cache.getItem(BROKEN).progress);
    }

    @Test
    public void failingSourceReportsAnErrorAndStops() {
        playlist = playlist("Broken", BROKEN, "remote", "Failing", FAILING, "remote");
        service.setPlaylist(playlist);
        // BROKEN fails in setDataSource, so Preparing is followed straight away by Stopped and a
        // formatted error.
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Broken", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.audio_error_playing, "Broken")), broadcasts());
        assertTrue(service.isStopped() && !service.hasTrack());

        // FAILING reports its error at 200 ms, inside the 500 ms idled.
        command(service.getPlayAction(), 1);
        idle(500);
        List<String> failed = broadcasts();
        // The first three broadcasts are the text, track and Preparing changes, so items 3 to 5
        // hold the failure.
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "STATE_CHANGED Stopped",
                "ERROR " + app.getString(R.string.audio_error_playing, "Failing")), failed.subList(3, 6));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playAfterADownloadLoadsItsPlaylistThroughTheManager() throws Exception {
        // Saves the playlist to a file, and the null playlist below means the PLAY intent has to
        // load it.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio166931_playlist.json");
        service.setPlaylist(null);
        // As a screen builds it for AudioCacheService to send when the download is done.
        Intent play = new Intent("com.ZennoNix.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio166931_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Remote")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio166931_PlaylistManager.createLoadIntent(app, "Audio166931_playlist.json"), 0));
        // With no playlist, the service sends the load PendingIntent instead of playing and stays
        // Stopped.
        controller.withIntent(play).startCommand(0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals("com.ZennoNix.Audio166931.PlaylistManager.action.LOAD", load.getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Runs the playlist manager with the captured LOAD intent.
        Robolectric.buildService(Audio166931_PlaylistManager.class, load).create().startCommand(0, 1);
        // Loading finishes asynchronously, so this polls for up to ten seconds until a track is
        // set.
        for (long end = System.currentTimeMillis() + 10000; !service.hasTrack() && System.currentTimeMillis() < end; ) {
            idle(0);
            Thread.sleep(5);
        }
        assertTrue(service.getPlaylist().isSameAs(playlist));
        assertFalse(service.getPlaylist().isEqualTo(playlist));
        // The index comes from the PLAY intent's TRACK_INDEX, 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Remote", service.getNowPlayingText());
    }
}
