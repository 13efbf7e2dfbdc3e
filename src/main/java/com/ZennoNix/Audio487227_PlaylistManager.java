/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status to SharedPreferences so any
 * component can query it through the static helpers. Load reads a file through PlaylistLoader,
 * rejects it if too old, and stores the result in the static currentPlaylist. Expand builds a new
 * playlist from currentPlaylist plus four string-array resources, then may save it. Expand and
 * save therefore need currentPlaylist to be set first, by a load or by setCurrentPlaylist. Cancel
 * is handled in onStartCommand on the main thread by setting volatile flags that the worker checks
 * between steps.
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
 * Reads playlists from file in a background thread.
 */
public class Audio487227_PlaylistManager extends IntentService {

	/**
	 * Action names, broadcast names and the preferences file name all build on this prefix, while
	 * the extra keys use their own shorter prefix.
	 */
	private static final String PACKAGE = "com.ZennoNix.Audio487227";

	static final String ACTION_BASE = PACKAGE + ".PlaylistManager.action.";
	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";

	public static final String EXTRA_BASE = "com.ZennoNix.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";

	/**
	 * SharedPreferences file name shared by writeStatus and readStatus; the static status queries
	 * only see the service's state because both use it.
	 */
	static final String STORAGE = PACKAGE + ".PlaylistManager";

	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX  + "PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX  + "PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	/**
	 * The stored value is PlaylistStatus.name(), and readStatus parses it back with valueOf, so a
	 * stored name that no longer matches a constant makes valueOf throw IllegalArgumentException.
	 */
	private static final String KEY_STATUS = "STATUS";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives each service instance; it is set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread; status is what
	 * broadcastError reports.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;

