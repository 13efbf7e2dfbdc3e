package com.ZennoNix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service, started and bound, that all screens share; onBind returns a
 * {@link ServiceBinder} of it.
 * <ul>
 * <li>{@link PlaybackState}: Preparing, Playing, Paused, Stopped (names sent as they are).</li>
 * <li>static {@code onPlaylistLoaded(Playlist)}: a playlist manager loaded a fresh saved playlist.</li>
 * <li>static {@code onPlaylistExpanded(Playlist)}: a manager expanded a playlist; the argument is the
 * expanded playlist.</li>
 * </ul>
 * Both hooks run on the manager's worker thread and hand the playlist to the running service on
 * the main thread: a service with no playlist takes it; a loaded one also replaces the service's
 * playlist of the same id, keeping the playing track current, or starts the track that a PLAY
 * waiting for that playlist asked for.
 * <p>
 * Start actions ({@code get…Action()}): PLAY (extra {@code com.ZennoNix.extra.TRACK_INDEX}; from a
 * finished download also PLAYLIST_ID, PLAYLIST_LOAD_INTENT and TITLE), PAUSE, STOP, NEXT, PREVIOUS.
 * The current item plays with MediaPlayer from the assets ({@code folder + "/" + uri}), else from its
 * downloaded file when the download cache ("audio_cache.dat") has one, else from its URL; a track
 * that is not a live stream starts where it was left, its position being kept in that cache. Local broadcasts {@code com.ZennoNix.broadcast.}STATE_CHANGED (extras STATE, PLAYER_TYPE),
 * NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED and
 * ERROR (ERROR_MESSAGE). While preparing or playing it is in the foreground with a notification
 * that reopens the playlist's screen with {@code fromNotification}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.ZennoNix.audio.action.";
    private static final String EXTRA = "com.ZennoNix.extra.";
    private static final String BROADCAST = "com.ZennoNix.broadcast.";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The service while it runs (set and cleared on the main thread), for the static hooks. */
    private static volatile AudioService running;

    private Playlist playlist;

    /** The track index that a PLAY waiting for its playlist starts at. */
    public int startIndex;
    /** A PLAY waits for the playlist {@link #pendingPlaylistId} to be loaded; a screen clears it. */
    private boolean autoResume;
    private String pendingPlaylistId;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared, streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText;
    private int playerType;

    static void onPlaylistLoaded(final Playlist loaded) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && loaded != null) {
                    service.takePlaylist(loaded, true);
                }
            }
        });
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && expanded != null) {
                    service.takePlaylist(expanded, false);
                }
            }
        });
    }

    private void takePlaylist(Playlist offered, boolean replaceSameId) {
        if (replaceSameId && autoResume && offered.id != null && offered.id.equals(pendingPlaylistId)) {
            autoResume = false;
            playlist = offered;
            play(startIndex);
        } else if (playlist == null) {
            playlist = offered;
        } else if (replaceSameId && playlist != offered && playlist.isSameAs(offered)) {
            int index = offered.indexOf(playlist.getCurrentItem());
            if (offered.isValidIndex(index)) {
                offered.setCurrentIndex(index);
            }
            offered.playerState = playlist.playerState;
            playlist = offered;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Sent after a download, maybe with no screen open: the playlist's manager loads it,
                // and onPlaylistLoaded starts the track.
                pendingPlaylistId = id;
                startIndex = index;
                autoResume = true;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    autoResume = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                rememberPosition(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays the track at index (else the current one); the track already loaded goes on or resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            String cached = cache != null && cache.isDownloaded(currentItem.uri) ? cache.getPath(currentItem.uri) : "";
            streaming = !currentItem.isAsset() && cached.isEmpty();
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(
                        folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(streaming ? currentItem.uri : cached);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        int position = cache != null && !currentItem.type.isLiveStream() ? cache.getItem(currentItem.uri).progress : 0;
        if (position > 0 && position < mp.getDuration()) {
            mp.seekTo(position);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        prepared = false;
        rememberPosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops, then reports that the current track could not be played. */
    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (prepared) {
            rememberPosition(player.getCurrentPosition());
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Keeps the current track's position in the download cache, under the track's URI. */
    private void rememberPosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist that PLAY's track index refers to; starts nothing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    /** @return true while a track is preparing or playing */
    public boolean isPlaying() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** @return true when the current track plays from its URL rather than from a local file */
    public boolean isStreaming() {
        return streaming;
    }

    /** @return true while a prepared track is loaded, so duration and position are known */
    public boolean hasTrack() {
        return prepared;
    }

    /** @return the track's duration in ms, -1 when unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** @return the position in ms, -1 when unknown */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }
}
