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
 * A {@link IntentService} sub-class for loading, expanding and saving {@link Playlist} instances asynchronously.
 */
public class Audio487217_PlaylistManager extends IntentService {

	/**
	 * Base package name for playlist actions, broadcast {@link Intent}s and preferences.
	 */
	private static final String BASE_PKG = "com.ZennoNix.Audio487217.PlaylistManager";
	/**
	 * Base package name for the extras of playlist {@link Intent}s.
	 */
	private static final String EXTRA_BASE_PKG = "com.ZennoNix.PlaylistManager";
	/**
	 * Broadcast action name for failed playlist operations.
	 */
	private static final String BCST_ACTION_ERROR = BASE_PKG + ".broadcast.ERROR";
	/**
	 * Broadcast action name for successfully loaded playlists.
	 */
	private static final String BCST_ACTION_PLAYLIST_LOADED = BASE_PKG + ".broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action name for unsuccessfully loaded playlists.
	 */
	private static final String BCST_ACTION_NO_PLAYLIST_LOADED = BASE_PKG + ".broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action name for successfully saved playlists.
	 */
	private static final String BCST_ACTION_PLAYLIST_SAVED = BASE_PKG + ".broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action name for successfully expanded playlists.
	 */
	private static final String BCST_ACTION_PLAYLIST_EXPANDED = BASE_PKG + ".broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action name for the {@link Intent} that is passed to
	 * {@link #onStartCommand(Intent, int, int)} when the user wishes to stop
	 * playlist loading or expansion.
	 */
	private static final String ACTION_CANCEL = BASE_PKG + ".action.CANCEL";
	/**
	 * Action name for the {@link Intent} that is starts an {@link IntentService} to load a playlist asynchronously.
	 */
	private static final String ACTION_LOAD = BASE_PKG + ".action.LOAD";
	/**
	 * Action name for the {@link Intent} that is starts an {@link IntentService} to expand a playlist asynchronously.
	 */
	private static final String ACTION_EXPAND = BASE_PKG + ".action.EXPAND";
	/**
	 * Action name for the {@link Intent} that is starts an {@link IntentService} to save a playlist asynchronously.
	 */
	private static final String ACTION_SAVE = BASE_PKG + ".action.SAVE";
	/**
	 * Extra keys use EXTRA_BASE_PKG, not BASE_PKG, so senders and receivers must build keys from
	 * these constants rather than from getPackagePrefix().
	 */
	private static final String EXTRA_FILENAME = EXTRA_BASE_PKG + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_PKG + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_PKG + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_PKG + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_PKG + ".extra.DESCRIPTIONS_RES_ID";
	/**
	 * Status is persisted in this preferences file so the static isExpanding-style checks can read
	 * it without a running service instance.
	 */
	private static final String PREFS = BASE_PKG;
	private static final String PREF_PLAYLIST_STATUS = "STATUS";
	private static final String EXTRA_STATUS = EXTRA_BASE_PKG + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_PKG + ".extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_PKG + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_PKG + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used to broadcast the results of playlist operations.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Responsible for loading and saving a playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The current loaded playlist or <code>null</code>.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The current status of this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Responsible for expanding a playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The flag specifying whether an ongoing operation is to be cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a default instance of {@link Audio487217_PlaylistManager}.
	 */
	public Audio487217_PlaylistManager() {
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super("Audio487217_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} to load the specified playlist and dispatch it to this service.
	 * @param context The {@link Context} used to address this service.
	 * @param filename The name of the file containing the playlist to be loaded.
	 * @return The load {@link Intent}, which disables the maximum age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio487217_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off; without this extra onHandleIntent falls back to 86400000
		// ms, that is 24 h.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * Loads a {@link Playlist} from a file.
	 * @param filename The name of the file to load the {@link Playlist} from.
	 * @param maxAgeMillisecs The maximum age, in milliseconds, of the file to
	 * load the {@link Playlist} from, or a value not above zero to skip this check.
	 * @return A valid reference to a {@link Playlist} instance or <code>null</code> if unsuccessful.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist result = null;
		try {
			// Taken before load() so the time spent loading doesn't add to the file's age.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} else {
				// A negative age (modified after now) or one above maxAgeMillisecs marks the file
				// STALE; with maxAgeMillisecs at or below zero any age is accepted.
				long fileAgeSecs = now - loader.timestamp;
				if ((maxAgeMillisecs > 0l)
					&& ((fileAgeSecs < 0l) || (fileAgeSecs > maxAgeMillisecs))) {
					// File is unusable: it's either in the future, or too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the result before onHandleIntent stores it as
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(result);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null on any failure, with the matching status already set; the caller forwards that
		// status in its not-loaded broadcast.
		return result;
	}

	/**
	 * Checks the current status of the {@link Audio487217_PlaylistManager} service.
	 * @param context A valid reference {@link Context} instance.
	 * @return A valid reference to a {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_PLAYLIST_STATUS)) {
			String sName = prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name matching no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException, so renaming a constant breaks values already persisted.
			s = PlaylistStatus.valueOf(sName);
		}
		return s;
	}

	/**
	 * The base package name for this class' {@link Intent}s.
	 */
	public static String getPackagePrefix() {
		return BASE_PKG + ".";
	}

	/**
	 * Sets the current loaded {@link Playlist}.
	 * @param value The {@link Playlist} this service should use.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Saves the given {@link Playlist} to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is still sent as an extra in the error broadcast; only null is left
		// out.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the loader here lets onDestroy see it, and onDestroy leaves it running
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				this.loader.save(this, filename);
				// SAVED is persisted before the broadcast, so receivers that read the status see
				// the final value.
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status of this {@link Audio487217_PlaylistManager} instance.
	 * Persists the new status.
	 * @param value The new status to be set.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		// commit() writes synchronously, so the status can be read from preferences as soon as
		// this returns.
		writeStatus(PREF_PLAYLIST_STATUS, value);
	}

	/**
	 * Broadcasts an {@link Intent} specifying that the {@link Playlist} given by {@code filename} was successfully saved.
	 * @param filename The name of the file the {@link Playlist} was saved in.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persists a status of this {@link Audio487217_PlaylistManager} instance.
	 * @param action The key of the persisted preference status.
	 * @param value The new value of the status.
	 */
	private void writeStatus(String action, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(action, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error caused by a playlist load, expansion or save operation.
	 * @param filename The name of the file involved in the operation, or
	 * <code>null</code>, if there is no file.
	 * @param playlistId The ID of the playlist involved in the operation, or
	 * <code>null</code>, if there is no playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before this call, so callers must call setStatus
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The current loaded {@link Playlist} or <code>null</code>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks whether a playlist expansion operation is currently in progress.
	 * @param context The {@link ContextWrapper} used to read the persisted status.
	 * @return {@code true} if a playlist expansion operation is currently in progress, {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether a playlist load or expand operation is currently in progress.
	 * @param context The {@link ContextWrapper} used to read the persisted status.
	 * @return {@code true} if a playlist load or expand operation is currently in progress, {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether a playlist save or expand operation is currently in progress.
	 * @param context The {@link ContextWrapper} used to read the persisted status.
	 * @return {@code true} if a playlist save or expand operation is currently in progress, {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called when this {@link IntentService} starts running.<br/><br/>
	 * Retrieves a reference to the {@link LocalBroadcastManager} instance of this application.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this {@link IntentService} is being terminated.<br/><br/>
	 * Stops ongoing operations other than saving.
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish; only loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Processes incoming {@link Intent}s, dispatching each of them to the proper handler.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time on the worker thread, in the order they were started.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
			// from the start.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel that arrived during the load wins over any result, even a loaded
				// playlist.
				if ((cancelled) || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (result != null) {
					Intent i = new Intent();
					i.setAction(BCST_ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Static, so the playlist outlives this service instance for
					// getCurrentPlaylist callers in the same process.
					currentPlaylist = result;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, result.id);
					localBroadcastManager.sendBroadcast(i);
				} else {
					Intent i = new Intent();
					i.setAction(BCST_ACTION_NO_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy, so a later setCurrentPlaylist can't change which playlist is expanded.
			Playlist curr = currentPlaylist;
			if (curr == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newp = null;
			String playlistId = curr.id;
			// All four resource IDs default to 0, for which getStringArray throws
			// Resources.NotFoundException; callers must supply each one.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,  0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check; if saving is requested, savePlaylist then rejects
			// it with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING,
					false);
			}
			if (cancelled) {
				// Nothing is built; the cancellation is reported and handling ends here.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, curr.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// The builder gets only id and name; the other metadata is copied below so the
					// expanded playlist keeps it.
					this.expander = new Playlist.PlaylistBuilder(curr.id, curr.name);
					if (this.expander != null) {
						String [] files = resources.getStringArray(filesResId);
						String [] titles = resources.getStringArray(titlesResId);
						String [] descriptions = resources.getStringArray(descriptionsResId);
						String [] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.author = curr.author;
						this.expander.website = curr.website;
						this.expander.description = curr.description;
						this.expander.copyright = curr.copyright;
						newp = this.expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// A cancel during the build wins even when newp was built.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newp != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets newp, the expanded playlist, ahead of currentPlaylist
				// being replaced by it.
				AudioService.onPlaylistExpanded(newp);
				if (newp != null) {
					Intent i = new Intent();
					i.setAction(BCST_ACTION_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newp;
					i.putExtra(EXTRA_PLAYLIST_ID, newp.id);
					localBroadcastManager.sendBroadcast(i);
				}
				// The save runs on the same worker thread, so the status goes EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newp, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever earlier queued load or expand intents left as the current playlist.
			Playlist curr = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(curr, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			; // Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Handles cancel requests right away by stopping ongoing load and
	 * expand operations; all intents are then passed on as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent goes straight to the base class; onHandleIntent ignores it.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping runs onDestroy, which cancels a pending or running expander and any load
			// that isn't a save.
			stopSelf();
		}
		// The cancel intent is still queued and reaches the no-op branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
