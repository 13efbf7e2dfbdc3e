/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks from string-array
 * resources through Playlist.PlaylistBuilder, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences under STATUS, so
 * the static isLoading, isSaving and isExpanding helpers can check progress without binding to the
 * service. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. The static currentPlaylist links the actions: LOAD or EXPAND sets it and SAVE or EXPAND
 * reads it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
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

public class Audio487383_PlaylistManager extends IntentService {

    /**
     * Loader of the current LOAD or SAVE; it is volatile so that onStartCommand and onDestroy, on
     * the main thread, see the instance the worker thread created and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Builder of the current EXPAND, kept in a field so that a cancel can reach it while addTracks
     * runs; it stays set after the expand ends.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL and never cleared in this class, so any later LOAD handled by the same
     * instance reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled = false;

    /**
     * Copy of the last status passed to setStatus; the worker thread reads it for broadcast
     * extras, while other components read the preference copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The most recently loaded or expanded playlist, or null if there is none
    private static Playlist currentPlaylist = null;

    public Audio487383_PlaylistManager() {
        super("Audio487383_PlaylistManager");
    }

    /**
     * @return the prefix of this service's action names
     */
    public static String getPrefsKeyPrefix() {
        return "com.ZennoNix.Audio487383.PlaylistManager.";
    }
    
    /**
     * True only while the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean status = false;
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            status = true;
        }
    	return status;
    }

    /**
     * Also true during EXPANDING, because an EXPAND with the save-after-expanding extra ends in
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean status = false;
        PlaylistStatus sts = readStatus(context);
        if ((sts == PlaylistStatus.SAVING) || 
            (sts == PlaylistStatus.EXPANDING)) {
            status = true;
        }
    	return status;
    }

    /**
     * Also true during EXPANDING, so a caller checking isLoading sees an expand as work in
     * progress.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean status = false;
        PlaylistStatus sts = readStatus(context);
        if ((sts == PlaylistStatus.LOADING) || 
            (sts == PlaylistStatus.EXPANDING)) {
            status = true;
        }
    	return status;
    }

    /**
     * returns the status stored in the shared preferences, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        // Same preference file and key that saveStatusPref writes; the value is stored as an enum
        // name and restored with valueOf.
        prefs = context.getSharedPreferences("com.ZennoNix.Audio487383.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        	
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates an intent used to launch the LOAD action of this service.
     *
     * @param context the context in which this service was launched
     * @param filename the name of the file
     * @return the new intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 means no limit in loadPlaylist; without this extra, onHandleIntent would apply
        // its one-day default.
        Intent i = new Intent(Audio487383_PlaylistManager.ACTION_LOAD, null, context, Audio487383_PlaylistManager.class);
        i.putExtra(Audio487383_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio487383_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    /**
     * The name of the playlist file to load or save.
     */
    protected static final String EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
    /**
     * Long extra in milliseconds; LOAD falls back to DateUtils.DAY_IN_MILLIS when it is absent.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Boolean extra for EXPAND, honoured only when the filename extra is not the empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";
    /**
     * This and the next three extras are resource ids of string arrays read by EXPAND; each
     * defaults to 0 when missing.
     */
    protected static final String EXTRA_FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This tells this Service to load a playlist from a file.
     */
    protected static final String ACTION_LOAD = "com.ZennoNix.Audio487383.PlaylistManager.action.LOAD";
    /**
     * These intent actions are broadcast by this Service to inform the
     * Activities that use it that an audio list has loaded or not. 
     */
    protected static final String ACTION_PLAYLIST_LOADED = "com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * This intent action is broadcast by this Service to inform the
     * Activities that use it that an audio list has been saved. 
     */
    protected static final String ACTION_PLAYLIST_SAVED = "com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * This intent action is broadcast by this Service to inform the
     * Activities that use it that an audio list has expanded. 
     */
    protected static final String ACTION_PLAYLIST_EXPANDED = "com.ZennoNix.Audio487383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast for a failed or cancelled action; it carries the status name and, when known, the
     * filename or playlist id.
     */
    protected static final String ACTION_ERROR = "com.ZennoNix.Audio487383.PlaylistManager.broadcast.ERROR";
    /**
     * This tells this Service to expand its current audio list.
     */
    protected static final String ACTION_EXPAND = "com.ZennoNix.Audio487383.PlaylistManager.action.EXPAND";
    /**
     * This tells this Service to save the current audio list to the given file.
     */
    protected static final String ACTION_SAVE = "com.ZennoNix.Audio487383.PlaylistManager.action.SAVE";
    /**
     * This tells this Service to cancel the current operation, if any.
     */
    protected static final String ACTION_CANCEL = "com.ZennoNix.Audio487383.PlaylistManager.action.CANCEL";

