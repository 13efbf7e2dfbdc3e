/*
 * Runs playlist loading, expansion from string-array resources, and saving on the single worker
 * thread of an IntentService, and reports each outcome as a local broadcast. Requests arrive as
 * intents whose action is the prefix from getActionPrefix plus action.LOAD, action.EXPAND,
 * action.SAVE or action.CANCEL. CANCEL is caught in onStartCommand on the main thread, so it can
 * stop work that is already running. Every status change goes through setStatus, which keeps the
 * status in a volatile field and also commits it to shared preferences, where static helpers such
 * as isLoadingOrExpanding read it without a service instance. The latest loaded or expanded
 * playlist is kept in a static field, so an EXPAND or SAVE request acts on what an earlier LOAD or
 * EXPAND produced.
 */
package com.ZennoNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487356_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance: an IntentService stops itself once its queue
     * empties, and a later EXPAND or SAVE still finds the playlist set by broadcastLoaded,
     * broadcastExpanded or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it stays UNKNOWN until the first request sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The trailing dot lets callers append "action." and "broadcast." names directly; the
     * preferences file name is this string with that last character removed.
     */
    public static String getActionPrefix() {
        return "com.ZennoNix.Audio487356.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio487356_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Set only by a CANCEL request in onStartCommand on the main thread and read by onHandleIntent
     * on the worker thread; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread; the
     * loader field is replaced both by loads and by saves.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Obtained in onCreate, so every broadcast helper relies on onCreate having run before
     * onHandleIntent, as the service lifecycle provides.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio487356_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audio487356_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Builds a LOAD request; the explicit max age of 0 turns off the staleness check in
     * loadPlaylist, whereas an intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio487356_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. In the
     * cancelled case the status is left unchanged; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillS) {
        // Stored in the field rather than a local so a CANCEL arriving while load runs can mark
        // this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the moment the request
                // started rather than from when the file finished reading.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Example: a file stamped 10 minutes ago gives ageMillis 600000, inside a
                    // one-day limit of 86400000, so it is accepted; a timestamp in the future
                    // gives a negative age and is treated as stale.
                    long ageMillis = nowMillis - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age, which is what createLoadIntent
                    // requests.
                    if (maxAgeMillS <= 0 ||
                            (!(ageMillis < 0) &&
                                    !(ageMillis > maxAgeMillS))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent checks for
                        // cancellation, so it is told even when that check later reports
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed through setStatus and returns UNKNOWN when none was ever
     * stored; the stored string is expected to be an enum name written by storeStatus, since
     * valueOf accepts nothing else.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    private void storeStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows, and a receiver calling getStoredStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status, not the live field, so they work without a service
     * instance and report whatever status was last written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is writing the playlist, so only a load is cancelled
        // here; an unfinished expansion is cancelled in either case.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() ||
                        playlistLoader.isRunning())) {
            // Stop the loader
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
                final long maxAgeMillS = intent.getLongExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                             DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected before any file access; the error broadcast
                // carries the filename only when it is non-null.
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);

                } else {
                    playlist = loadPlaylist(filename,
                                            maxAgeMillS);
                    // Cancellation is checked after loading and overrides any result, including a
                    // playlist already handed to AudioService.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                       null);
                    } else {
                        // A null result here means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING, and broadcastNotLoaded sends that status so receivers can
                        // tell the cases apart.
                        if (playlist != null) {
                            broadcastLoaded(filename,
                                            playlist);

                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist from an earlier LOAD or EXPAND; if there
                // is none, the request fails with ERROR_EXPANDING and no identifiers.
                Playlist playlistToExpand = getLoadedPlaylist();
                if (playlistToExpand != null) {
                    String loadedPlaylistIdentifier = playlistToExpand.id;
                    // The four resource ids are expected to name string-array resources; they are
                    // read below into files, titles, link titles and track types in that order.
                    final int filesResID = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
                                                              0);
                    final int titlesResID = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
                                                               0);
                    final int linkTitlesResID = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                   0);
                    final int trackTypesResID = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                   0);
                    final String filename = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                                                        intent.getBooleanExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                               false));

                    Playlist finalPlaylist = null;
                    // Only a CANCEL that arrived before this point stops the request here; one
                    // that arrives while tracks are being built is seen through the builder's
                    // cancelled state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       loadedPlaylistIdentifier);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and name in its constructor; the remaining
                            // attributes are copied separately below.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                                                            playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] linkTitles = resources.getStringArray(linkTitlesResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Carry the loaded playlist's attributes over to the expanded one
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.artwork = playlistToExpand.artwork;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.version = playlistToExpand.version;
                                finalPlaylist = playlistExpander.addTracks(files, titles, linkTitles, trackTypes).build();
                            }
                        }
                    }
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       loadedPlaylistIdentifier);
                    } else {
                        if (finalPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            // broadcastExpanded then replaces the shared playlist with the
                            // expanded one.
                            AudioService.onPlaylistExpanded(finalPlaylist);
                            broadcastExpanded(finalPlaylist);
                            // Saving runs after the broadcast, so the final stored status becomes
                            // SAVED or ERROR_SAVING rather than EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(finalPlaylist,
                                             filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,
                                           loadedPlaylistIdentifier);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no shared
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(),
                             intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME"));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so CANCEL can interrupt
            // work that onHandleIntent is still doing on the worker thread.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is stopped by setting its state directly, while the builder is
                    // stopped through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below; onHandleIntent has nothing to
                // do for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist loadedPlaylist, String filename) {
        // A null playlist or an empty filename is rejected before any storage is touched.
        if (loadedPlaylist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy leaves this save running
        // instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // The playlistLoader field now holds a loader that wraps the playlist to save, replacing
        // any loader left over from a LOAD.
        playlistLoader = new Playlist.PlaylistLoader(loadedPlaylist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,
                               null);
            }
        }
    }

    /**
     * Every status change goes through here so the volatile field and the persisted copy stay
     * equal; the broadcasts that follow read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS",
                    status);
    }

    // broadcasts

    private void broadcastError(String filename, String playlistID) {
        // The current status name tells receivers which stage failed; the filename and playlist id
        // are added only when known, with expansion errors passing the id and load or save errors
        // the filename.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS",
                                 status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                                     filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
                                     playlistID);
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // savePlaylist calls this only with a non-empty filename.
        broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                                 filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio487356_PlaylistManager.getActionPrefix() +
                                      "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is replaced before sending, so a receiver calling
            // getLoadedPlaylist already sees the new one.
            setLoadedPlaylist(playlist);

            broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                                     filename);
            broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
                                     playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio487356_PlaylistManager.getActionPrefix() +
                                      "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Uses the same order as broadcastLoaded; this is where the expanded playlist replaces
            // the loaded one, and no filename is sent.
            setLoadedPlaylist(playlist);

            broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
                                     playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio487356_PlaylistManager.getActionPrefix() +
                                  "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist, which is what
        // separates these cases for receivers.
        broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS",
                                 status.name());
        broadcastIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME",
                                 filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
