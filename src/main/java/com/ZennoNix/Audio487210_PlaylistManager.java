package com.ZennoNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * An {@link IntentService} that loads, expands and saves the playlist on a worker thread
 * and reports the results to the app through local broadcasts.
 * @see IntentService
 */
public class Audio487210_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * setStatus also mirrors it to shared preferences so readStatus can see it from other
	 * components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
	 * class sets it back to false, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance of this service and outlives onDestroy while the
	 * process lives. Load and expand write it; expand and save read it.
	 */
	private static Playlist currentPlaylist;

    /** Local Broadcast Manager for sending broadcasts */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
     * Creates the IntentService with the name of its worker thread.
     * @see IntentService
     */
	public Audio487210_PlaylistManager() {
		super("Audio487210_PlaylistManager");
	}
	
	/**
	 * Returns an intent containing parameters and action information for loading the playlist.
	 * The cached file is never treated as stale.
	 * @param context The context on behalf of which the intent is created
	 * @param uri The name of the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String uri) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487210_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would fall back to its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** 
	 * Loads the playlist from the given file and updates the status accordingly.
	 * @param filename The name of the playlist file to load
	 * @param maxAgeMillis The maximum age of the file, in milliseconds (0 or less for no limit)
	 * @return The loaded playlist (or null if it is stale, the load was stopped or it failed) 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// 1. Initialise return value and other local references
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can cancel it from the main thread
		// while the worker is loading.
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return playlist;
		}
		
		// 2. Load the playlist 
		try {
			// Save the current time
			long now = System.currentTimeMillis();
			
			// Load the playlist file
			storage.load(this, filename);
			
			// Quit if the loader was cancelled or stopped
			if (storage.isCancelled() || storage.hasFailed()) {
				// Returns null; a cancel sets no status. The caller detects cancellation by
				// calling storage.isCancelled(). A stopped load sets ERROR_LOADING, and
				// that status is what goes into the not-loaded broadcast.
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// Treat the file as stale if it is older than the maximum age
			long age = now - storage.timestamp;
			// For example, with a one-day limit (86,400,000 ms) and a file modified 90,000,000 ms
			// ago, the file is STALE and null is returned. A modification time later than now also
			// gives a negative age, which counts as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// The status becomes FRESH only after readPlaylist returns. AudioService hears
				// about the playlist before onHandleIntent sends its broadcast.
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first.
			// Java rejects the reverse order as unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Loads the current status of the playlist operation
	 * @param context The context on behalf of which the call is made
	 * @return the status of the current playlist operation, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Retrieve the playlist status information
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREFERENCE_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}

	/**
	 * Obtains the prefix for the names of preferences used by this class
	 * and other operations
	 * @return the prefix for names of preferences for the current album/app
	 */
	public static String getPreferenceKeyPrefix() {
		return PREF_KEY_PREFIX;
	}
	
	/**
	 * Sets the playlist held by this service.
	 * @param playlist The playlist to hold
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file.
	 * Called on a worker thread by {@code onHandleIntent}.
	 * @param playlist The playlist to save
	 * @param filename The filename of the playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename reports ERROR_SAVING. When the filename is null, the error
		// broadcast carries no filename extra.
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in a field like a loader, but onDestroy leaves it running while the status is
		// SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Notify the activity
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this field. The platform calls onCreate before any intent
		// reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		
		// 1. Load requested
		if (ACTION_LOAD.equals(action)) {
			// Initialise the parameters
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Load the playlist
			Playlist playlist;
			if (filename == null || filename.equals("")) {
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Handle cancellation requests
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation is checked after the load finishes, so a playlist read before
					// the cancel is discarded. currentPlaylist stays unchanged and no loaded
					// broadcast is sent.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
						
				// Send result broadcast to parent activity
				if (playlist != null) {
					String id = null;
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is dispatched, so receivers that call
						// getCurrentPlaylist get the new playlist.
						Audio487210_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						id = playlist.id;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Send notification failure broadcast to parent activity
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING (also set if the loader was
					// stopped).
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		// 2. Expansion requested - expand the current playlist and optionally save it
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist must
			// happen first. If it is null, the result is ERROR_EXPANDING with no id.
			Playlist sourcePlaylist = Audio487210_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null;
			String id;
			if (sourcePlaylist != null) {
				id = sourcePlaylist.id;
				// Read the resource IDs of the track arrays
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this check. shouldSave can then be true, and savePlaylist
				// will report ERROR_SAVING.
				boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SHOULD_SAVE, false));

				// Expand the playlist
				Resources resources;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist == null || (resources = getResources()) == null) {
					expandedPlaylist = null;
				} else {
					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						// Retrive the relevant items from the resources in the APK 
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						
						// Copy the header values and expand the sourcePlaylist
						expander.version = sourcePlaylist.version;
						expander.artist = sourcePlaylist.artist;
						expander.album = sourcePlaylist.album;
						expander.artwork = sourcePlaylist.artwork;
						// Header fields are copied before the tracks are added. The four arrays
						// are passed in the same order as their resource extras.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				}		

				// Handle cancellation requests
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				// Handle results
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Send result broadcast
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before saving, so a later ACTION_SAVE writes the expanded
						// playlist.
						Audio487210_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save the expanded playlist if requested
					if (shouldSave) {
						// Runs after the expanded broadcast, so receivers hear EXPANDED before
						// SAVED or ERROR.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		// 3. Save requested 	
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the last load, expansion or setCurrentPlaylist left here. A null
			// value yields ERROR_SAVING.
			Playlist playlist = Audio487210_PlaylistManager.currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}

	}
	
	@Override
	public void onDestroy() {
		// Cancel unfinished work on shutdown, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// The loader is not cancelled while the status is SAVING, so a save in progress can
			// finish. The expander below is cancelled either way.
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if this is a request to cancel unfinished work
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Signal the worker thread to cancel itself
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still gets queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the "status" field in the shared preferences and in memory
	 * @param status The current status of the playlist operation 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The in-memory value is updated first, so broadcastError, which reads the field, sends
		// the new status.
		putStatus(PLAYLIST_STATUS_PREFERENCE_KEY, status);
	}

	/**
	 * Updates the "status" field in the shared preferences
	 * @param key The shared preference key to write
	 * @param status The current status of the playlist operation 
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus called
				// elsewhere sees the new value.
				editor.commit();
			}
		}
	}

	/** Obtains the current playlist, if any */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcasts to the main activity that the playlist has been saved
	 * successfully 
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts to the main activity that an error has occurred
	 * @param filename - if there was an error loading or saving the playlist 
	 * @param id - the id of the playlist if there was an error expanding the 
	 * playlist
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent. Callers set it beforehand.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Ascertains if the playlist is currently being expanded
	 * @param context The context on behalf of which this call is made
	 * @return true if the playlist is being expanded, false if it isn't
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status. If the process ended during an expansion, it can still
		// report EXPANDING.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Ascertains if either the playlist is currently being loaded or being expanded
	 * @param context The context on behalf of which this call is made
	 * @return true if a load or expansion is in progress, false if neither are in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Ascertains if either the playlist is currently being saved or being expanded
	 * @param context The context on behalf of which this call is made
	 * @return true if a save or expansion is in progress, false if neither are in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /** Prefix of the actions and broadcasts of this service */
	private static final String SERVICE_ACTION_PREFIX = "com.ZennoNix.Audio487210.PlaylistManager";
	/**
	 * The preference file is named after the action prefix. The status key "STATUS" does not use
	 * PREF_KEY_PREFIX.
	 */
	private static final String PREF_FILENAME = SERVICE_ACTION_PREFIX;
	private static final String PREF_KEY_PREFIX = SERVICE_ACTION_PREFIX + ".";

	/** Prefix of the names of the intent extras */
	private static final String EXTRA_PREFIX = "com.ZennoNix.PlaylistManager.extra.";

	/** Intent extra name for the name of the playlist file */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; 

	/** Intent extra name for the maximum age of the playlist file, in milliseconds */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 

	/** Intent extra name for the resource ID of the track file names */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; 

	/** Intent extra name for the resource ID of the track titles */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 

	/** Intent extra name for the resource ID of the track descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 

	/** Intent extra name for the resource ID of the track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 

	/** Intent extra name for whether to save the playlist after expanding it */
	static final String EXTRA_SHOULD_SAVE = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 

	/** Intent extra name for the status of the playlist operation */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 

	/** Intent extra name for the id of the playlist */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 

	/** Intent action for loading the playlist */
	static final String ACTION_LOAD = SERVICE_ACTION_PREFIX + ".action.LOAD";

	/** Intent action for expanding the playlist */
	static final String ACTION_EXPAND = SERVICE_ACTION_PREFIX + ".action.EXPAND";

	/** Intent action for saving the playlist */
	static final String ACTION_SAVE = SERVICE_ACTION_PREFIX + ".action.SAVE";

	/** Intent action for cancelling the service */
	static final String ACTION_CANCEL = SERVICE_ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Action of the local broadcast which is sent when the 
	 * the playlist is successfully loaded
	 */
	static final String PLAYLIST_LOADED_BROADCAST_ACTION = SERVICE_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	
	/**
	 * Action of the local broadcast which is sent when the 
	 * playlist is successfully saved
	 */
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = SERVICE_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action of the local broadcast which is sent when the 
	 * playlist is successfully expanded
	 */
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = SERVICE_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Action of the local broadcast which is sent when the 
	 * the playlist can't be loaded
	 */
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = SERVICE_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Action of the local broadcast which is sent when an operation fails
	 */
	static final String ERROR_BROADCAST_ACTION = SERVICE_ACTION_PREFIX + ".broadcast.ERROR";

	
	/** Shared preference key for the status of the service operation */
	private static final String PLAYLIST_STATUS_PREFERENCE_KEY = "STATUS";

}
