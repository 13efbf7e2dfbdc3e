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
 * This is the playlist manager. It handles the following intent actions:
 * 
 * <ul>
 * <li>load a playlist from a file
 * <li>expand the current playlist from string-array resources of files, titles,
 * descriptions and track types
 * <li>save the current playlist to a file
 * <li>cancel loading or expanding
 * </ul>
 * 
 * The status of the manager is kept in the shared preferences, and results are sent
 * as local broadcasts.
 */
public class Audio302838_PlaylistManager extends IntentService {

	/** Load the playlist from a file. */
	public static final String PLAYLIST_MANAGER_ACTION_LOAD =
			"com.ZennoNix.Audio302838.PlaylistManager.action.LOAD";

	/** Expand the current playlist from string-array resources. */
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND =
			"com.ZennoNix.Audio302838.PlaylistManager.action.EXPAND";

	/** Save the current playlist to a file */
	public static final String PLAYLIST_MANAGER_ACTION_SAVE =
			"com.ZennoNix.Audio302838.PlaylistManager.action.SAVE";

	/** Cancel loading or expanding */
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL =
			"com.ZennoNix.Audio302838.PlaylistManager.action.CANCEL";

	/** Broadcast when a playlist has been loaded from a file */
	public static final String PLAYLIST_MANAGER_LOADED_BROADCAST =
			"com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast when a playlist could not be loaded */
	public static final String PLAYLIST_MANAGER_NOT_LOADED_BROADCAST =
			"com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast when a playlist has been expanded. */
	public static final String PLAYLIST_MANAGER_EXPANDED_BROADCAST =
			"com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast when the current playlist has been successfully saved to a file */
	public static final String PLAYLIST_MANAGER_SAVED_BROADCAST =
			"com.ZennoNix.Audio302838.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast when an error has occurred */
	public static final String PLAYLIST_MANAGER_ERROR_BROADCAST =
			"com.ZennoNix.Audio302838.PlaylistManager.broadcast.ERROR";

	/** The extra in the Intent for the status of the manager */
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS =
			"com.ZennoNix.PlaylistManager.extra.STATUS";

	/** The extra in the Intent for the maximum age of a loaded playlist */
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
			"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The extra in the Intent for the string-array resource id of the track files */
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";

	/** The extra in the Intent for the string-array resource id of the track titles */
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The extra in the Intent for the string-array resource id of the track
	 * descriptions
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** The extra in the Intent for the string-array resource id of the track types */
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** An extra for whether or not to save the playlist after it has been expanded. */
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The extra in the Intent for the filename of the playlist */
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
			"com.ZennoNix.PlaylistManager.extra.FILENAME";

	/** The extra in the Intent for the playlist ID */
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
			"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";

	/** The key under which the status of this manager is saved in the preferences. */
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

	/** The preferences name for saving the status of the manager */
	private static final String PLAYLIST_MANAGER_PREFS_NAME =
			"com.ZennoNix.Audio302838.PlaylistManager";

