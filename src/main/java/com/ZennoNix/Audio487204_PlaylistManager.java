/*
 * Runs playlist work one request at a time on the IntentService worker thread. onHandleIntent
 * dispatches load, expand and save actions, and each action records a PlaylistStatus in a volatile
 * field and in private shared preferences, then reports through local broadcasts. Loading goes
 * through loadPlaylist and a Playlist.PlaylistLoader, which can reject a file older than a maximum
 * age. Expanding rebuilds the current playlist with tracks from four string-array resources and
 * can go on to savePlaylist. A cancel request is caught in onStartCommand on the main thread and
 * marks the active loader and expander as cancelled.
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

/**
 * {@link IntentService} that loads, expands and saves playlists and
 * broadcasts the results.
 */
public class Audio487204_PlaylistManager extends IntentService {

	/// Actions

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Request actions, built from getActionPrefix() when the class is initialized.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Actions of the outgoing local broadcasts; receivers must register for these exact strings.
	 */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";

	/**
	 * createLoadIntent sets this to 0, which turns off the age check; when it is absent,
	 * onHandleIntent uses one day (86400000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";

	/**
	 * Ids of the string-array resources read during expansion; each one is 0 when its extra is
	 * absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Only an empty filename disables this flag; a null filename still goes on to savePlaylist,
	 * which then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so the playlist outlives each service instance. The load and expand success paths and
	 * setCurrentPlaylist write it; save and expand read it.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() {
		return "com.ZennoNix.Audio487204.PlaylistManager.";
	}

	private static String getPrefsName() {
		return "com.ZennoNix.Audio487204.PlaylistManager";
	}

	/**
	 * Lets other components query progress through the preferences written by setStatus, without
	 * binding; returns UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Creates an intent for the service in order to start loading a playlist
	 * from the specified source file.
	 *
	 * @param context a context
	 * @param filename name of the playlist file to load
	 * @return an intent for loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means a load requested through this intent never ends as STALE.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio487204_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * PlaylistLoader that is used to load or save a playlist.
	 * It is kept here so the operation can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may cancel it while
	 * the worker thread is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Only a cancel request sets this, and this class never clears it. Once it is set, later loads
	 * on this instance report CANCELLED_LOADING and later expands report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted status; the error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio487204_PlaylistManager() {
		super("Audio487204_PlaylistManager");
	}

	/**
	 * Loads the playlist from the given file unless it is older than
	 * maxAgeMillis (a value of 0 or less disables the age check).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return ret;
		}

		PlaylistStatus newStatus;
		try {
			// The clock is read before loading, so the age compares the loader's timestamp with
			// the start of this request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancel or failure this returns null; only a failure sets a status (ERROR_LOADING).
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return ret;
			}
			long ageMillis = now - loader.timestamp;
			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds
			// the limit and the result is STALE. A timestamp in the future gives a negative age,
			// which is also STALE.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return ret;
			}

			// Only this path sets FRESH and notifies AudioService; onHandleIntent assigns
			// currentPlaylist afterwards.
			ret = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(ret);
			return ret;
		} catch (FileNotFoundException e) {
			newStatus =  PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus =  PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);

		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input fails before any loader is created, so a cancel cannot target a save that
		// never started.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Used for saving the playlist.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			// Should never happen.
			return;
		}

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

	private void setStatus(PlaylistStatus newStatus) {
		// Every status change goes through here, so the field and the persisted copy stay equal.
		status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void saveStatusPref(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = null;
		editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, s.name());
		// commit writes synchronously on the worker thread, so readStatus in another component
		// sees the new status once this returns.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which kind of failure occurred; the filename and id are added
		// only when they are non-null.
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
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		// EXPANDING counts as loading too, so callers waiting on a load also wait out an
		// expansion.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Use LocalBroadcastManager for in-process broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save keeps running through destruction; a pending or running load is marked cancelled,
		// and an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// Stop loading, but let a save in progress finish.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A load intent without this extra rejects files older than one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any cancel seen, even after a successful load, turns the result into
			// CANCELLED_LOADING and overwrites the status that loadPlaylist set.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING (also
					// when open failed without an exception).
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static playlist, so a load must have succeeded, or
			// setCurrentPlaylist must have been called, before this point.
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String plId = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources == null) {
					// Should never happen.
				} else {
					// The new playlist keeps the id, name and metadata of the current one, and its
					// tracks come from the four resource arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.version = playlist.version;
						expander.category = playlist.category;
						expander.flags = playlist.flags;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after building, so a cancel that arrives during addTracks wins over a
			// non-null result.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only after AudioService has been given the expanded playlist.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist handles a null current playlist or a bad filename by reporting
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// This method runs on the main thread even while onHandleIntent is busy, so the cancel can
		// take effect at once. The cancel intent is still passed to super, which queues it, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
