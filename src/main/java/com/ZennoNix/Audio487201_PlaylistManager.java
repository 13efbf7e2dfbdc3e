/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one queued intent at a
 * time on its worker thread in onHandleIntent. Each step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file, so the static isExpanding-style helpers can read
 * it without a service instance. Results go out as LocalBroadcastManager broadcasts, and the
 * playlist itself is kept in the static sharedPlaylist, which a successful load or expand
 * replaces. Expand and save read sharedPlaylist as their input, so a load or setSharedPlaylist
 * call must come first. Cancellation arrives through onStartCommand on the main thread, which
 * flags the current loader or builder.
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

public class Audio487201_PlaylistManager extends IntentService
{	
	// Playlist as most recently loaded or expanded
	private static Playlist sharedPlaylist = null;

	// One of these broadcasts is made each time there is a significant status change
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Read on the main thread by onDestroy and written by setStatus on the worker thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so once set, every later load or expand
	 * in this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load and each save, so a cancel only reaches the most recent loader or
	 * saver.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Replaced for each expand; onStartCommand and onDestroy use it to cancel a build in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	public Audio487201_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio487201_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives any single service instance for as long as the process
	 * runs.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it reports the last step written even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Used by callers to tell whether a load or expand is already under way before queuing
	 * another.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus stat = readStatus(wrapper);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus stat = readStatus(wrapper);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The same manager instance is returned on each call
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	// Cancels any loading or expansion in progress when a CANCEL intent arrives
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is passed straight on to the superclass.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onHandleIntent checks this flag after a load finishes and before an expand
				// starts.
				cancelled = true;
				if (store != null)
				{
					// The loader's state is set directly, so the load check in onHandleIntent sees
					// isCancelled on this same loader.
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf asks the service to stop, and onDestroy then cancels any loader or
				// builder still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, but onHandleIntent matches none of its branches
		// for it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled
		if (status != PlaylistStatus.SAVING)
		{
			// Only a pending or running loader is flagged; a finished one is left alone.
			if (store != null && (store.isPending() || store.isRunning())) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}

	/**
	* ACTIONS
	*/
	private static final String ACTION_LOAD = 		    "com.ZennoNix.Audio487201.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 		    "com.ZennoNix.Audio487201.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = 	    "com.ZennoNix.Audio487201.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = 		"com.ZennoNix.Audio487201.PlaylistManager.action.CANCEL";
	/**
	* BROADCASTS
	*/
	private static final String BROADCAST_LOADED =    "com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED =  "com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED =       "com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED =    "com.ZennoNix.Audio487201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =       "com.ZennoNix.Audio487201.PlaylistManager.broadcast.ERROR";
	/**
	* EXTRAS
	*/
	private static final String EXTRA_FILENAME = 				"com.ZennoNix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 		"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 			"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 				    "com.ZennoNix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = 			"com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 			"com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 	"com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 		"com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 	"com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	* ACTION_LOAD
	*/

	/**
	* [LOAD]	Create intent to load a playlist
	*/
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this class, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487201_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, which tests maxAgeMillis > 0, so any saved
		// file is accepted however old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// force to always load
		return intent;
	}

	// Performs load and bundles result in broadcast, or error message broadcast on fail
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				Playlist list = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips the load and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					list = loadPlaylist(filename, maxAgeMillis);
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// All three cancel sources are checked after the load returns; a cancel replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING.
				if (!cancelled &&
						(store == null || !store.isCancelled()) &&
						(expander == null || !expander.isCancelled()) )
				{
					// A null list here means the playlist was stale, missing or failed, and
					// broadcastPlaylistLoaded turns it into a NOT_LOADED broadcast carrying that
					// status.
					broadcastPlaylistLoaded(filename, list);
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			
			/**
			* ACTION_EXPAND
			*/
			// Performs expand and bundles result in broadcast, or error message broadcast on fail
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local copy so a replacement of the static during the build does not
				// change the source.
				Playlist source = sharedPlaylist;
				Playlist expanded = null;
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				Resources resources = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				// All four array ids are needed; the default 0 is not a usable resource id for
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty.
				boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel that arrived before the build starts ends the expand before any
				// resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					// Perform playlist expansion by adding tracks from the specified resource arrays
					resources = getResources();
					if (resources != null)
					{
						// The builder gets the source's id and name, and the lines below copy
						// version, author, description and created, so the expanded list keeps the
						// source's identity.
						this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
						if (expander != null)
						{
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.version = source.version;
							expander.author = source.author;
							expander.description = source.description;
							expander.created = source.created;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after the build, so a cancel during the build wins even if a playlist
				// was returned.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out, and
					// broadcastPlaylistExpanded also replaces sharedPlaylist.
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);
					// The save runs on this same worker thread, moving the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (save)
					{
						savePlaylist(expanded, saveFilename);
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			
			/**
			* ACTION_SAVE
			*/
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null sharedPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(sharedPlaylist, saveFilename);
			}
			
			/**
			* ACTION_CANCEL (Handled in onStartCommand instead)
			*/
		}
	}

