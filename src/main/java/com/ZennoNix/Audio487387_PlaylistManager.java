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
 * An {@link IntentService} subclass for managing a media playlist in a background thread.  Loads,
 * saves, expands, and handles other management of the current playlist.
 * <p/>
 * <p>
 * TODO: Customize class - update extra string values for the parameterized Intents, broadcast
 * actions, and status names to appropriate meaningful terms.
 * </p>
 *
 * @see IntentService
 */
public class Audio487387_PlaylistManager extends IntentService {

    // The current status of the manager or the current Playlist action
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The PlaylistLoader, if loading a playlist or saving a playlist
    private volatile Playlist.PlaylistLoader loader;

    // The PlaylistBuilder, if expanding a playlist
    private volatile Playlist.PlaylistBuilder expandBuilder;

    // Name of the shared preferences holding the last known status
    private static final String PREFS_NAME = "com.ZennoNix.Audio487387.PlaylistManager";

    // Intent details
    private static final String ACTION_LOAD_PLAYLIST =
            "com.ZennoNix.Audio487387.PlaylistManager.action.LOAD";
    /**
     * One file-name key serves the LOAD, EXPAND and SAVE requests and the loaded, not-loaded,
     * saved and error broadcasts, so callers and receivers read it the same way.
     */
    private static final String EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.ZennoNix.Audio487387.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID =
            "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.ZennoNix.Audio487387.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOAD =
            "com.ZennoNix.Audio487387.PlaylistManager.action.CANCEL";

