/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept in the volatile status
 * field and copied into shared preferences, so the static readStatus helpers can query it from
 * other components without a service instance. The playlist that was loaded or expanded is held in
 * the static currentPlaylist field, and EXPAND uses it as its source, so EXPAND needs a prior LOAD
 * or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, which
 * sets flags that the worker thread checks after loading or building.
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

public class Audio487366_PlaylistManager extends IntentService {

	static final String INTENT_PREFIX = "com.ZennoNix.Audio487366.PlaylistManager";
	/**
	 * The preferences file is named after INTENT_PREFIX, and both putStatus and readStatus use it,
	 * so writers and readers share one file.
	 */
	private static final String	PREFS_NAME = INTENT_PREFIX,
								PREF_STATUS = "STATUS";
	
	private static final String PREFIX = INTENT_PREFIX + ".";
	// Extras use a prefix without the "Audio487366" part.
	private static final String EXTRA_PREFIX = "com.ZennoNix.PlaylistManager.";
	private static final String	ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String	ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String	ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL = PREFIX+ "action.CANCEL";
	private static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String	BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String	EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String	BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String	BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance; onHandleIntent replaces it only after a
	 * successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio487366_PlaylistManager() {
		super("Audio487366_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform the action LOAD,
	 * regardless of the age of the saved playlist.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 makes loadPlaylist skip the expiry check, because that check runs only when
		// the max age is above zero.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487366_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if loading was neither cancelled nor failed and the saved
	 * timestamp is within the limit; otherwise it returns null with the status set. Example: max
	 * age 86400000 and a timestamp 90000000 ms old gives age > max, so the status is STALE and the
	 * result is null; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the moment loading began, not from when it finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load is cancelled, this returns null and leaves the status as the caller
				// set it. If it fails, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// Playlist has expired.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null or empty filename fails at once with ERROR_SAVING and an error broadcast, without
	 * touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a CANCEL or onDestroy that arrives during the
			// save acts on this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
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
	 * Updates the status and stores it in the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field supplies EXTRA_STATUS for the broadcasts; the stored preference serves the
		// static readers.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * The broadcast carries the current status field, so callers set the failure status before
	 * calling this; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(statusIntent);
	}

	private void broadcastSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(statusIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored preference, not the field, so the result is the last status written
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so that a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of 0 ignores the age; without the extra it defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				final Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading returns, and it takes precedence even
					// if a playlist was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null){
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this successful path, so a
							// failed or stale load keeps the previous playlist.
							currentPlaylist = playlist;
							statusIntent.putExtra(EXTRA_FILENAME, filename);
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(statusIntent);
						}
					}
					else {
						Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_NOT_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						statusIntent.putExtra(EXTRA_STATUS, status.name());
						statusIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(statusIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// A local copy of the static field, so the whole expansion works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistID = source.id;
					// Each of the four IDs must name a string array resource.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not; savePlaylist
					// then rejects it with ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = 
							("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder takes ID and name from the source, and the next lines
							// copy its other metadata, so only the tracks come from the resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								String[] files = r.getStringArray(files_res_id);
								String[] titles = r.getStringArray(titles_res_id);
								String[] descriptions = r.getStringArray(descriptions_res_id);
								String[] trackTypes = r.getStringArray(trackTypes_res_id);
								expander.description = source.description;
								expander.language = source.language;
								expander.category = source.category;
								expander.version = source.version;
								// The four arrays go to addTracks side by side, one element each
								// per track.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
					// A CANCEL from onStartCommand can call expander.cancel() while building, so
					// this is checked after build and overrides a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist); 
						if (playlist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_EXPANDED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(statusIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// No current playlist to expand, so the error broadcast carries no playlist
					// ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