	/**
	 * Keeps the field, used in broadcasts, and the preference, used by the static readers, in
	 * step.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus(STATUS, value);
	}

	private static final String PREFS_FILE = "com.ZennoNix.Audio487201.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	* [STATUS]	Get prefs to read previous status
	*/
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		// UNKNOWN is returned when the preferences or the key are missing.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				// valueOf throws for a name that is not a constant, so the key must only ever hold
				// names written by saveStatus.
				value = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	// Stores the status under the given key
	private void saveStatus(String keyName, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(keyName, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/*
	 * [LOAD]	Create return intent and broadcast information about newly loaded playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist list)
	{
		if (list == null) 
		{
			broadcastPlaylistNotLoaded(filename);
			return;
		}
		
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The static is replaced before sending, so a receiver that calls getSharedPlaylist gets
		// the new list.
		sharedPlaylist = list;
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/*
	 * [LOAD]	Create return intent and broadcast error status
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status, for example STALE or NOT_FOUND, tells receivers why nothing was loaded.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/*
	 * [LOAD]	Try to load a previously saved playlist from the given file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;	// Playlist to be returned
		
		store = new Playlist.PlaylistLoader();
		if (store == null) return playlist;
		
		try
		{
			// Taken before the load, so the time spent reading the file does not count toward the
			// age.
			long timeNow = System.currentTimeMillis();
			store.load(this, filename);
			// Returns null; a failure sets ERROR_LOADING and a cancel is reported by the caller.
			if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (store.isCancelled() || store.hasFailed()) return playlist;
			
			// Playlist is too old if its creation time is more than the preferred age in the past
			long age = timeNow - store.timestamp;
			// With the one-day default of 86400000 ms, a playlist saved 90000000 ms ago gives an
			// age above the maximum and is STALE; a timestamp in the future gives a negative age
			// and is STALE too.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) 
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = store.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told only about a playlist that passed the age check.
			AudioService.onPlaylistLoaded(playlist);

		}
		catch (FileNotFoundException e) 
		{
			// Caught before IOException because it is a subclass; a missing file gives NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 *  Action prefix applies to the broadcast content actions, not the service invocation action
	 */
	static public String getActionPrefix()
	{
		// Matches the start of the BROADCAST_ actions, so receivers can filter on it; the EXTRA_
		// keys use a different prefix.
		return "com.ZennoNix.Audio487201.PlaylistManager.";
	}

	/**
	 * [SAVE] Create return intent and broadcast information about newly saved playlist
	 */
	private void broadcastSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * [SAVE]	Save the playlist to the given file and broadcast the result
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing store means a CANCEL now marks this saver, while onDestroy leaves it alone
			// as long as the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) return;
			
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);

				// Returning here keeps a successful save from reaching the error path.
				return;
			}
			catch (IOException e)
			{
				// A failed save falls through to ERROR_SAVING and an error broadcast.
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	* [EXPAND]	Create return intent and broadcast information about expanded playlist
	*/
	private void broadcastPlaylistExpanded(Playlist list)
	{
		if (list == null)
		{
			return;
		}
		
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Like a load, an expand makes its result the shared playlist before receivers are
		// notified.
		sharedPlaylist = list;
		localIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	* [FAIL]	Broadcast the current error status
	*/
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Callers set the status first, since receivers learn the cause only from this extra.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// Load and save errors pass a filename, expand errors pass a playlist id, and each is
		// added only when not null.
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(localIntent);
	}
}
