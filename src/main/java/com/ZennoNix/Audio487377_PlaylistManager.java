/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. LOAD reads a named file through a PlaylistLoader
 * and may reject it as too old. EXPAND builds a new playlist from the current one plus four
 * string-array resources. SAVE writes the current playlist to a file. The loaded or expanded
 * playlist is kept in a static field shared across service instances, and each step's status is
 * mirrored into SharedPreferences so the static query helpers can read it from any context. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it flags the running loader
 * or builder.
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

public class Audio487377_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance. LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status, kept equal to the persisted value by updateStatus.
	 * broadcastError and the not-loaded broadcast read it, so the status must be updated before
	 * those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. This class does not clear it once it is set, and a new service instance
	 * starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder and loader of the request in progress, volatile for the same cross-thread reason.
	 * Each new load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Assigned in onCreate, and every broadcast in this class depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio487377_PlaylistManager() {
		super("Audio487377_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so an intent built here accepts
	 * a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.ZennoNix.Audio487377.PlaylistManager.action.LOAD", null, context,
				Audio487377_PlaylistManager.class);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was
	 * cancelled or failed during load (a failure also sets ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The clock is read before the load, so the age measures the loader's timestamp
			// against the moment the request began.
			long time = System.currentTimeMillis();
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = time - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms
				// old is stale. A negative age, meaning a timestamp later than now, is also stale.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Only this branch sets FRESH and tells the audio service about the new playlist.
				// A cancelled load leaves the status at LOADING for onHandleIntent to replace.
				playlist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);

				// Update the playlist in the audio service
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN; 
		// Mode 0 is MODE_PRIVATE, and the preference file name matches the one writeStatus uses.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ZennoNix.Audio487377.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not an enum constant
			// name.
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix() {
		return "com.ZennoNix.Audio487377.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;					
		}

		// SAVING is set before the write so that onDestroy does not cancel the loader while the
		// save runs.
		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and SharedPreferences stay in step.
	 * commit writes synchronously on the calling thread.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.ZennoNix.Audio487377.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so the reported cause is whatever updateStatus set last. The
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running loader unless a save is in progress, and cancel a running expansion.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on a single worker thread, one intent at a time, so loads,
	 * expansions and saves never overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.ZennoNix.Audio487377.PlaylistManager.action.LOAD".equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
			
			// Default maximum age of a saved playlist: one day.
			final long allowedPlaylistAge = 24 * 60 * 60 * 1000;	
			// The one-day default applies only when the extra is absent. createLoadIntent always
			// sends 0.
			long maxAgeMillis = intent.getLongExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedPlaylistAge);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loading, so a cancel of the loader or the expander reports
			// CANCELLED_LOADING even if a playlist was built.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Send result broadcast
			if (playlist != null) {
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only when the load succeeded and was not
					// cancelled.
					currentPlaylist = playlist;
					localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				Intent localIntent = new Intent();
				localIntent.setAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why no playlist came back, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
				localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(localIntent);
			}
		}

		else if ("com.ZennoNix.Audio487377.PlaylistManager.action.EXPAND".equals(action)) {

			updateStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so the rest of the expansion uses one source even if
			// setCurrentPlaylist replaces the static field meanwhile.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {

				String playlistId = sourcePlaylist.id;

				Playlist playlist = null;
				// Each resource id defaults to 0 when its extra is missing.
				int filesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test. If saving is then requested,
				// savePlaylist reports ERROR_SAVING.
				boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}

				else if (sourcePlaylist != null) {

					Resources resources = getResources();
					if (resources != null) {

						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);	
							String[] titles = resources.getStringArray(titlesResId);	
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The builder takes its id and name from the source through the
							// constructor and copies these four fields from it too.
							expander.folder = sourcePlaylist.folder;
							expander.source = sourcePlaylist.source;
							expander.artist = sourcePlaylist.artist;
							expander.tag = sourcePlaylist.tag;

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled builder drops the expanded playlist.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// Update the playlist in the service
					AudioService.onPlaylistExpanded(playlist);

					// Send result broadcast
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction("com.ZennoNix.Audio487377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}

				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Reached when no playlist has been loaded or set, so there is nothing to expand.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		else if ("com.ZennoNix.Audio487377.PlaylistManager.action.SAVE".equals(action)) {

			// For a valid request savePlaylist sets SAVING again. With no current playlist or no
			// filename it sets ERROR_SAVING instead.
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}

		else if ("com.ZennoNix.Audio487377.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any background work that is still running.
		if (intent != null && "com.ZennoNix.Audio487377.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued. That lets it
			// reach work already running on the worker thread, which would otherwise finish before
			// the CANCEL intent is handled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf without a start id stops the service even with intents still queued, which
			// leads to onDestroy.
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
