/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A successful load or expand stores the
 * playlist in the static currentPlaylist, which later expand and save requests read, so a load
 * must succeed before either can do anything. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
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

public class Audio487172_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ZennoNix.Audio487172.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
    public static final String EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Default maximum age used when a load intent carries no max-age extra: 1000 * 60 * 60 * 24 =
     * 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = (1000 * 60 * 60 * 24);
    private static final String STATUS_PREFS_KEY = "com.ZennoNix.Audio487172.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Shared by every instance and by the static accessors; set only when a loaded or expanded
     * playlist is broadcast, and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last status written to preferences; the broadcast helpers read it for
     * EXTRA_STATUS, so setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader the latest load or save created, so cancellation from onStartCommand
     * or onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    public Audio487172_PlaylistManager() {
        super("Audio487172_PlaylistManager");
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status persisted by setStatusPref, giving UNKNOWN when nothing has been stored
     * yet; valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name, which holds as long as only setStatusPref writes the key.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context c, String f) {
        Intent loadIntent = new Intent(Audio487172_PlaylistManager.ACTION_LOAD, null, c,
                Audio487172_PlaylistManager.class);
        loadIntent.putExtra(Audio487172_PlaylistManager.EXTRA_FILENAME, f);
        // A max age of 0 turns the staleness check in loadPlaylist off, so intents built here
        // accept a playlist of any age.
        loadIntent.putExtra(Audio487172_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return Audio487172_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio487172_PlaylistManager.currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left uncancelled while the status is SAVING, because during a save the
        // loader field holds the loader that is writing the file.
        if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a status first and then
     * broadcasts, since the broadcasts copy the current status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra gets the one-day default; with 0 any age
                // passes.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // An empty or missing filename fails at once with ERROR_LOADING and no file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist p = loadPlaylist(filename, maxAgeMS);

                    // Cancellation wins over the load result: even a playlist that loaded is
                    // discarded and reported as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
                        // broadcast carries whichever of these loadPlaylist set.
                        if (p != null) {
                            broadcastPlaylistLoaded(filename, p);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                final String playlistId;
                if (p != null) {
                    playlistId = p.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the boolean extra to be true and the filename
                    // not to be empty; a null filename still passes here but savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist r;
                    // A cancel that arrived before expansion started ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        r = null;
                        return;
                    } else if (p == null) {
                        r = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            r = null;
                        } else {
                            expander = new Playlist.PlaylistBuilder(p.id, p.name);
                            if (expander == null) {
                                r = null;
                            } else {
                                // The four resource ids default to 0 when absent, and
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not exist, so the caller must supply all of them.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Description, category, author and version come from the current
                                // playlist, so the expanded playlist keeps them; only tracks are
                                // added from the resource arrays.
                                setAttrs(expander, p);
                                r = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because a cancel from onStartCommand can arrive while
                    // tracks are being added; a cancelled expansion is reported even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (r != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(r);
                        if (r != null) {
                            broadcastPlaylistExpanded(playlistId, r);
                        }
                        // The save runs only after the expanded playlist became current and was
                        // broadcast, so listeners hear EXPANDED before SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(r, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none loaded savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents are handled here because onStartCommand runs on the main thread while
        // onHandleIntent may be busy with an earlier request; marking the loader or expander lets
        // that request stop and report cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

    /**
     * Returns the playlist only when the load finished, did not fail and passed the age check;
     * every other path returns null with the status explaining why, except a cancelled load, which
     * leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // The time is taken before loading so the duration of the read does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // a positive max age rejects playlists older than it (or dated in the future)
                        long age = now - loader.timestamp;
                        // Example: maxAgeMS 86,400,000 and a timestamp two days back give age
                        // 172,800,000, which exceeds the limit, so the status becomes STALE and
                        // null is returned; a timestamp in the future gives a negative age and is
                        // also STALE.
                        if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            p = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(p);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
     * storage; otherwise wraps the playlist in a new loader, which replaces the loader field, and
     * reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setAttrs(Playlist.PlaylistBuilder builder, Playlist p) {
        builder.description = p.description;
        builder.category = p.category;
        builder.author = p.author;
        builder.version = p.version;
    }

    /**
     * Updates the in-memory status and persists it, so readStatus in other components sees the
     * same value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        Audio487172_PlaylistManager.this.setStatusPref(STATUS_KEY, s);
    }

    private void setStatusPref(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and a receiver calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; the status extra tells receivers which
     * operation failed and why.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the playlist current before broadcasting, so a receiver reacting to the broadcast can
     * already fetch it through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast id is taken from the expanded playlist, which is made current before sending.
     */
    private void broadcastPlaylistExpanded(String playlistId, Playlist p) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(p);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
