/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, through onHandleIntent. A CANCEL intent is caught earlier, in onStartCommand, so it
 * can flag the job already running. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read, so a LOAD has to succeed first. Each
 * status change goes through setStatus, which stores it in a field and in shared preferences,
 * where readStatus and the isX helpers can query it from any context. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved or error) carrying the filename, playlist id or
 * status.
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

public class Audio487403_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name, and onDestroy
     * checks it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; it is only ever set to true, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Most recent loader from loadPlaylist or savePlaylist, shared with onStartCommand and
     * onDestroy so they can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current or most recent EXPAND, kept in a field so a cancel can reach it while
     * it builds.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; set on a successful load or expand and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Common prefix of the strings in Action.
     */
    public static String getActionPrefix() {
        return "com.ZennoNix.Audio487403.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio487403_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio487403_PlaylistManager.class.getSimpleName());
    }

    @Override public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so the broadcast helpers can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While saving, the loader is left running so the file write finishes; otherwise a pending
        // or running loader is marked cancelled, and the expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind the current job; the intent still goes to super and is queued, reaching
     * onHandleIntent later.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio487403_PlaylistManager.Action.CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping triggers onDestroy, which repeats its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                Playlist p = null;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Extra.FILENAME);
                // Default is 24*60*60*1000 = 86,400,000 ms, one day; createLoadIntent sends 0,
                // which loadPlaylist treats as no age limit.
                final long max_age = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 24*60*60*1000);

                if (filename == null || "".equals(filename)) {  //without a filename the intent is invalid, so report an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    p = loadPlaylist(filename, max_age);

                    // Checked after loading returns, so a cancel from any of the three sources
                    // gives CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = p;
                                i.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else {
                            // The status name tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND as left by loadPlaylist.
                            Intent i = new Intent();
                            i.setAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Extra.STATUS, status.name());
                            i.putExtra(Extra.FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            else if (Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Comes from an earlier LOAD or EXPAND; if none has succeeded, source is null and
                // the else branch reports ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                Playlist expanded = null;

                String playlist_id = (source != null ? source.id : null);

                if (source != null) {
                    //get the resource ids, if any, to load dynamic values from
                    final int files_res_id = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descs_res_id = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int types_res_id = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extra.FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this job began stops it here, before any
                    // building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descs = res.getStringArray(descs_res_id);
                                String[] types = res.getStringArray(types_res_id);

                                expander.description = source.description;
                                expander.artwork = source.artwork;
                                expander.author = source.author;
                                expander.category = source.category;

                                // The expander field is assigned before building, so
                                // onStartCommand or onDestroy can cancel it mid-build; the result
                                // is checked for that below.
                                expanded = expander
                                        .addTracks(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }

                    if (expander != null) {
                        // A cancel during the build wins over a built playlist, which is then
                        // discarded.
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist_id);
                            return;
                        }
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers get the broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Runs on the same worker thread, so a PLAYLIST_SAVED or error broadcast
                        // follows PLAYLIST_EXPANDED.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if (Action.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Extra.FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (Action.CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, so it returns the last
     * status even when the service is not running; UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences("com.ZennoNix.Audio487403.PlaylistManager", MODE_PRIVATE);
        return (pref != null
                && pref.contains("STATUS") ? PlaylistStatus.valueOf(pref.getString("STATUS", defaultStatus.name())) : defaultStatus);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (PlaylistStatus.EXPANDING.equals(readStatus(ctx)));
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        // EXPANDING counts as loading here and as saving below, since an EXPAND with the save flag
        // also writes the file.
        return (PlaylistStatus.LOADING.equals(s) || PlaylistStatus.EXPANDING.equals(s));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (PlaylistStatus.SAVING.equals(s) || PlaylistStatus.EXPANDING.equals(s));
    }

    /**
     * Age is measured from the moment before load starts; with max_age 86,400,000, a timestamp one
     * hour old gives FRESH and the playlist, one two days old gives STALE and null, and max_age 0
     * skips the check; a timestamp in the future gives a negative age and counts as stale.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed sets no status here and yields null,
                // leaving the caller to report the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy during SAVING sees this saving loader and
            // leaves it alone.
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

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.ZennoNix.Audio487403.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction("com.ZennoNix.Audio487403.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always included; filename and playlist id only when non-null, so receivers
        // must allow for either being absent.
        i.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            i.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        broadcastManager.sendBroadcast(i);
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(Action.LOAD, null, ctx, Audio487403_PlaylistManager.class);
        i.putExtra(Extra.FILENAME, filename);
        // Zero disables the age check, so any stored copy is treated as fresh.
        i.putExtra(Extra.MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Matched against intent actions in onStartCommand and onHandleIntent.
     */
    private static class Action {
        public final static String LOAD = "com.ZennoNix.Audio487403.PlaylistManager.action.LOAD";

        public final static String EXPAND = "com.ZennoNix.Audio487403.PlaylistManager.action.EXPAND";

        public final static String SAVE = "com.ZennoNix.Audio487403.PlaylistManager.action.SAVE";

        public final static String CANCEL = "com.ZennoNix.Audio487403.PlaylistManager.action.CANCEL";
    }

    /**
     * The broadcasts write filename and status under these same literal keys, and the playlist id
     * under a key with the same prefix.
     */
    private static class Extra {
        public final static String FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";

        public final static String MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";

        public final static String FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";

        public final static String TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";

        public final static String DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        public final static String TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        public final static String SAVE_AFTER_EXPANDING = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        public final static String STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";
    }
}
