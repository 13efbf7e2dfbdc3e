/*
 * Runs playlist loading, expansion and saving on a background worker, one queued intent at a time,
 * and reports each outcome by local broadcast. Each step records a PlaylistStatus both in an
 * instance field and in private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read it without a service instance. A static currentPlaylist carries
 * the result of a load or expand into later expand and save requests. A cancel intent is caught in
 * onStartCommand on the main thread. It sets flags and cancels the active loader or builder, and
 * the worker checks these after each long step.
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
 * The action and broadcast names use PM_PACKAGE_NAME, which has the same value as PM_PREFS_NAME.
 */
public class Audio487400_PlaylistManager extends IntentService
{
	public static final String PACKAGE_NAME = "com.ZennoNix";
	public static final String AUDIO_PACKAGE_NAME = "com.ZennoNix.Audio487400";
	private static final String PLAYLIST_MANAGER = "PlaylistManager";
	public static final String PM_PREFS_NAME = AUDIO_PACKAGE_NAME + "." + PLAYLIST_MANAGER;
	public static final String PM_PACKAGE_NAME = AUDIO_PACKAGE_NAME + "." + PLAYLIST_MANAGER;
	// Extras use the prefix without the Audio487400 part
	private static final String PM_EXTRA_PREFIX = PACKAGE_NAME + "." + PLAYLIST_MANAGER;
	public static final String ACTION_LOAD = PM_PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = PM_PACKAGE_NAME + ".action.SAVE";
	public static final String ACTION_EXPAND = PM_PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_CANCEL = PM_PACKAGE_NAME + ".action.CANCEL";
	public static final String EXTRA_STATUS = PM_EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_FILENAME = PM_EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = PM_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PM_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PM_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PM_PACKAGE_NAME + ".broadcast.ERROR";
	/**
	 * Shared by every instance. Load and expand replace it, expand and save read it, and
	 * setCurrentPlaylist lets other code set it directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand on the main thread, and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	public Audio487400_PlaylistManager()
	{
		super("Audio487400_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
	 * positive age. Without this extra, onHandleIntent uses a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio487400_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
		
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When
	 * cancelled the status is left as it was; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() == false && loader.hasFailed() == false)
				{
					long playlistAge = now - loader.timestamp;
					// With the file timestamp at 1000 ms before now and a max age of 500, the age
					// is 1000, which is more than 500, so the result is STALE. A negative age,
					// from a timestamp after now, is also treated as stale.
					if(maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
		{
			// This reads back the enum name that putStatus wrote. valueOf throws
			// IllegalArgumentException for any string that is not a constant name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPreferencesName() 
	{
		// Appends a period, so the result is not the exact name this class passes to
		// getSharedPreferences.
		return PM_PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio487400_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if(playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist to save. onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field feeds the broadcast extras, and the preference feeds the static status queries.
	 * Callers must set the status before they broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PM_PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is persisted before the worker goes
				// on to broadcast.
				editor.commit();
			}				
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was last set. Every caller calls setStatus just before this
		// method.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every broadcast
		// goes through this manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is not cancelled, so the file write can finish. The
		// expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) // let it save
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{				
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than one of loadPlaylist's statuses.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) 
					{
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					else // playlist != null
					{
						if (playlist != null) 
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio487400_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio487400_PlaylistManager.currentPlaylist;
				String currentId = null;
				if(currentPlaylist != null)
				{
					currentId = currentPlaylist.id;
					Playlist playlist = null;
					// Missing resource ids default to 0 and are passed unchanged to
					// getStringArray.
					int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point returns before any resources are
					// read or tracks are built.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
						return;
					}
					else
					{
						if(currentPlaylist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// The builder takes the id, name and metadata of the current
								// playlist, then adds the four resource arrays as tracks.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if(expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.version = currentPlaylist.version;
									expander.author = currentPlaylist.author;
									expander.artwork = currentPlaylist.artwork;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation wins over a built result, so a cancelled builder reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist. The static field is replaced just
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) 
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio487400_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						// The save runs on the same worker after the expanded broadcast. The
						// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again itself, or sets ERROR_SAVING if its input is
				// rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio487400_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Checked here on the main thread so that a cancel takes effect while the worker is still
		// busy with a long load or expand. Queued intents only reach onHandleIntent after that
		// work ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
		{
			cancelled = true;
			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			// Asks the service to stop. The onDestroy that follows repeats the loader and expander
			// cancellation.
			stopSelf();
		}
		// The cancel intent is still queued. onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