    /**
     * loads the playlist from the given file
     * @param filename filename of playlist to be loaded
     * @param maxAgeMillisecs maximum age of playlist to be loaded; 0 or less means no limit.
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // open the audio list file
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from the moment the
                // load began.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns null; a failed one sets ERROR_LOADING.
                if (loader.isCancelled() ||
                    loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
	                // Example: a timestamp 1000 ms before the start with a max age of one day
	                // gives an age of 1000 and loads; a timestamp in the future gives a negative
	                // age and is treated as STALE.
	                long loadedAge = currentTime - loader.timestamp;
	                // a list older than the allowed age is stale and not read
	                if ((maxAgeMillisecs > 0) && 
	                    ((loadedAge < 0) || (loadedAge > maxAgeMillisecs))) {
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else {
		                // get the list contents
		                playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                // AudioService is told on the worker thread, before onHandleIntent sends
		                // the LOADED broadcast.
		                AudioService.onPlaylistLoaded(playlist);
	                }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so NOT_LOADED receivers can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is non-null only on the FRESH path; callers learn the cause of a null from
        // status.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or an empty filename, nothing is written and the ERROR broadcast
        // carries the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
	        // Needed on the EXPAND auto-save path, which arrives with status EXPANDED; SAVING also
	        // makes onDestroy leave this loader running.
	        setStatus(PlaylistStatus.SAVING);
	        // The loader field is reused so that a CANCEL can reach this loader too.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) return;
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

    private void setStatus(PlaylistStatus statusIn) {
        status = statusIn;
        // Every status change goes through here, so the field and the stored preference hold the
        // same value.
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent saved = new Intent();
        saved.setAction(ACTION_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
        prefs = getSharedPreferences("com.ZennoNix.Audio487383.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, value.name());
	            // commit writes synchronously, so a readStatus right after this returns sees the
	            // new value.
	            editor.commit();
	        }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status the caller already set, so each caller must set its specific error
        // status before calling this.
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }
    
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio487383_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio487383_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so even an intent without a
                // filename moves the status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio487383_PlaylistManager.EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMillisecs = 
                	intent.getLongExtra(
                		Audio487383_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                		DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
	                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Checked after loadPlaylist returns, so a cancel during the read drops any
	                // playlist that was produced; a cancelled expander left by an earlier EXPAND
	                // also counts.
	                if (cancelled || 
	                    ((loader != null) && loader.isCancelled()) ||
	                    ((expander != null) && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else if (playlist != null) {
		                if (playlist != null) {
			                final Intent loadedIntent = new Intent();
			                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Set only on success, so a failed load keeps the previous playlist
			                // for SAVE and EXPAND.
			                currentPlaylist = playlist;
			                loadedIntent.putExtra(EXTRA_FILENAME, filename);
			                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcaster.sendBroadcast(loadedIntent);
		                }
	                }
	                else {
	                // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
	                // or ERROR_LOADING (also if the read failed).
	                final Intent notLoadedIntent = new Intent();
	                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
	                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(notLoadedIntent);
	                }
                }
            } else if (Audio487383_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio487383_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (Audio487383_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared static is read once, so the whole expand works on one playlist even
                // if setCurrentPlaylist is called meanwhile.
                Playlist original = currentPlaylist;
                Playlist expanded = null;
                String id = null;
                if (original != null) {
                    id = original.id;
                    int fileArrayRes = intent.getIntExtra(Audio487383_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titleArrayRes = intent.getIntExtra(Audio487383_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayRes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                            Audio487383_PlaylistManager.EXTRA_FILENAME);
                    // Example: a non-empty filename with the extra set to true gives autoSave
                    // true; an empty filename gives false whatever the extra says.
                    boolean autoSave = ! "".equals(filename)
                            && intent.getBooleanExtra(
                                    Audio487383_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
                                    false);

                    // Taken before the build, so a cancel seen here is reported once and later
                    // checks skip it.
                    final boolean cancelledBeforeBuild = cancelled;
                    if (cancelledBeforeBuild) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                    else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
	                        // The builder takes the original id and name, so the expanded playlist
	                        // keeps the same id in the broadcast.
	                        expander = new Playlist.PlaylistBuilder(original.id, original.name);
	                        if (expander != null) {
		                        String[] files = res.getStringArray(fileArrayRes);
		                        String[] titles = res.getStringArray(titleArrayRes);
		                        String[] descs = res.getStringArray(descArrayRes);
		                        String[] types = res.getStringArray(typesArrayRes);
		                        // copy the original's attributes to the expanded playlist
	                            expander.description = original.description;
	                            expander.source = original.source;
	                            expander.category = original.category;
	                            expander.extras = original.extras;
	                            // If resources or the builder are missing, expanded stays null and
	                            // the code below reports ERROR_EXPANDING.
	                            expanded = expander.addTracks(
	                                        files, titles, descs, types).build();
	                        }
                        }
                    }
                    if (cancelledBeforeBuild) {
                        // already reported as CANCELLED_EXPANDING above
                    }
                    else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before the EXPANDED broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(expanded);
	                    if (expanded != null) {
			                final Intent loadedIntent = new Intent();
			                loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = expanded;
			                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			                broadcaster.sendBroadcast(loadedIntent);
	                    }
                    	
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then PLAYLIST_SAVED or ERROR.
                        if (autoSave) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued, so a CANCEL
        // reaches the running action at once instead of waiting behind it.
        boolean cancel = false;
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancel = true;
            }
        }
        if (cancel) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stops the service without waiting for queued intents; onDestroy then cancels
            // whatever loader or expander is still pending or running.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
