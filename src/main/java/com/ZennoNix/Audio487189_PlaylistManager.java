/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step also writes a PlaylistStatus to
 * SharedPreferences, so other components can poll progress through the static readStatus helpers.
 * A successful load or expand stores its Playlist in the static loadedPlaylist, and later save and
 * expand requests work on that playlist. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander while the worker is still busy with an
 * earlier intent.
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

public class Audio487189_PlaylistManager extends IntentService {

	/**
	 * These action strings route work in onHandleIntent; CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD =
			"com.ZennoNix.Audio487189.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.ZennoNix.Audio487189.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.ZennoNix.Audio487189.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 
			"com.ZennoNix.Audio487189.PlaylistManager.action.EXPAND";
	// Name of the SharedPreferences file holding the status of the playlist manager.
	private static final String PREFS_NAME = "com.ZennoNix.Audio487189.PlaylistManager";
	// SharedPreferences key to hold the status of the playlist manager.
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.ZennoNix.Audio487189.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ZennoNix.Audio487189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Assigned in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a cancel every later load or expand handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; save and expand read it, and successful load
	 * and expand replace it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio487189_PlaylistManager() {
		super("Audio487189_PlaylistManager");
	}
	
	/**
	 * Shared by every ACTION_ and BROADCAST_ string in this class.
	 */
	public static String getActionPrefix() {
		return "com.ZennoNix.Audio487189.PlaylistManager.";
	}
	
	static Playlist getLoadedPlaylist() {
		return Audio487189_PlaylistManager.loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio487189_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the stale check in loadPlaylist; the 24-hour default in
	 * onHandleIntent applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487189_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			String prefString = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(prefString);
		} 

		return result;
	}
	
	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving, because an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The in-memory field feeds the broadcasts, and the persisted copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREF_KEY_STATUS, status);
	}
		
	/**
	 * Returns a playlist only for a FRESH load, which also notifies AudioService; STALE,
	 * NOT_FOUND, ERROR_LOADING and cancellation all return null. For example, with maxAgeMillis
	 * 86400000 and a file stamped 25 hours ago, age is 90000000, which is over the limit, so the
	 * result is STALE.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel no status is set here; on failure without an exception the status is
				// ERROR_LOADING. In both cases the result stays null.
				if (!playlistLoader.isCancelled() && playlistLoader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				} else if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = (now - playlistLoader.timestamp);
					// A negative age, meaning a timestamp in the future, also counts as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
					} else {
						result = playlistLoader.getPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e) {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
				setStatus(status);
			}
		}

		return result;
	}
	
	/**
	 * Sends the current status field, so callers must set the specific error status before
	 * calling.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
	
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared playlistLoader, so onDestroy sees the saving loader and skips
			// cancelling it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader doing a save is left to finish; any other pending or running loader is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoading reports true at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, used only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000);
				Playlist playlist = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Any of the three cancel signals (the service flag, the loader state, the
				// expander state) ends the load as CANCELLED_LOADING, and a playlist that did load
				// is then discarded without touching loadedPlaylist.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlistLoader != null && playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadedPlaylist changes only on success. Otherwise the not-loaded broadcast
				// carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds, so a load or expand must have succeeded
				// first, or the save ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each id defaults to 0 when its extra is missing, so callers must supply all four
				// resource ids.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(outputFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the current playlist's id and name, and the
						// metadata below is copied before build so the expanded playlist keeps it.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.author = playlist.author;
							playlistExpander.version = playlist.version;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}		
				}
			
				// A cancelled expander wins over a built result, which is then dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist;
					// loadedPlaylist switches to the expanded one just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced after AudioService is notified, and later saves use this
						// expanded playlist.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Runs after the expanded broadcast, and its SAVED or ERROR_SAVING status
					// replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, outputFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// CANCEL has already taken effect in onStartCommand; when it reaches the worker
				// there is nothing left to do.
				if (ACTION_CANCEL.equals(action)) {
					// Do nothing special.
				}
			}
		}
	}
	
	/**
	 * Called when the service is started via startService()
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel reaches the work in
		// progress at once instead of waiting behind it. stopSelf leads to onDestroy, which
		// cancels again.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stores the enum name that readStatus parses back; commit writes synchronously on the calling
	 * thread.
	 */
	private void saveStatus(String key,
			PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
