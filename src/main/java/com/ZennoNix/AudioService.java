package com.ZennoNix;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service, started and bound, that all screens share; onBind returns a
 * {@link ServiceBinder} of it.
 * <ul>
 * <li>{@link PlaybackState}: Preparing, Playing, Paused, Stopped (names sent as they are).</li>
 * <li>static {@code onPlaylistLoaded(Playlist)}: a playlist manager loaded a fresh saved playlist.</li>
 * <li>static {@code onPlaylistExpanded(Playlist)}: a manager expanded a playlist; the argument is the
 * playlist as it was before expansion.</li>
 * </ul>
 * Both hooks run on the manager's worker thread and hand the playlist to the running service on
 * the main thread: a service with no playlist takes it; a loaded one also replaces the service's
 * playlist of the same id, keeping the playing track current.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The service while it runs (set and cleared on the main thread), for the static hooks. */
    private static volatile AudioService running;

    private Playlist playlist;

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

    static void onPlaylistExpanded(final Playlist source) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && source != null) {
                    service.takePlaylist(source, false);
                }
            }
        });
    }

    private void takePlaylist(Playlist offered, boolean replaceSameId) {
        if (playlist == null) {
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
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