	/**
	 * The status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The playlist that was last loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set when a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/** The local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader used to load or save the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The builder used to expand the playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Returns the intent to load a playlist from the given file.
	 */
	static Intent createLoadIntent(Context a_context, String a_filename) {
		// Built with the manager's own class, so the intent reaches this service and is handled by
		// onHandleIntent.
		Intent intent =
				new Intent(Audio302838_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD, null, a_context,
						Audio302838_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, a_filename);
		// A max age of 0 turns the staleness check off, since loadPlaylist only checks a positive
		// value; without this extra the one-day default in onHandleIntent applies.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the prefix of the names used by this manager.
	 * 
	 * @return the preferences name followed by a dot
	 */
	public static String getPrefsName() {
		// Example: yields "com.ZennoNix.Audio302838.PlaylistManager." with the trailing
		// dot.
		String prefsName = PLAYLIST_MANAGER_PREFS_NAME + ".";
		return prefsName;
	}

	/**
	 * Loads the playlist from a file.
	 * 
	 * @param maxAgeMilliSecs
	 *            the maximum age of the playlist. If it is positive and the playlist
	 *            is older than this value (in milliseconds), then the status is set to
	 *            STALE and nothing is returned.
	 * 
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader == null) {
			return null;
		}

		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		try {

			// The age is measured from when loading started, not when it finished. Example: start
			// 100000, loader timestamp 40000, age 60000; with a max age of 50000 the playlist is
			// STALE.
			long timeStarted = System.currentTimeMillis();

			this.loader.load(this, filename);

			// A cancelled loader returns null without writing a status, so the status stays at
			// what the caller set (LOADING for a load intent); a failed one sets ERROR_LOADING.
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				long ageMilliSecs = timeStarted - this.loader.timestamp;

				if (maxAgeMilliSecs > 0
						&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					newStatus = PlaylistStatus.STALE;
					setStatus(newStatus);
					return null;
				}
			} else {
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// The playlist is only built after the age check passes, so a stale file never
			// replaces anything.
			Playlist loadedPlaylist = this.loader.getPlaylist(this);
			newStatus = PlaylistStatus.FRESH;
			setStatus(newStatus);

			AudioService.onPlaylistLoaded(loadedPlaylist);
			return loadedPlaylist;
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException because it is a subclass;
			// the reverse order does not compile.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		// Reached only from the two catch blocks, so both write their status here.
		setStatus(newStatus);

		return null;
	}

	/**
	 * Reads the status of this manager from the preferences.
	 * 
	 * @param context
	 *            the context of the application
	 * @return the saved status, or {@link PlaylistStatus#UNKNOWN} if none was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Mode 0 is Context.MODE_PRIVATE; the name must match the one used in saveStatusToPrefs.
		final SharedPreferences pref =
				context.getSharedPreferences(
						Audio302838_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, 0);
		if (pref != null) {
			// A missing key gives UNKNOWN. A stored string that names no PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException.
			String enumString =
					pref.contains(PREFS_PLAYLIST_MANAGER_STATUS) ? pref.getString(
							PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
			status =
					(enumString != null) ? PlaylistStatus
							.valueOf(enumString) : PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist a_playlist) {

		// Static, so the playlist outlives this service instance and is shared with every caller
		// in the process.
		Audio302838_PlaylistManager.currentPlaylist = a_playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result.
	 * 
	 * @param a_playlist
	 *            the playlist to save
	 * @param a_filename
	 *            the name of the file to save to
	 */
	private void savePlaylist(Playlist a_playlist, String a_filename) {

		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		// A null or empty playlist or filename fails at once with ERROR_SAVING; a null filename is
		// left out of the error broadcast.
		if (a_playlist == null || a_filename == null || "".equals(a_filename)) {
			newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);

			broadcastError(a_filename, null);
			return;
		}

		// SAVING is set before writing so that onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);

		// Replaces any previous loader, so later cancels only reach this one.
		this.loader = new Playlist.PlaylistLoader(a_playlist);
		if (this.loader == null) {
			return;
		}

		try {
			this.loader.save(this, a_filename);
			newStatus = PlaylistStatus.SAVED;
			setStatus(newStatus);

			broadcastPlaylistSaved(a_filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(a_filename, null);
		}
	}

	/**
	 * Sets the status and saves it to the preferences.
	 * 
	 * @param a_status
	 *            the new status
	 */
	private void setStatus(PlaylistStatus a_status) {

		this.status = a_status;
		// The field and the preferences are kept in step; other components read the preferences
		// through readStatus, not the field.
		saveStatusToPrefs(PREFS_PLAYLIST_MANAGER_STATUS, a_status);
	}

	/**
	 * Broadcasts that the playlist has been saved.
	 * 
	 * @param fileName
	 *            the name of the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Audio302838_PlaylistManager.PLAYLIST_MANAGER_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves a status in the preferences file.
	 * 
	 * @param a_enumId
	 *            the preferences key
	 * @param a_status
	 *            the status to save
	 */
	private void saveStatusToPrefs(String a_enumId, PlaylistStatus a_status) {

		final SharedPreferences pref =
				this.getSharedPreferences(
						Audio302838_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, 0);
		if (pref == null) {
			return;
		}
		final SharedPreferences.Editor ed = pref.edit();
		if (ed == null) {
			return;
		}
		ed.putString(a_enumId, a_status.name());
		// commit writes synchronously, so a readStatus right after this call sees the new value.
		// It runs on the worker thread.
		ed.commit();
	}

	/**
	 * Broadcasts an intent to say there's been an error with loading, saving, or
	 * expanding the playlist.
	 */
	private void broadcastError(String a_filename, String a_playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Audio302838_PlaylistManager.PLAYLIST_MANAGER_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at this moment, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(
				Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (a_filename != null) {
			broadcastIntent.putExtra(
					Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, a_filename);
		}
		if (a_playlistId != null) {
			broadcastIntent
					.putExtra(
							Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
							a_playlistId);
		}
		// Local broadcasts stay inside this app's process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets the current playlist.
	 * 
	 * @return null if no playlist has been loaded or expanded yet
	 */
	static Playlist getCurrentPlaylist() {
		return Audio302838_PlaylistManager.currentPlaylist;
	}

	/**
	 * Checks whether the saved status is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio302838_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the saved status is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus savedStatus = Audio302838_PlaylistManager.readStatus(context);
		// Also true while expanding, since expanding counts as loading here.
		return savedStatus == PlaylistStatus.LOADING
				|| savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the saved status is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = Audio302838_PlaylistManager.readStatus(context);
		return savedStatus == PlaylistStatus.SAVING
				|| savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Constructor for {@link Audio302838_PlaylistManager}. Intents are used for
	 * sending it information.
	 */
	public Audio302838_PlaylistManager() {

		// Names the worker thread; every intent is handled there one at a time.
		super("Audio302838_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop any running work, unless the playlist is being saved.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			// The save exception above keeps a running save from being cut off when the service
			// stops.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio302838_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Intents from createLoadIntent carry 0 and skip the age check; others fall back
				// to 86400000 ms, that is 24 × 60 × 60 × 1000.
				String a_filename =
						intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMilliSecs =
						intent.getLongExtra(
								PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				// A null or empty filename fails before any loader is created.
				if (a_filename == null || "".equals(a_filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(a_filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(a_filename, maxAgeMilliSecs);

				// Any cancel flag wins over the load result and overwrites the status loadPlaylist
				// set. That includes one left on the expander by an earlier expand in this service
				// instance.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(a_filename, null);
					return;
				}

				// Null covers not found, stale, I/O error and a failed loader; the status extra
				// tells them apart.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(Audio302838_PlaylistManager.PLAYLIST_MANAGER_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS,
									status.name());
					broadcastIntent
							.putExtra(
									Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
									a_filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(Audio302838_PlaylistManager.PLAYLIST_MANAGER_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so that receivers calling getCurrentPlaylist see the
					// new playlist.
					Audio302838_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent
							.putExtra(
									Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
									a_filename);
					broadcastIntent
							.putExtra(
									Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
									playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (Audio302838_PlaylistManager.PLAYLIST_MANAGER_ACTION_EXPAND
					.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs an already loaded playlist; without one it ends with
				// ERROR_EXPANDING.
				final Playlist playlist = Audio302838_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				// Missing ids stay 0, which is not a valid resource, and getStringArray then
				// throws Resources.NotFoundException.
				int fileResId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				String targetFilename =
						intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

				// Only an empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(targetFilename) ? false :
								intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// Set on the main thread by onStartCommand; volatile, so this worker thread sees
				// it.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = this.getResources();
					// The builder is stored in the field before building so that onStartCommand
					// and onDestroy can cancel it mid-build.
					if (res != null
							&&
							(this.expander =
									new Playlist.PlaylistBuilder(playlist.id, playlist.name)) != null) {
						String[] files = res.getStringArray(fileResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Playlist metadata is carried over from the current playlist; only the
						// tracks come from the resource arrays.
						this.expander.description = playlist.description;
						this.expander.annotation = playlist.annotation;
						this.expander.author = playlist.author;
						this.expander.version = playlist.version;

						expandedPlaylist =
								this.expander.addTracks(files, titles,
										descriptions, trackTypes)
										.build();
					}
				}

				// Checked after building, since a cancel can arrive while build runs; cancellation
				// wins over a built playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so that receivers see the expanded playlist as
						// current.
						Audio302838_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent
								.putExtra(
										Audio302838_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, targetFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio302838_PlaylistManager.PLAYLIST_MANAGER_ACTION_SAVE
					.equals(action)) {
				// savePlaylist may still replace this with ERROR_SAVING when the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio302838_PlaylistManager.currentPlaylist,
						intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
			} else if (Audio302838_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A cancel request stops the running work before it is queued.
		if (intent != null
				&& Audio302838_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent
						.getAction())) {
			// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
			// waiting behind the running intent.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels whatever is still pending.
			stopSelf();
		}
		// Must still be called: the superclass queues the intent for onHandleIntent, where a
		// cancel action does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