	public Audio487227_PlaylistManager() {
		super( "Audio487227_PlaylistManager" );
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; a load intent without this extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio487227_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Loads a playlist from file.
	 *
	 * @param filename the file to load the playlist from
	 * @param expansionPeriodMs the maximum age in milliseconds;
	 * 		if the saved playlist is older than this, nothing is returned and the status is STALE
	 */
	private Playlist loadPlaylist(String filename, long expansionPeriodMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader == null ) {
			return playlist;
		}
		try {
			// Taken before the load, so elapsed measures from when the request began, not from
			// when reading finished.
			long now = System.currentTimeMillis();
			loader.load( this, filename );
			// A cancelled load returns null without changing status; onHandleIntent then sees the
			// cancelled loader and sets CANCELLED_LOADING.
			if( loader.isCancelled() || loader.hasFailed() ) {
				if( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				return playlist;
			}
			long elapsed = now - loader.timestamp;
			// Example: with expansionPeriodMs 3600000 and a file saved two hours ago, elapsed is
			// 7200000 and the status becomes STALE; a negative elapsed (a timestamp in the future)
			// is also stale, and a period of 0 or less accepts any age.
			if( expansionPeriodMs > 0 && (elapsed < 0 || elapsed > expansionPeriodMs )) {
				setStatus( PlaylistStatus.STALE );
				return playlist;
			}
			playlist = loader.getPlaylist( this );
			setStatus( PlaylistStatus.FRESH );

			// AudioService gets the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded( playlist );
		} catch( FileNotFoundException e ) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}

	/**
	 * Reads only the persisted value, so it works from any component even when the service is not
	 * running, and returns UNKNOWN if nothing was ever written; a value from an earlier run stays
	 * until the next setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences( STORAGE, MODE_PRIVATE );
		if( preferences != null && preferences.contains( KEY_STATUS )) {
			status = PlaylistStatus.valueOf( preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components supply the playlist that expand and save act on without going through
	 * a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty argument or an IOException falls through to ERROR_SAVING and an error
	 * broadcast; success returns early after broadcasting PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist != null && filename != null && !"".equals(filename)) {
			setStatus( PlaylistStatus.SAVING );
			// Replaces the loader field with a saving loader; onDestroy skips marking the loader
			// cancelled while status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Every status change goes through here, so the field read by broadcastError and the persisted
	 * copy read by the static queries stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus( KEY_STATUS, status );
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction( ACTION_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		localBroadcastManager.sendBroadcast( intent );
	}

	/**
	 * Write value to persistent storage by key.
	 * 
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences( STORAGE, MODE_PRIVATE );
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				editor.putString( key, value.name() );
				// commit blocks until the write is done; setStatus is only called on the worker
				// thread, so this does not block the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the status first; filename and
	 * id are added only when non-null, and receivers must allow for them to be absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction( ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if( id != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, id );
		}
		localBroadcastManager.sendBroadcast( intent );
	}

	/**
	 * Returns the currently loaded playlist.
	 * 
	 * @return the currently loaded playlist, if any
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the service is currently expanding a playlist.
	 * 
	 * Checks only the persistent status, not the internal state. 
	 * 
	 * @param cw a currently running local activity or other context wrapper
	 * @return true if internal status set to EXPANDING
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus( cw ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the service is currently loading or expanding a playlist.
	 * 
	 * Checks only the persistent status, not the internal state. 
	 * 
	 * @param cw a currently running local activity or other context wrapper
	 * @return true if internal status set to LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus( cw );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the service is currently saving or expanding a playlist.
	 * 
	 * Checks only the persistent status, not the internal state. 
	 * 
	 * @param cw a currently running local activity or other context wrapper
	 * @return true if internal status set to SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus( cw );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, so the broadcast helpers can rely on it.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
    public void onDestroy() {
		// Marks a pending or running load as cancelled, but not while status is SAVING; a running
		// or pending build is cancelled as well.
		if( status != PlaylistStatus.SAVING && loader != null ) {
			if( loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( builder != null ) {
			if( builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent; there is nothing to do then.
		if( intent == null ) {
			return;
		}
		final String action = intent.getAction();
		if( ACTION_LOAD.equals(action)) {
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// The one-day default applies only when the extra is absent; buildLoadIntent always
			// passes 0.
			final long maxAgeMillis = intent.getLongExtra
					( EXTRA_MAX_AGE_MILLISECS, 86400000L );
			if( filename == null || "".equals(filename)) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			Playlist playlist = loadPlaylist( filename, maxAgeMillis );
			// The flags are checked only after loadPlaylist returns, and a cancel overrides any
			// playlist that was read, so nothing is stored or broadcast as loaded.
			if( cancelled || (loader != null && loader.isCancelled()) 
							|| (builder != null && builder.isCancelled()) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			if( playlist != null ) {
				// Broadcast successful load
				if( playlist != null ) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction( ACTION_PLAYLIST_LOADED );
					loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Replaced before the broadcast is sent, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra( EXTRA_FILENAME, filename );
					loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					localBroadcastManager.sendBroadcast( loadedIntent );
				}
			}
			else {
				// Broadcast load failed
				Intent failedIntent = new Intent();
				failedIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
				failedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It stays
				// ERROR_LOADING also when the loader failed without throwing.
				failedIntent.putExtra( EXTRA_STATUS, status.name() );
				failedIntent.putExtra( EXTRA_FILENAME, filename );
				localBroadcastManager.sendBroadcast( failedIntent );
			}
		}
		else if( ACTION_EXPAND.equals(action)) {
			setStatus( PlaylistStatus.EXPANDING );
			Playlist playlist = null;
			// Without a current playlist there is nothing to expand, so the error broadcast
			// carries neither a filename nor an id.
			Playlist originalPlaylist = Audio487227_PlaylistManager.currentPlaylist;
			if( originalPlaylist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			String itemId = originalPlaylist.id;
			final int titlesResId = intent.getIntExtra
				( Audio487227_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResId = intent.getIntExtra
				( Audio487227_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int filesResId = intent.getIntExtra
				( Audio487227_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
			final int trackTypesResId = intent.getIntExtra
				( Audio487227_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// save ends true only when SAVE_AFTER_EXPANDING is true and the filename is not empty;
			// a null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = true;
			if( "".equals(filename) ) {
				save = false;
			}
			save &= intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
			
			// Checked once before building; a cancel during the build is detected through
			// builder.isCancelled below.
			if( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, itemId );
				return;
			}
			else if( originalPlaylist != null ) {
				Resources resources = getResources();
				if( resources != null ) {
					builder = new Playlist.PlaylistBuilder( originalPlaylist.id, originalPlaylist.name );
					if( builder != null ) {
						// All four resource ids must be supplied: a missing extra gives 0, and
						// getStringArray throws Resources.NotFoundException for an id that does
						// not exist.
						String[] files = resources.getStringArray( filesResId );
						String[] titles = resources.getStringArray( titlesResId );
						String[] descriptions = resources.getStringArray( descriptionsResId );
						String[] trackTypes = resources.getStringArray( trackTypesResId );
						// The expanded playlist keeps the original's id, name and metadata; only
						// the tracks come from the resource arrays.
						builder.description = originalPlaylist.description;
						builder.source = originalPlaylist.source;
						builder.tag = originalPlaylist.tag;
						builder.sortOrder = originalPlaylist.sortOrder;
						playlist = builder.addTracks( files, titles, descriptions, trackTypes ).build();
					}
				}
			}
			// A cancelled build wins over a playlist that was built anyway.
			if( builder != null && builder.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, itemId );
				return;
			}
			else if( playlist != null ) {
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService receives the expanded playlist. currentPlaylist is replaced by it
				// just below.
				AudioService.onPlaylistExpanded( playlist );
				if( playlist != null ) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction( ACTION_PLAYLIST_EXPANDED );
					expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					currentPlaylist = playlist;
					expandedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
					localBroadcastManager.sendBroadcast( expandedIntent );
				}
				// Saving comes after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or the save error.
				if( save ) {
					savePlaylist( playlist, filename );
				}
			}
			else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, itemId );
			}
		}
		else if( ACTION_SAVE.equals(action)) {
			setStatus( PlaylistStatus.SAVING );
			// With no current playlist or an empty filename, savePlaylist reports ERROR_SAVING.
			savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			String action = intent.getAction();
			if( ACTION_CANCEL.equals( action )) {
				cancelled = true;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( builder != null ) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
