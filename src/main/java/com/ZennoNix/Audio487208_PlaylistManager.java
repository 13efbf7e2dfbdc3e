/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus in a volatile field and also in
 * private shared preferences, so other components can query it through readStatus, isLoading,
 * isBusy or isExpanding. A loaded or expanded playlist is kept in a static field: expansion uses
 * it as its base, and a save request writes it out. A cancel request is handled in onStartCommand
 * on the main thread, which sets a flag and cancels the current loader or builder; the worker
 * checks these once loading or building returns.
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

public class Audio487208_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
									"com.ZennoNix.Audio487208.PlaylistManager.";
	/**
	 * onHandleIntent acts on these actions, except CANCEL, which onStartCommand acts on before the
	 * intent is queued.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * All of these are sent through LocalBroadcastManager, so receivers must register with the
	 * same local manager.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
									ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
									ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
									ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
									ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME =
									"com.ZennoNix.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
									"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
				"com.ZennoNix.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID =
				"com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
									"com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
									"com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
									"com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
									"com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Milliseconds. Zero or less turns off the file-age check, and when the extra is absent the
	 * load uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
									"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";


	private static final String STATUS = "STATUS";

	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read them on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a cancel request sets this, and it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the last playlist that was loaded, expanded or set by a caller.
	 */
	private static Playlist sharedPlaylist;

	private android.support.v4.content.LocalBroadcastManager localBroadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio487208_PlaylistManager() {
		super("Audio487208_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(ACTION_LOAD, null, context,
				Audio487208_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the load accept the file however old it is.
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return retval;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reads the persisted status, so it works from any context, even while the service is
		// stopped.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, the loader field holds the saver wrapping the playlist, so it is not
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist from a file.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// This runs only after loading returns, so a cancel gives CANCELLED_LOADING
					// and an error broadcast instead of a loaded or not-loaded result.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(intent1);
						}
					} else {
						// The status extra carries what loadPlaylist set, such as STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING if the loader was cancelled on its own.
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(intent1);
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = sharedPlaylist;

				Playlist expanded = null;

				if (base != null) {
					final String id = base.id;
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveExpandedVersion = ((!"".equals(filename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the base's id and name, copies its metadata and
							// adds tracks from four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(base.id, base.name);
							if (expander != null) {
								String[] files_array = res.getStringArray(filesResourceID);
								String[] titles_array = res.getStringArray(titlesResourceID);
								String[] descriptions_array = res.getStringArray(descriptionsResourceID);
								String[] trackTypes_array = res.getStringArray(trackTypesResourceID);

								expander.description = base.description;
								expander.category = base.category;
								expander.author = base.author;
								expander.version = base.version;
								expanded = expander.addTracks(files_array, titles_array, descriptions_array, trackTypes_array).build();
							}
						}
					}
					// A cancel from onStartCommand can reach the builder while build runs.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and sharedPlaylist is
						// replaced, so a later SAVE writes the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expanded;
							intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcaster.sendBroadcast(intent1);
						}
						if (saveExpandedVersion) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds when this intent is handled.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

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

	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcast status extras, and the preferences feed readStatus in
		// other components.
		this.status = status;
		persistStatus(STATUS, status);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet.
		final PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		// The preferences file is the action prefix without its trailing dot,
		// "com.ZennoNix.Audio487208.PlaylistManager". It must match persistStatus.
		SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				return PlaylistStatus.valueOf(settings.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, so readStatus sees the new value as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before this call, for example CANCELLED_EXPANDING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the status ends FRESH, and null for every other outcome. The
	 * age is measured from a time taken before the load. For example, with a max age of 86400000
	 * and a file timestamp two hours old, the age is 7200000, which gives FRESH. A timestamp in
	 * the future gives a negative age and STALE, unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Replaces any earlier loader, so a cancel always reaches the current one.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long fileAge = now - loader.timestamp;
					if ((maxAgeMilliSecs <= 0) || ((fileAge >= 0) &&
							(fileAge <= maxAgeMilliSecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Wraps the playlist in a new loader held in the shared field, so a cancel during the save
		// marks this one.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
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

	/**
	 * Sent only after a successful save, and only with the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}
}
