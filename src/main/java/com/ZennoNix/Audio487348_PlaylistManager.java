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
 * IntentService handles one intent at a time on a worker thread. The status is mirrored into
 * shared preferences so other components can read it through readStatus() without binding to the
 * service.
 */
public class Audio487348_PlaylistManager extends IntentService {

	private static final String PREFERENCES_KEY = "com.ZennoNix.Audio487348.PlaylistManager";
	private static final String ACTION_PREFIX = PREFERENCES_KEY + '.' ;
	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast." ;
	
	private static final String EXTRA_PREFIX = "com.ZennoNix.PlaylistManager.extra." ;
	
	private static final String STATUS= "STATUS" ;
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	/** 
	 * Status that the playlist manager has loaded a playlist successfully and broadcast the fact.
	 * */
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED" ;
	/** 
	 * Status that the playlist manager has attempted to load a playlist and got none. 
	 * */
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	/** 
	 * Status that the playlist manager has saved a playlist successfully and broadcast the fact.
	 * */
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED" ;

	/** 
	 * Status that the playlist manager has expanded a playlist successfully and broadcast the fact.
	 * */
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED" ;	
	
	/**
	 * Broadcast issued by the playlist manager to indicate an error loading, 
	 * saving or expanding a playlist.
	 *  
	 * <br>Related Extras:
	 * <ul> 
	 * <li>{@code EXTRA_STATUS}: A string value from {@code PlaylistStatus enum}.
	 * <li>{@code EXTRA_PLAYLIST_ID} : The Id of the playlist for <i>expand</i> operations.  
	 * <li>{@code EXTRA_FILENAME} The name of the playlist for <i>load/save</i> operations. 
	 * </ul>
	 * */
	public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR" ;

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;	
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives each intent and each service instance. LOAD and EXPAND
	 * replace it only on success; SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms fits in an int, so it is computed without overflow and then
	 * widened to long.
	 */
	private static final long MILLISECS_PER_DAY = (1000 * 60 * 60 * 24) ;
	
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * True means that the current operation has been stopped.
	 * This is required because it's not enough to call stopSelf() in case of a cancel -  we also need
	 * to stop the builder and/or loader.
	 * Volatile because it may be set by another thread (to stop the service) and the alternative is to synchronize.
	 */
	private volatile boolean cancelled;

	/**
	 * The current status, which is stored in the preferences in order to be shared across different components.
	 * Volatile because reading from the service may occur from another thread.
	 * */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	
	
	public Audio487348_PlaylistManager() {
		super("Audio487348_PlaylistManager");
	}

