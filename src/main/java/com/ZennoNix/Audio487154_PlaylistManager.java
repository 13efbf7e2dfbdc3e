/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a larger playlist from the current shared one plus four string-array
 * resources. SAVE writes the shared playlist to a file. Each step records a PlaylistStatus both in
 * a field and in SharedPreferences, so the static busy and expanding helpers can answer from any
 * context. Results go out as local broadcasts. A successful load or expand replaces the static
 * shared playlist that later EXPAND and SAVE intents read. CANCEL is acted on in onStartCommand on
 * the main thread, through volatile fields the worker polls.
 */
package com.ZennoNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio487154_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ name begins with getActionPrefix(), while the EXTRA_ keys use
     * the shorter com.ZennoNix.PlaylistManager. prefix.
     */
    static final String ACTION_LOAD = "com.ZennoNix.Audio487154.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_EXPAND = "com.ZennoNix.Audio487154.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.ZennoNix.Audio487154.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.ZennoNix.Audio487154.PlaylistManager.action.CANCEL";
    /**
     * Name of the SharedPreferences file that holds the persisted status under SP_STATUS;
     * readStatus and saveStatus both open it in MODE_PRIVATE.
     */
    static final String SP_PLAYLISTS = "com.ZennoNix.Audio487154.PlaylistManager";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ZennoNix.Audio487154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.ZennoNix.Audio487154.PlaylistManager.broadcast.ERROR";
    private static final String SP_STATUS = "STATUS";
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is only ever set to true, so any LOAD or EXPAND handled after a
     * CANCEL in this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance. It is set after a successful load or expand or
     * through setSharedPlaylist, and it is the input of EXPAND and SAVE, which report an error
     * when it is null.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last status passed to setStatus. broadcastError and the NOT_LOADED broadcast
     * copy its name, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the current job are replaced per job and never cleared;
     * onStartCommand and onDestroy cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio487154_PlaylistManager() {
        super("Audio487154_PlaylistManager");
    }

    /**
     * Callers wanting a staleness check must put a positive EXTRA_MAX_AGE_MILLISECS themselves;
     * leaving the extra out entirely gives onHandleIntent's one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio487154_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio487154_PlaylistManager.class);
        intent.putExtra(Audio487154_PlaylistManager.EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(Audio487154_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading finished without cancel or failure and the age check
     * passed; every other outcome returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the status as the caller set it (LOADING), a failed
                // one sets ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // elapsed is the age of the loader's timestamp at the start of this request.
                    // For example, with the one-day limit of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before start, elapsed exceeds the limit and the result is
                    // STALE. A timestamp later than start gives a negative elapsed, which is also
                    // STALE.
                    long elapsed = start - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (elapsed < 0L || elapsed > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a fresh playlist reaches AudioService.onPlaylistLoaded; the STALE path
                    // returns before notifying it.
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SP_PLAYLISTS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(SP_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.ZennoNix.Audio487154.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that the next EXPAND or SAVE intent uses, as an alternative
     * to a LOAD.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio487154_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, before any
     * loader is made; otherwise status moves SAVING then SAVED with a SAVED broadcast, or to
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
                setStatus(PlaylistStatus.SAVING);

                // Replacing the loader field matters for onDestroy: while status is SAVING it
                // leaves this loader alone instead of marking it CANCELLED.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }
        }
    }

    /**
     * Every status change goes through here so the field and the preference stay in step; commit
     * writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // note that SP_STATUS and EXTRA_STATUS are not the same
        saveStatus(SP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio487154_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SP_PLAYLISTS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, not the service field, so it answers without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra is copied from the current field, so callers must call setStatus with the
     * failure status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio487154_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * EXPANDING counts as busy in both this check and isBusySaving; LOADING and SAVING each count
     * in one only.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so nothing can broadcast before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless a save is under way; the expander
        // is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio487154_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isBusyLoading reports true at once, even
                // on the empty-filename path that replaces it right away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio487154_PlaylistManager.EXTRA_FILENAME);
                // one day by default
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as CANCELLED_LOADING with an error
                    // broadcast rather than as NOT_LOADED.
                    if (cancelled == true || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio487154_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING (also set after a failed loader).
                        broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio487154_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before sending, so a receiver can read it through
                        // getSharedPlaylist; the broadcast itself carries only the filename and
                        // playlist id.
                        sharedPlaylist = playlist;
                        broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (Audio487154_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The shared playlist is read once into a local, so a setSharedPlaylist call
                // during expansion does not change this run's input.
                Playlist inputPlaylist = sharedPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String inputPlaylistId = inputPlaylist.id;
                    // A missing resource id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray below would throw Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio487154_PlaylistManager.EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string.
                    // A null filename passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(Audio487154_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point ends the run with
                    // CANCELLED_EXPANDING and an error carrying the input playlist id, before any
                    // resources are read.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder keeps the input playlist's id and name and copies its
                            // info, tag, extras and options, then adds tracks from the four string
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                String[] streamUrls = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.info = inputPlaylist.info;
                                expander.tag = inputPlaylist.tag;
                                expander.extras = inputPlaylist.extras;
                                expander.options = inputPlaylist.options;
                                Playlist.PlaylistBuilder builder = expander.addTracks(streamUrls, trackTitles, trackDescriptions, trackTypes);
                                playlist = builder.build();
                            }
                        }
                    }
                    // A cancel arriving during building overrides the result, so even a built
                    // playlist is discarded as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the broadcast and before any save. An
                            // optional save then moves status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED need not be the final status.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio487154_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                broadcast.putExtra(Audio487154_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    }
                }
            }
            else if (Audio487154_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks anything; it replaces it with
                // ERROR_SAVING at once if the shared playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio487154_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audio487154_PlaylistManager.sharedPlaylist, filename);
            }
            else if (Audio487154_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a CANCEL reaches a job the
        // worker is already running. The intent still goes to super, which queues it for the empty
        // branch in onHandleIntent.
        if (intent != null && Audio487154_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
