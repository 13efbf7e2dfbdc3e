/*
 * Loads, expands and saves a playlist on the service's worker thread, one request at a time, and
 * reports each outcome through local broadcasts that carry a filename, a playlist id or a status
 * name. The loaded or expanded playlist is kept in a static field that other classes read through
 * getCurrentPlaylist. Each status change is written both to a volatile field and to a private
 * preferences file, so the static helpers such as isLoading can check it from any context. Cancel
 * requests arrive in onStartCommand on the main thread, which sets a flag and cancels the current
 * loader or builder; onHandleIntent checks these after its work returns. Saving acts on the
 * current shared playlist, so a load or expand must have set it first, or the save reports
 * ERROR_SAVING.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio487373_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every result broadcast goes through it, so results are delivered only
	 * inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by a cancel request on the main thread and read on the worker thread; volatile so
	 * that the worker sees the write.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and builder of the current request are kept in fields so onStartCommand and onDestroy
	 * can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status set on this instance; broadcasts take the status name from here, while the
	 * static checks read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returned by getPrefsName; the status itself is kept in PREFS_FILE, which differs only by
	 * lacking the trailing dot.
	 */
	private static final String PREFS_NAME = "com.ZennoNix.Audio487373.PlaylistManager.";
	private static final String PREFS_FILE = "com.ZennoNix.Audio487373.PlaylistManager";
	/**
	 * The actions requested through startService intents; the broadcast actions below are the
	 * replies.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.ZennoNix.Audio487373.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.ZennoNix.Audio487373.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.ZennoNix.Audio487373.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ZennoNix.Audio487373.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ZennoNix.Audio487373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.ZennoNix.Audio487373.PlaylistManager.broadcast.ERROR";	
	/**
	 * Extra keys use a different prefix from the actions, so receivers must use these constants
	 * rather than build the keys from the action prefix.
	 */
	private static final String EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ZennoNix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age used for load intents that omit
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;
	public static String getPrefsName() {
		return PREFS_NAME;
	}

	/**
	 * Static, so it outlives each service instance and is shared with callers; this class replaces
	 * it after a successful load or expand.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio487373_PlaylistManager() {
		super("Audio487373_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Reads the persisted status, not the instance field, so callers can ask without a service
	 * instance; EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Defaults to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_FILE,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, since an expand request can finish with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	// Instruct this service to load a playlist
	static Intent createLoadIntent(
			Context context, 
			String filename) {
		// The explicit component class routes the intent to this service; no data URI is set.
		Intent messageIntent = new Intent(
				ACTION_LOAD_PLAYLIST,
				null, 
				context, 
				Audio487373_PlaylistManager.class);
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the freshness check in loadPlaylist, so any saved copy is accepted;
		// the one-day default applies only to intents without this extra.
		messageIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return messageIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent is handled, so the manager exists before
		// the first broadcast.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel this service's current operation as appropriate
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		long maxAgeMillisecs;
		Intent broadcastIntent;
		// A null intent is ignored and sends no broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted before the work starts, so isLoading reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The load runs synchronously on this thread, so cancellation is only checked
					// once it returns; any of the three signals turns the result into
					// CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							// ERROR_LOADING also covers an open that failed.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename ends the request with ERROR_LOADING before any
					// loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				// Expansion starts from the shared playlist; if none is set, the request ends as
				// ERROR_EXPANDING without a playlist id.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id must name a string array resource; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so null with the flag set
					// still calls savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion began ends the request here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The builder starts from the current playlist's id and name and
								// carries over its artwork, artist URI, artist and album; the four
								// resource arrays are then added as tracks, and build() yields the
								// expanded playlist.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									String[] filelist = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.artwork = playlist.artwork;
									expander.artistUri = playlist.artistUri;
									expander.artist = playlist.artist;
									expander.album = playlist.album;
									expandedPlaylist = expander.addTracks(filelist, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A builder cancelled from onStartCommand or onDestroy overrides a playlist
					// that was already built, and nothing is published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist; the shared playlist is replaced
							// below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// The save runs after the EXPANDED broadcast, so receivers hear of the
							// expansion first and then get a SAVED or ERROR broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// The save always uses the current shared playlist; the intent supplies only the
				// filename.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING; only
	 * an IOException from save is caught, and it also leads to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy will find this save loader, and while the
			// status is SAVING it leaves the loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status name comes from the instance field; the filename and id are added only when
	 * non-null, so receivers must allow for either extra being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// A fresh loader is made for each load, so a cancelled state left on an earlier loader
		// does not carry over.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the request.
				// Example: with a max age of 86,400,000 and a file saved two hours earlier, the
				// age is 7,200,000, so the playlist is FRESH; a timestamp in the future gives a
				// negative age and STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open returns null; only a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean useIt;
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0) {
						useIt = true;
					} else {
						useIt = (age >= 0 && age <= maxAgeMillisecs);
					}
					if (useIt) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation, so
						// it receives the playlist even when the request then ends as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Each status change goes both to the field, which broadcasts read, and to the preferences,
	 * which the static checks read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_FILE,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast is sent.
				edit.commit();
			}
		}
	}
	
	/**
	 * This method gets called when startService gets called from client app to
	 * launch this command service...
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect
		// during a running request. stopSelf then brings on onDestroy's own cancellation. The
		// cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
		// which does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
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