	/**
	 * Generates an Intent which, when passed to startService(Intent intent), 
	 * triggers loading of the playlist stored in the given filename.
	 * */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487348_PlaylistManager.class);
		// The max age must be put as a long (0L) because getLongExtra() ignores an int extra and
		// would fall back to the one-day default.
		intent.putExtra(EXTRA_FILENAME, filename);
		// supply 0 rather than the default max age of 1 day,
		// which turns the age check off
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Saves the given status in the preferences under the given key.
	 * @see readStatus()
	 */
	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString( key, status.name() );
		// commit() writes synchronously on the worker thread, so the status is persisted before
		// setStatus() returns.
		editor.commit();
	}

	/**
	 * Loads the playlist status from the preferences.
	 * <br>Returns PlaylistStatus.UNKNOWN if no status found, e.g. if never written to.
	 * @param ctx The current Application or Activity or BroadcastReceiver etc
	 * @return The current status of the playlist or UNKNOWN.
	 * @see writeStatus()
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if ( prefs != null && prefs.contains(STATUS) ) {
			String statusStr = prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() );
			// valueOf() throws IllegalArgumentException if the stored string names no
			// PlaylistStatus constant.
			status =  PlaylistStatus.valueOf( statusStr );
		}
		return status;
	}


	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio487348_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given filename.
	 * */	
	private void savePlaylist(Playlist playlist, String filename) {

		// A null filename is passed on as is; broadcastError() then leaves out the filename extra.
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}


		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) return;

		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved( filename );
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}


	/**
	 * Load the given playlist from filename.
	 * A playlist older than maxAgeMillis is not used when maxAgeMillis is positive.
	 * */	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return null;

		Playlist playlist = null;

		try {

			// The time is taken before the load, so the time spent loading does not count toward
			// the age.
			long nowMillis = System.currentTimeMillis();

			playlistFile.load(this, filename);

			// A cancelled load returns null without setting a status, so the status stays as the
			// caller left it. A failed load returns null with ERROR_LOADING.
			if (playlistFile.hasFailed() && !playlistFile.isCancelled()) {
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
			boolean cancelled = playlistFile.isCancelled() || playlistFile.hasFailed();
			if (cancelled) return playlist;

			long ageMillis = nowMillis - playlistFile.timestamp;
			// Age check, e.g. with max 86,400,000 ms a file stamped 25 hours ago has age
			// 90,000,000 and is STALE. A timestamp in the future (negative age) is also STALE. A
			// max of 0 or less skips the check.
			if (maxAgeMillis > 0) {
				if ( (ageMillis < 0) || (ageMillis > maxAgeMillis) ) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			playlist = playlistFile.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before onHandleIntent() sets currentPlaylist and sends the
			// loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING  );
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING  );
	}	

	/**
	 * LOADING does not count as busy; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING  );
	}	

	//--------------------------------------------------------------------
	// LIFECYCLE OVERRIDES
	//--------------------------------------------------------------------	


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly, while the builder has its own
	 * cancel().
	 */
	@Override
	public void onDestroy() {

		// stop a running loader unless the service is saving,
		// and stop a running builder in any case

		if (status != PlaylistStatus.SAVING) {
			if ( playlistFile != null ) {
				if ( playlistFile.isPending() || playlistFile.isRunning() ) {

					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if ( playlistBuilder != null ) {
			if ( playlistBuilder.isPending() || playlistBuilder.isRunning() ) {
				playlistBuilder.cancel();
			}
		}			

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is one day; newLoadIntent() always passes 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			Playlist playlist = null;


			if ( (filename == null) || ("".equals(filename)) ) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}


			playlist = loadPlaylist( filename, maxAgeMillis );

			// A cancel may show up as the flag set in onStartCommand() or as loader or builder
			// state. Any of them reports CANCELLED_LOADING.
			boolean cancelled = this.cancelled 
					|| (playlistFile != null && playlistFile.isCancelled()) 
					|| (playlistBuilder != null && playlistBuilder.isCancelled());
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {

				if ( playlist != null ) {

					if (playlist != null) {

						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;

						bcastIntent.putExtra( EXTRA_FILENAME, filename );
						bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {

					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					bcastIntent.putExtra( EXTRA_STATUS, status.name() );
					bcastIntent.putExtra( EXTRA_FILENAME, filename );

					broadcastManager.sendBroadcast(bcastIntent);

				}
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;

			// Expanding builds on the current playlist, so a LOAD or setCurrentPlaylist() must
			// come first.
			Playlist basePlaylist = currentPlaylist;

			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String basePlaylistId = basePlaylist.id;

			// Missing resource ids default to 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			int songs = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// save after expanding only if asked to and the filename isn't empty
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, so save can be true with no filename.
			// savePlaylist() then reports ERROR_SAVING.
			boolean save = ! "".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


			// cancelled is only ever set to true, so once a cancel arrives every later expand in
			// this instance reports CANCELLED_EXPANDING.
			if ( cancelled ) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {

				Resources res = getResources();

				if ( res != null ) {

					// The expanded playlist keeps the base playlist's id and name.
					playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
					if (playlistBuilder != null) {

						String[] songsAr = res.getStringArray(songs);
						String[] titlesAr = res.getStringArray(titles);
						String[] descriptionsAr = res.getStringArray(descriptions);
						String[] typesAr = res.getStringArray(types);

						// reuse old metadata
						playlistBuilder.author = basePlaylist.author;
						playlistBuilder.version = basePlaylist.version;
						playlistBuilder.description = basePlaylist.description;
						playlistBuilder.created = basePlaylist.created;				

						// add new tracks
						playlist = playlistBuilder.addTracks(songsAr, titlesAr, descriptionsAr, typesAr).build();
					}


				}
			} 

			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
			} else {


				if ( playlist != null ) {

					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						// currentPlaylist is replaced before the optional save, so the save writes
						// the expanded playlist.
						currentPlaylist = playlist;

						bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast(bcastIntent);
					}

					// The save runs after the expanded broadcast, so receivers get EXPANDED first
					// and then SAVED or an error.
					if (save) {
						savePlaylist(playlist, filename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}



		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// With no current playlist this ends in ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist( playlist, filename );

		} else if (ACTION_CANCEL.equals(action)) {

			// onStartCommand() sets cancelled, stops the playlist loader/builder
			// and then stops the service
		}
	}




	/**
	 * This runs on the main thread while onHandleIntent() may be busy on the worker. A cancel must
	 * act here, because a queued intent would wait behind the running operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ( intent != null ) {
			final String action = intent.getAction();

			if ( ACTION_CANCEL.equals(action) ) {

				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf() leads to onDestroy(), which cancels the loader and builder again.
				stopSelf();
			}

		}
		// The cancel intent is still queued and does nothing when onHandleIntent() reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the current status and saves it in the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError() reads it for EXTRA_STATUS.
		this.status = status;
		writeStatus( STATUS, status );
	}


	/**
	 * EXTRA_STATUS is always present; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null ) {
			bcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcastManager.sendBroadcast(bcastIntent);

	}


	private void broadcastPlaylistSaved(String filename) {

		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					

		bcastIntent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast(bcastIntent);

	}
}
