package com.ZennoNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ZennoNix.Playlist.PlaylistBuilder;
import com.ZennoNix.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A background service that loads, expands or saves a Playlist 
 * on its worker thread.
 */
public class Audio487212_PlaylistManager extends IntentService {

	// Flag that indicates what the PlaylistManager is doing Or what happened
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Reference to the local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// A reference to the PlaylistLoader used by this manager (in case it needs to be stopped)
    private volatile PlaylistLoader loader;
    
    // A reference to the PlaylistBuilder that expands the playlist
    private volatile PlaylistBuilder expander;
    
    // Set when a cancel request was received
    private volatile boolean cancelled;
        
    // Used to contain the Playlist that has been loaded into memory
	private static Playlist currentPlaylist;
			
	/**
	 * Returns the current status of this manager.
	 * @param context a ContextWrapper
	 * @return the PlaylistStatus of this manager (UNKNOWN if not in the prefs)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted copy, not the field, so static callers in other components see the
		// last status any instance wrote; only putStatus writes this key, always as an enum
		// name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ZennoNix.Audio487212.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}

	/**
	 * Utility method to save the status of this manager.
	 * @param key the preference name to store the status in
	 * @param status the PlaylistStatus to store
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ZennoNix.Audio487212.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the next step
				// runs and static readers see it immediately.
				editor.commit();
			}
		}
	}
	
    /**
	 * Set the status of this manager, also saving it to the prefs.
	 * @param status the PlaylistStatus to store
	 */
	private void setStatus(PlaylistStatus status) { 
		// The field feeds onDestroy and the broadcast extras, while the prefs copy feeds the
		// static getters, so both are updated together.
		this.status = status;
		putStatus("STATUS", status);
	}
	
    /**
     * Checks whether or not this manager is expanding the currently loaded playlist.
     * @return true if the status is PlaylistStatus.EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether or not this manager is loading or expanding 
     * the currently loaded playlist.
     * @return true if the status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Checks whether or not this manager is saving or expanding 
     * the currently loaded playlist.
     * @return true if the status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Static, so the loaded playlist outlives each service instance and is shared with callers
     * outside the worker thread.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}
	
	/* ACTION constants */
	public static String getActionPrefix() {
    	return "com.ZennoNix.Audio487212.PlaylistManager.";
    }
	
	// Action to load a playlist file
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";

	// Action to save a playlist to a file
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

	// Action to expand a playlist with more tracks
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

	// Action to cancel the action currently being done
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	
	//The names of extras that are submitted to this service in its intents
	private static final String EXTRA_PREFIX = "com.ZennoNix.PlaylistManager.extra.";
	
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
		
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	//Broadcasts that the PlaylistManager sends to indicate load status (error, loaded)
	private static final String BROADCAST_PREFIX = getActionPrefix()+"broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	/**
	 * Creates an Intent that loads a playlist.
	 * @param context the Context to base the Intent on
	 * @param filename the name of the File to load the playlist from
	 * @return the Intent that will load the playlist
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio487212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename); 
		// Zero means no maximum age, so this intent loads the file however old it is; the one-day
		// default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Loads a Playlist from a file. The playlist is read only if the file
	 * exists and its age is less than the maximum age specified. If the 
	 * maximum age in milliseconds is zero, then there is no maximum age. 
	 * @param filename the name of the file to load
	 * @param maxAgeMillisecs the maximum time (in millisecs)
	 * the file can be kept without becoming stale. The file must also exist.
	 * @return a non-null Playlist if succeeded, or null if there is no such
	 * file or the file is stale. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		try {	
			loader = new PlaylistLoader();
			if (loader != null) {
				// The time is taken before open, so age is measured from the request rather than
				// from the end of opening.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age (modification time in the future) also counts as stale; e.g.
					// maxAge 86400000 and a file 172800000 ms old gives STALE and a null result.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first to report
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/* OVERRIDDEN METHODS */
	
	/**
	 * Default public constructor. Do not call this from your code! The constructor
	 * must be declared public because it is created by the system via your service's
	 * manifest entry.
	 */
	public Audio487212_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio487212_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast from onHandleIntent uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is loading or expanding is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			String filename = "";
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						// Send a broadcast to anyone listening to notify them
						// that the playlist was successfully loaded.
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// or not
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the STALE, NOT_FOUND or ERROR_LOADING status set by
						// loadPlaylist, so receivers can tell why.
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a local snapshot, so a concurrent setCurrentPlaylist does not change
				// the playlist mid-expand.
				Playlist current = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				if (current != null) {
					playlistId = current.id;
					// All four array resource ids are expected from the caller; the default 0
					// names no resource.
					int filesResourceId = 
						intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceId = 
						intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					}
					// A cancel received before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(current.id, current.name);
							if (expander != null) {
								String[] files = 
									resources.getStringArray(filesResourceId);
								String[] titles = 
									resources.getStringArray(titlesResourceId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = 
									resources.getStringArray(trackTypesResourceId);
								// Start from the tracks of the current playlist
								PlaylistBuilder builder = expander;
								builder.files = current.files;
								builder.descriptions = current.descriptions;
								builder.titles = current.titles;
								builder.trackTypes = current.trackTypes;
								expandedPlaylist = builder.
										addTracks(files, titles,	descriptions, trackTypes).
										build();
							}
						}
					}
					// A cancel during build discards any result, even one already built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						expandedPlaylist = null;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					//Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist current = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, filename);
			}
			// ACTION_CANCEL is handled in onStartCommand
		} 
	}
	
	/**
	 * Null playlist, null filename or empty filename all end in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist to a file
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}		
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure occurred; filename and id
	 * are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the rest of this instance's life, so later queued loads and
				// expands also report as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}		
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Queues every intent, ACTION_CANCEL included; onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