    // Broadcast details
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.ZennoNix.Audio487387.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.ZennoNix.Audio487387.PlaylistManager.broadcast.ERROR";
    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * You can define public static methods to generate the Intents used to invoke your
     * IntentService. This allows callers to configure the Intent without having to fuss around
     * putting the necessary extras in and out of the Intent.
     * <p/>
     * <p>This one starts the LOAD action, with the needed parameters in the Intent extra.</p>
     *
     * @param context  The Context through which the Intent will be created.
     * @param filename The playlist file name to pass as an extra into the Intent.
     * @return The Intent with which the Service will be invoked for the LOAD action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // onHandleIntent dispatches on the action string, so it must be one of the ACTION_
        // constants.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audio487387_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
        // playlist of any age. The one-day default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Passes the playlist file name to the {@link Playlist.PlaylistLoader}, handles
     * errors, and updates the status.  Returns the new Playlist instance
     * if it was successfully loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand or onDestroy, running on another
        // thread, can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the saved playlist. For example, a timestamp of 1,000 and a start of
                    // 5,000 give 4,000 ms.
                    long elapsedTimeMillisecs = startTimeMillis - loader.timestamp;
                    // Only a positive max age is checked. A negative age means the timestamp is
                    // later than now, and it counts as stale, like one older than the limit.
                    if (maxAgeMillisecs > 0 &&
                            (elapsedTimeMillisecs < 0 || elapsedTimeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load yields a playlist. A stale one returns null, and the
                        // caller then broadcasts NOT_LOADED with status STALE.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This must be caught before IOException because it is a subclass. In the other
                // order, Java rejects the unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Broadcast manager for sending local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    // The "current" playlist
    private static Playlist currentPlaylist;

    // Set to true if the user presses the Cancel button
    private volatile boolean cancelled;

    /**
     * Creates the PlaylistManager service.
     */
    public Audio487387_PlaylistManager() {
        super("Audio487387_PlaylistManager");
    }

    /**
     * Gets the current playlist status.
     *
     * @return The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Get the last known status from the shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string must name a PlaylistStatus constant. setStatus always writes
        // value.name(), which keeps that true.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Gets the prefix for Intent actions in this package.
     * <p/>
     * TODO: Customize class (rename) - Update the return statement
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {
        return "com.ZennoNix.Audio487387.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param p The playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Passes the new playlist and filename to the {@link Playlist.PlaylistLoader}, handles
     * errors, and updates the status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null file name or an empty file name skips the save and ends in
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path. Any exception from save falls through
                    // to ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The filename sent may be null. broadcastError then leaves the extra out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status in memory and saves it for future reference.
     *
     * @param status The updated status code.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted so the static getStatus and isLoading... checks see it from any component, not
        // just this instance.
        saveStatusToPrefs("STATUS", status);
    }

    /**
     * Sends a broadcast when a playlist is saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status to the shared preferences.  This
     * allows an activity to query the last known status of the manager.
     *
     * @param name  The name of the value.
     * @param value The value.
     */
    private void saveStatusToPrefs(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends a general error broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status field, so every caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the manager is expanding a playlist.
     *
     * @return true, if expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the manager is loading or expanding a playlist.
     *
     * @return true, if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the manager is saving or expanding a playlist.
     *
     * @return true, if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the PlaylistManager is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this local manager, so only receivers inside this app get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the PlaylistManager is destroyed.  Cancels the loader or expansion.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone on destroy. Only loads and expansions are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandBuilder != null && (expandBuilder.isPending() || expandBuilder.isRunning())) {
            expandBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService handles one intent at a time on its worker thread. A SAVE queued after
            // a LOAD or EXPAND therefore sees the currentPlaylist that request set.
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                // The one-day default read below is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent always sends 0 instead.
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long max_age_millisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name never creates a loader and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation can come from onStartCommand on the main thread while the load
                    // runs. It wins over the result, so a loaded playlist is then discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expandBuilder != null && expandBuilder.isCancelled())) {
                        // User cancelled the task
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Load was successful.  Broadcast a "loaded" result, and set the current playlist.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Load wasn't successful.  Broadcast a "not loaded" result.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No file name to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                boolean isError = false;
                // The static playlist is read once, so the rest of the expansion works on a single
                // object even if it is replaced meanwhile.
                Playlist newPlaylist = null, oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // Get the playlist id of the old playlist
                    String oldPlaylistId = oldPlaylist.id;

                    // Get the parameters passed into the Intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Get the resources
                    if (cancelled) {
                        // User cancelled the task
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Build and assign the expansion
                            expandBuilder = new Playlist
                                    .PlaylistBuilder(oldPlaylistId, oldPlaylist.name);
                            if (expandBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder takes only id and title, so the remaining metadata
                                // is copied to keep it in the expanded playlist.
                                expandBuilder.author = oldPlaylist.author;
                                expandBuilder.artwork = oldPlaylist.artwork;
                                expandBuilder.description = oldPlaylist.description;
                                expandBuilder.copyright = oldPlaylist.copyright;
                                Playlist.PlaylistBuilder expandedBuilder =
                                        expandBuilder.addTracks(files, titles, descriptions, trackTypes);
                                newPlaylist = expandedBuilder.build();
                            } else {
                                isError = true;
                            }
                        } else {
                            isError = true;
                        }
                    } else {
                        isError = true;
                    }
                    // Checked after building because a cancel can arrive on another thread during
                    // addTracks. Cancellation wins even when newPlaylist was built.
                    if (expandBuilder != null && expandBuilder.isCancelled()) {
                        // User cancelled the task
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (!isError && newPlaylist != null) {
                            // Expansion is successful.  Broadcast a success result
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // Set the new playlist as the current one, and broadcast the notification
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so receivers reading
                                // getCurrentPlaylist see the expanded playlist.
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast. Receivers hear about the
                            // expansion first, and the status then moves on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // Save the new playlist and file name, if requested

                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // Expansion wasn't successful.  Broadcast an error result.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    // No current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last LOAD or EXPAND set. If nothing was set, the result is
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOAD.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called when a start request is received.  Handles the cancel action right away.
     *
     * @param intent  The intent.
     * @param flags   The flags.
     * @param startId The start ID.
     * @return The return code.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, not queued behind
            // running work. That is why it can stop a load or expansion in progress.
            if (ACTION_CANCEL_LOAD.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandBuilder != null) {
                    expandBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
