/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file through PlaylistLoader,
 * checks its age and publishes it as the static currentPlaylist. EXPAND builds a new playlist from
 * that current one plus four string-array resources through PlaylistBuilder, and may then save it.
 * SAVE writes currentPlaylist to a file. Each status is kept in a field and also committed to
 * SharedPreferences, where the static helpers read it for other components. A CANCEL intent is
 * acted on in onStartCommand, which flags and cancels whatever loader or builder is active.
 */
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

public class Audio487374_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is also read and replaced through
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND overwrite it only on success, and
	 * EXPAND and SAVE start from it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these on the worker thread; holds the loader of the latest load or save, which may
	 * already be finished.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;

	/**
	 * In-memory copy of the value last passed to setStatus; error and not-loaded broadcasts send
	 * its name, and onDestroy reads it to let a save finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent; LOAD checks it after loading and EXPAND before building.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio487374_PlaylistManager() {
		super("Audio487374_PlaylistManager");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expansion already running on the worker thread; super still queues the intent,
			// and onHandleIntent does nothing with it.
			if ("com.ZennoNix.Audio487374.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save reuses the loader field, so the loader is left alone while SAVING; otherwise a
		// pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ZennoNix.Audio487374.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, 24 hours, when the extra is absent; createLoadIntent
				// passes 0 to turn the age check off.
				final long maxAgeMillisecs = intent
						.getLongExtra(
								"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Any cancel, by the flag, the loader or a builder, is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so a receiver calling getCurrentPlaylist
							// already sees the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent
									.putExtra(
											"com.ZennoNix.PlaylistManager.extra.FILENAME",
											filename);
							broadcastIntent
									.putExtra(
											"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
											loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
						// or ERROR_LOADING (also when the loader reported failure without
						// an exception).
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.ZennoNix.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent
								.putExtra(
										"com.ZennoNix.PlaylistManager.extra.FILENAME",
										filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ZennoNix.Audio487374.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot, so a setCurrentPlaylist call during expansion doesn't change
				// the source; its id is kept for error broadcasts because currentPlaylist is
				// replaced on success.
				final Playlist nestedPlaylist = currentPlaylist;
				if (nestedPlaylist != null) {
					final String savedPlaylistId = nestedPlaylist.id;
					// Each resource-id extra defaults to 0 when absent; the four arrays go to
					// addTracks in this order.
					final int filesResId = intent
							.getIntExtra(
									"com.ZennoNix.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String newPlaylistFilename = intent
							.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
					// Saving needs the flag plus a filename that isn't empty; a null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !""
							.equals(newPlaylistFilename)
							&& intent
									.getBooleanExtra(
											"com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expandedPlaylist = null;

					// A cancel seen before building is reported here, and the check after building
					// then skips a second report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nestedPlaylist.id);
					} else if (nestedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(
									nestedPlaylist.id,
									nestedPlaylist.name);
							if (expander != null) {
								String[] expandedAudioFiles = res
										.getStringArray(filesResId);
								String[] expandedTitles = res
										.getStringArray(titlesResId);
								String[] expandedDescriptions = res
										.getStringArray(descriptionsResId);
								String[] expandedTrackTypes = res
										.getStringArray(trackTypesResId);

								// The builder takes the source playlist's folder, prefix, suffix
								// and name so the expanded playlist keeps them.
								expander.folder = nestedPlaylist.folder;
								expander.prefix = nestedPlaylist.prefix;
								expander.suffix = nestedPlaylist.suffix;
								expander.name = nestedPlaylist.name;
								expandedPlaylist = expander
										.addTracks(expandedAudioFiles,
												expandedTitles,
												expandedDescriptions,
												expandedTrackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancel was already reported above
					} else if (expander != null && expander.isCancelled()) {
						// Catches a cancel that arrived while addTracks or build was running.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Playback gets the expanded playlist, and currentPlaylist becomes the
						// expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or an ERROR carrying ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, newPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ZennoNix.Audio487374.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist, or a null or empty filename, makes savePlaylist set and
				// broadcast ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;

				// the playlist to save is currentPlaylist
				final String filename = intent
						.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.ZennoNix.Audio487374.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// nothing to do here: the 'cancelled' flag is already set
				// in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success;
	 * bad arguments or an IOException leave savedSuccessfully false, so ERROR_SAVING is set and
	 * broadcast with the filename. It replaces the loader field, which is why onDestroy checks for
	 * SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean savedSuccessfully = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					savedSuccessfully = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!savedSuccessfully) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when it is fresh, setting FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load returns null and leaves the status at LOADING for
	 * onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		loader = new PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration doesn't count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// providing a max age of 0 provides for unlimited
					// expiration time
					final long age = now - loader.timestamp;
					// With the one-day default, a file stamped 90000000 ms ago has an age above
					// 86400000 and is STALE; a timestamp in the future gives a negative age, also
					// STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent publishes it
						// as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.ZennoNix.PlaylistManager.extra.FILENAME",
						filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The STATUS extra carries the current status name, so every caller sets the error status
	 * first; filename and id are added only when not null.
	 */
	private void broadcastError(final String filename,
			final String savedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.ZennoNix.Audio487374.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.ZennoNix.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent
					.putExtra(
							"com.ZennoNix.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (savedPlaylistId != null) {
			broadcastIntent
					.putExtra(
							"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID",
							savedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so the stored value is current before the worker goes on and
	 * before getStatus reads it elsewhere.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(
				"com.ZennoNix.Audio487374.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored preference agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus savedValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = cw
				.getSharedPreferences(
						"com.ZennoNix.Audio487374.PlaylistManager",
						Context.MODE_PRIVATE);
		// With nothing stored, UNKNOWN is returned; a stored name that isn't a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			savedValue = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return savedValue;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.LOADING.equals(status)
				|| PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return PlaylistStatus.SAVING.equals(status)
				|| PlaylistStatus.EXPANDING.equals(status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Shared start of the action and broadcast names this service uses.
	 */
	public static String getActionPrefix() {
		return "com.ZennoNix.Audio487374.PlaylistManager.";
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(
				"com.ZennoNix.Audio487374.PlaylistManager.action.LOAD",
				null, ctx, Audio487374_PlaylistManager.class);
		intent.putExtra(
				"com.ZennoNix.PlaylistManager.extra.FILENAME",
				filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(
				"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio487374_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
