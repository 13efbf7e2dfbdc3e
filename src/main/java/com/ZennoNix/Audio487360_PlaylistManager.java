/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, chosen by the intent action, and reports each outcome as a local broadcast. Every step
 * records progress through setStatus, which keeps the status in a field and also commits it to
 * shared preferences, so the static isLoading, isBusy and isExpanding checks can read it without a
 * running service. The last loaded or expanded playlist sits in a static field that later EXPAND
 * and SAVE requests work on. A CANCEL intent is caught in onStartCommand, on arrival, and flags
 * the running loader or builder.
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

public class Audio487360_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; set after a successful LOAD or EXPAND and
	 * by setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * onHandleIntent uses it on the worker thread; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only CANCEL sets this and nothing in this class clears it, so once set, every later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError, the not-loaded broadcast and
	 * onDestroy read this field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Returns the playlist only when it was read and is fresh; otherwise returns null and leaves
	 * the reason in the status for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from the moment the read began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// Reading happens only when the loader is neither done nor failed. onHandleIntent
				// later treats a done loader as a cancelled load; a failed one gets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;

					// A maxAge of 0 or less turns the check off. Example: maxAge 86,400,000 (one
					// day) and a timestamp 90,000,000 ms old gives STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}

					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				else if (loader.hasFailed())
				{
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}

			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this clause must stay
				// ahead of the general one to report a missing file as NOT_FOUND.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}

			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// On success the status was already set inside the try. Here only an exception
			// or a failed loader overrides it.
			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the enum name that putStatus stored, from the same preferences file; gives UNKNOWN
	 * when no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("com.ZennoNix.Audio487360.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	/**
	 * Shared by actions and broadcasts, e.g. the load action is this prefix followed by
	 * "action.LOAD".
	 */
	public static String getActionPrefix()
	{
		return "com.ZennoNix.Audio487360.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Sets the maximum age to 0, which turns off the staleness check; an intent without this extra
	 * gets onHandleIntent's default of one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		return (new Intent(Audio487360_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio487360_PlaylistManager.class))
		       .putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName)
		       .putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Stays true unless the write completes, so bad arguments and an IOException both end in
		// ERROR_SAVING with an error broadcast.
		boolean error = true;

		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// SAVING is set before the loader is swapped in; onDestroy skips cancelling the loader
			// while the status is SAVING, so a write in progress is left to finish.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, fileName);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			}

			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastSaved(String fileName)
	{
		Intent bi = (new Intent())
		            .setAction(Audio487360_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED")
		            .addCategory(Intent.CATEGORY_DEFAULT)
		            .putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * commit writes synchronously, so a status is in the preferences as soon as setStatus returns
	 * and readStatus sees it.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs =
			getSharedPreferences("com.ZennoNix.Audio487360.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field serves broadcasts and onDestroy; the stored copy serves the static status checks.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * The status extra comes from the current field, so callers set the status first; the file
	 * name and playlist id extras are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction(Audio487360_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
		{
			bi.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null)
		{
			bi.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(bi);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Busy means saving or expanding; a plain LOADING status is not busy.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled, since every branch of onHandleIntent may
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Loader and builder are cancelled only while running or pending, and the loader not
		// during a save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	public Audio487360_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio487360_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((Audio487360_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				// Set before the file name is checked, so even a bad request passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60 * 60 * 1000);

				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}

					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent bi = new Intent();
							bi.setAction(Audio487360_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							bi.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
							bi.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(bi);
						}
					}

					else
					{
						Intent bi = new Intent();
						bi.setAction(Audio487360_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING (also set when the loader failed).
						bi.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
						bi.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(bi);
					}
				}

				else
				{
					// A null or empty file name skips loading; with a null name the error
					// broadcast carries no file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if ((Audio487360_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist result = null;

				if (playlist != null)
				{
					String rawPlaylistId = playlist.id;
					String playlistId = rawPlaylistId;
					// A missing resource id extra defaults to 0.
					int filesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
					// An empty name disables the save, while a null name passes this test and is
					// then rejected by savePlaylist as ERROR_SAVING.
					boolean saveToDisk = !"".equals(fileName) && intent.getBooleanExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before any resources are read; the return skips the remaining steps.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The builder starts from the current playlist's id and name, copies
							// its metadata, then adds tracks from four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.name = playlist.name;
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.version = playlist.version;
								result = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled from the main thread while building overrides any
					// result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}

					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then currentPlaylist is replaced and
						// broadcast; a requested save then overwrites EXPANDED with SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							Intent bi = new Intent();
							bi.setAction(Audio487360_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							bi.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(bi);
						}

						if (saveToDisk)
						{
							savePlaylist(result, fileName);
						}
					}

					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ((Audio487360_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				// Saves whatever currentPlaylist holds, so it relies on an earlier LOAD, EXPAND or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME"));
			}

			else if ((Audio487360_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				; // ignore, handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL reaches the job already running
	 * instead of waiting behind it in the queue. The CANCEL intent still goes to super, gets
	 * queued, and is ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ((Audio487360_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
