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
 * Runs load, expand and save requests one at a time on one worker thread. Each status change is
 * also written to shared preferences, so other components can read it through readStatus without
 * binding to the service.
 */
public class Audio487197_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	// The current playlist, loaded and expanded by this service.
	private static Playlist currentPlaylist;
	
	// The loader, which can be interrupted.
	private volatile Playlist.PlaylistLoader loader;
	
	// The expander, which can be interrupted.
	private volatile Playlist.PlaylistBuilder expander;
	
	// The status of the current or last operation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Whether the user cancelled the current operation by calling
	// the service with CANCEL as its action.
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX =
		"com.ZennoNix.Audio487197.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Intent actions handled by this service.
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	// Intent extras read by this service.
	private static final String EXTRA_FILENAME =
		"com.ZennoNix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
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

	// Extras in broadcast intents sent to broadcast receivers. 
	public static final String EXTRA_STATUS =
		"com.ZennoNix.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_PLAYLIST_ID =
		"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast intent actions.
	public static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	public static final String SHARED_PREFERENCES_NAME =
		"com.ZennoNix.Audio487197.PlaylistManager";
	
	public static final String SHARED_PREFERENCES_STATUS = "STATUS";
	
	/**
	 * If this extra were left out, onHandleIntent would use a one-day default (86,400,000 ms)
	 * instead of skipping the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
		    Audio487197_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Zero disables the age check.
		long maxAgeMilliseconds = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);

		return intent;
	}
	
	// Loads a playlist from a file, unless it is older than the given
	// maximum age.
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Age is measured from when loading starts. A file timestamp later than that gives
				// a negative age, which counts as stale.
				long dateStarted = System.currentTimeMillis();
				loader.load(this, filename);
				// Ensure that loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms
					// before dateStarted, age exceeds the maximum, so the result is STALE and null
					// is returned.
					long age = dateStarted - loader.timestamp;
					if (maxAgeInMilliseconds > 0L
					    && (age < 0 || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, but currentPlaylist only changes later in
						// broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This handler must stay ahead of IOException, so that a missing file is reported
				// as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored value that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper triggerContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = triggerContext.getSharedPreferences(
		    SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS)) {
			String statusName = prefs.getString(SHARED_PREFERENCES_STATUS,
			    status.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sends an error broadcast and writes nothing. The
	 * loader field is replaced so that onDestroy can see this save, and onDestroy does not cancel
	 * it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Updates the current status and the shared preferences correspondingly.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		putStatus(SHARED_PREFERENCES_STATUS, status);
	}
	
	// Sends a broadcast intent indicating that a playlist was saved.
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	// Updates the shared preference corresponding to a key with a given value.
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
		    SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field's current value, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status. It keeps the last value set, even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
		    || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		    || status == PlaylistStatus.EXPANDING;
	}

	// Constructor, only invoked by the service framework.
	public Audio487197_PlaylistManager() {
		super("Audio487197_PlaylistManager");
	}


	// <Service interface>
	
	// Sets up the broadcaster.
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt the loader and the expander.
		if (status != PlaylistStatus.SAVING && loader != null
		    && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	// The background thread takes pending requests from a queue, one at a
	// time.
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}

		// Gets the requested action from the Intent.
		String action = workIntent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			long maxAgeInMilliseconds = workIntent.getLongExtra(
			    EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist =
			    loadPlaylist(filename, maxAgeInMilliseconds);
			// onStartCommand sets the cancel flags on the main thread while this runs on the
			// worker thread, which is why those fields are volatile.
			if (cancelled || (loader != null && loader.isCancelled())
			    || (expander != null && expander.isCancelled())) {
				// The user cancelled loading of the playlist. Send 
				// an appropriate broadcast intent and exit.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcasts that the playlist was loaded, if it was.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename, playlist);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Only the current playlist is expanded.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The ID is kept for error broadcasts after the current playlist may have been
			// replaced.
			String playlistId = playlist.id;
			// All four resource IDs must be supplied. The default 0 is not a valid resource, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId =
			    workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId =
			    workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
			    workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
			    workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename does not, and then savePlaylist
			// reports ERROR_SAVING.
			boolean saveAfterExpanding =
			    !"".equals(filename) && workIntent.getBooleanExtra(
			    EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Gets the string arrays for expanding the current
			// playlist.
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			Resources resources = null;
			Playlist expandedPlaylist = null;
			
			// A cancel that arrived before this point skips expansion entirely.
			if (cancelled) {
				// The user cancelled expanding of the playlist.  Send an
				// appropriate broadcast intent.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id,
					    playlist.name);
					
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(
						    descriptionsResId);
						trackTypes = resources.getStringArray(
						    trackTypesResId);
						
						// Copies the playlist's properties to the expander.
						expander.description = playlist.description;
						expander.created = playlist.created;
						expander.author = playlist.author;
						expander.annotation = playlist.annotation;
	
						// Expands the playlist.
						expandedPlaylist = expander.addTracks(files, titles,
						    descriptions, trackTypes).build();
					}
				}
			}
			
			// The user cancelled expanding of the playlist.  Send an
			// appropriate broadcast intent and exit.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// The playlist was expanded in an error-free manner.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist, before broadcastPlaylistExpanded
				// replaces currentPlaylist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Broadcasts that the playlist was expanded.
				if (expandedPlaylist != null) {
					broadcastPlaylistExpanded(expandedPlaylist);
				}
				
				// Saves the current playlist if so requested.
				if (saveAfterExpanding) {
					// This runs after the broadcast, so currentPlaylist already holds the expanded
					// playlist when the save starts.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
			    workIntent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	// Handles request to cancel an operation being carried out.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the request arrives, before the intent is queued. That
		// lets a cancel reach the operation in progress instead of waiting behind it. The CANCEL
		// intent is still queued by super and does nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancels the loading of the playlist, if that is
				// the current operation.
				if (loader != null) {
					loader.state =
					    Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancels the expansion of the current 
				// playlist, if that is the current operation.
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Sends a broadcast intent indicating that a playlist was
	// successfully loaded.
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist only changes once a load has succeeded and the broadcast is being
		// sent.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	// Sends a broadcast intent indicating that a playlist was not loaded.
	private void broadcastPlaylistNotLoaded(String filename, Playlist playlist) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	// Sends a broadcast intent indicating that a playlist was expanded.
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before receivers are notified, so they read the
		// expanded one.
		currentPlaylist = expandedPlaylist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID,
		    expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

}
