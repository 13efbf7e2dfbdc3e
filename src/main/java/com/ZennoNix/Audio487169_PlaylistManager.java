/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist with tracks taken from string-array resources, and SAVE writes the
 * loaded playlist to a file. Each outcome goes out as a LocalBroadcastManager broadcast. The
 * current PlaylistStatus is kept in a volatile field and also committed to private
 * SharedPreferences, so the static helpers can report progress to other components. The playlist
 * lives in a static field shared by the three actions, so EXPAND and SAVE act on whatever the last
 * successful LOAD or EXPAND left there. CANCEL is caught in onStartCommand on the main thread,
 * which flags the worker and cancels the active loader or builder.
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

public class Audio487169_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus. It is read by the error and not-loaded broadcasts and by
     * onDestroy on the main thread, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker thread after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current loader or saver, because savePlaylist reuses this field. onDestroy allows
     * for this by checking for SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current EXPAND; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Static, so the playlist outlives any one service instance and stays readable through
     * getLoadedPlaylist. It is set by a successful LOAD or EXPAND or by setLoadedPlaylist.
     */
    private static Playlist     loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    
    public Audio487169_PlaylistManager() {
        super("Audio487169_PlaylistManager");
    }

    /**
     * Adds the current status name so receivers can tell the cause apart, for example NOT_FOUND
     * versus ERROR_SAVING. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(Audio487169_PlaylistManager.getPrefix() +
                "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            msg.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                    filename);

        if (playlistId != null)
            msg.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        broadcaster.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent msg = new Intent();
        msg.setAction(Audio487169_PlaylistManager.getPrefix() +
                "broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Prefix shared by action and broadcast names. With its trailing dot removed, it is also the
     * SharedPreferences file name used by readStatus and putStatus.
     */
    public static String getPrefix() {
        return "com.ZennoNix.Audio487169.PlaylistManager.";
    }

    /**
     * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist, so any
     * readable file loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio487169_PlaylistManager.getPrefix() +
                "action.LOAD", null,
                context, Audio487169_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the status last committed by putStatus and works from any component because the
     * preferences file name is fixed. Falls back to UNKNOWN when nothing has been stored; valueOf
     * throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(Audio487169_PlaylistManager.getPrefix()
                .substring(
                        0, Audio487169_PlaylistManager.getPrefix().length() - 1),
                        MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null on cancel, loader error, stale header, missing file or I/O failure. Cancel
     * leaves the status as it was (LOADING). Loader error, stale, not-found and I/O failures set
     * their own status.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the request rather
                // than after the file has been read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure not caused by cancellation gets ERROR_LOADING. A cancelled load
                // returns null without changing the status, and onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.hasFailed() && !loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // Example: with a max age of 86400000 (one day), a header timestamp 90000000 ms
                // before now gives age 90000000 > max, so the result is STALE. A timestamp after
                // now gives a negative age, which is also STALE. A max age of 0 or less skips the
                // check.
                final long age = now - loader.timestamp;
                if (maxAgeMilliSecs > 0L && (age < 0L ||
                        age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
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
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the broadcast manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
      // Dispatch on the requested action.
      if (intent != null) {
        final String action = intent.getAction();
        if ((Audio487169_PlaylistManager.getPrefix() +
                "action.LOAD").equals(action)) {
            // Set first, so isLoadingOrExpanding reports true during the load, including the
            // empty-filename failure below.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.ZennoNix.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to one day in milliseconds; createLoadIntent always passes
            // 0 instead.
            final long maxAgeMilliseconds = intent.getLongExtra(
                    "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            final Playlist playlist;
            // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
            // without a playlist id.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Cancellation wins over the result. Even if loadPlaylist returned a playlist, a
            // CANCEL that arrived meanwhile gives CANCELLED_LOADING and the playlist is not
            // stored.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent msg = new Intent();
                        msg.setAction(Audio487169_PlaylistManager.getPrefix() +
                                "broadcast" +
                        ".PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load leaves
                        // the previous playlist in place.
                        loadedPlaylist = playlist;
                        msg.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                                filename);
                        msg.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                }
                else {
                    // Carries the status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
                    // so receivers know why nothing loaded.
                    final Intent msg = new Intent();
                    msg.setAction(Audio487169_PlaylistManager.getPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS",
                        status.name());
                    msg.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                        filename);
                    broadcaster.sendBroadcast(msg);
                }
            }
        }
        else if ((Audio487169_PlaylistManager.getPrefix() +
                "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            boolean saveAfterExpanding = false;
            Playlist expandedPlaylist = null;

            // Works on a snapshot of the static playlist. Without one there is nothing to expand,
            // and ERROR_EXPANDING is broadcast with no id.
            final Playlist playlist = loadedPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // The four resource IDs default to 0, which names no resource, so callers must
                // supply every one for getStringArray to succeed.
                final int filesResId  = intent.getIntExtra(
                        "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId  = intent.getIntExtra(
                        "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId  = intent.getIntExtra(
                        "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.ZennoNix.PlaylistManager.extra.FILENAME");
                // Saving after expansion is skipped when the filename is empty; otherwise the
                // SAVE_AFTER_EXPANDING extra decides.
                saveAfterExpanding = ("".equals(filename)? false:
                    intent.getBooleanExtra(
                        "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false));

                // A CANCEL seen before building stops here without reading any resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source id and name. Description,
                            // category, author and artwork are copied from the source below, and
                            // tracks come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                final String[] files        = resources.
                                        getStringArray(filesResId);
                                final String[] titles       = resources.
                                        getStringArray(titlesResId);
                                final String[] descriptions = resources.
                                        getStringArray(descsResId);
                                final String[] types        = resources.
                                        getStringArray(typesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = playlist.description;
                                builder.category    = playlist.category;
                                builder.author      = playlist.author;
                                builder.artwork     = playlist.artwork;
                                expandedPlaylist = builder.addTracks(files,
                                        titles, descriptions, types).build();
                            }
                        }
                    }
                }
                    
                // A cancel during building is checked first, so whatever build returned is neither
                // stored nor announced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it replaces the static one
                    // and PLAYLIST_EXPANDED goes out. A requested save runs last, on this same
                    // thread.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null) {
                        final Intent msg = new Intent();
                        msg.setAction(Audio487169_PlaylistManager.getPrefix() +
                                "broadcast." +
                        "PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        msg.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the final stored
                    // status follows the save rather than EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ((Audio487169_PlaylistManager.getPrefix() +
                "action.SAVE").equals(action)) {
            // Saves whatever playlist LOAD or EXPAND last stored. savePlaylist reports a null
            // playlist or an empty filename as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist,
                intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME"));
        }
        else if ((Audio487169_PlaylistManager.getPrefix() +
                "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
      }
    }

    /**
     * Runs on the main thread before the intent is queued. This lets CANCEL take effect while a
     * LOAD or EXPAND is still running on the worker, which otherwise handles queued intents one at
     * a time.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio487169_PlaylistManager.getPrefix() + "action.CANCEL").
                    equals(action)) {
                // Mark as cancelled.
                cancelled = true;

                // Cancel any ongoing work in the loader or expander.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();

                // Stop the intent service.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels only work that is still pending or running. The loader is left alone while SAVING,
     * since savePlaylist puts the save into the loader field.
     */
    @Override
    public void onDestroy() {
        // If the loader or expander is running, mark them as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Fails before touching the loader field when there is nothing to save or no target name.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist, so onStartCommand and
        // onDestroy reach the save through the same field.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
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

    /**
     * Updates the in-memory status first, then persists it for readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = this.
                getSharedPreferences(Audio487169_PlaylistManager.
                        getPrefix().substring(
                                0, Audio487169_PlaylistManager.
                                getPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                ed.commit();
            }
        }
    }
}
