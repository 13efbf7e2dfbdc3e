/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. The status is kept both in a volatile
 * field and in a private SharedPreferences file. The static helpers such as getStatus read that
 * file, so they work without the service instance. Loaded or expanded playlists go into the static
 * currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so expanding or saving needs an
 * earlier load or setCurrentPlaylist. A cancel request is handled in onStartCommand on the main
 * thread: it flags the running loader or expander while the worker is still busy.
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

public class Audio487209_PlaylistManager extends IntentService {
	
	// Intent actions
	private static final String ACTION_PREFIX = "com.ZennoNix.Audio487209.PlaylistManager.";	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Private, so only this class can name the cancel action; onStartCommand intercepts it before
	 * it reaches the queue.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Result actions, sent only through the LocalBroadcastManager, so only receivers registered
	 * with it in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Shared preferences
	private static final String PREFS_FILE = "com.ZennoNix.Audio487209.PlaylistManager";

	// Extra keys
	private static final String EXTRA_PREFIX = "com.ZennoNix.PlaylistManager.";
	/**
	 * The four resource-id extras are read with getIntExtra and a default of 0, so each must carry
	 * a valid string-array id for an expand to succeed.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only when EXTRA_FILENAME is not the empty string; see the check in the expand
	 * branch.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	
	/**
	 * Carries PlaylistStatus.name(), so a receiver can rebuild the value with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// Shared preferences keys
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; sendError reads it for EXTRA_STATUS, so setStatus must run
	 * before sendError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; it is shared by LOAD, EXPAND, SAVE and the static accessors.
	 */
	private static Playlist currentPlaylist;
	// Currently running loader and expander (if any)
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistBuilder expander;


	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio487209_PlaylistManager() {
		super("Audio487209_PlaylistManager");
	}        

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here because onCreate runs before any onHandleIntent, and every send below needs
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // While SAVING, loader holds the save wrapper made in savePlaylist, so it is left alone;
	    // otherwise a running or pending load is marked cancelled by setting its state directly.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
	        // Kill the loader nicely
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	        // Kill the expander
	        expander.cancel();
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
				// A positive value is the maximum age in milliseconds;
				// zero or less accepts a playlist of any age.
				// The default is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING; the filename extra
				// goes on the error only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				// loadPlaylist leaves the status FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING if the loader was cancelled.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancellation signals takes priority over a loaded playlist,
                // which is then neither broadcast nor stored in currentPlaylist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                }
                else if (playlist != null) {
                    // This also makes the playlist the currentPlaylist.
                    sendPlaylistLoaded(playlist, filename);
                }
                else {
                    // The playlist could not be loaded, so send a
                    // broadcast to that effect
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status
                    // extra.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				// Builds a new playlist with the id, name and metadata of currentPlaylist, plus
				// tracks from four parallel string arrays.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String sourcePlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test: with the flag set, savePlaylist is then
					// called with null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Check for cancellation
					if (cancelled) {
						// Cancelled before any resource work; the error carries the source
						// playlist id but no filename.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Load string arrays from resources						
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the arrays are read, so a cancel from
							// onStartCommand can reach it during addTracks and build.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] sourceFileNames = resources.getStringArray(filesResId);
								final String[] sourceTitles = resources.getStringArray(titlesResId);
								final String[] sourceDescriptions = resources.getStringArray(descResId);
								final String[] sourceTrackTypes = resources.getStringArray(trackTypesResId);
								// The author, artwork, annotation and info are carried over
								// unchanged from the source playlist.
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expandedPlaylist = expander.addTracks(sourceFileNames,
										sourceTitles, sourceDescriptions, sourceTrackTypes).build();
							}
						}
					}
					
					// Check for cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all get the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							sendPlaylistExpanded(expandedPlaylist);
						}
						// The save runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, sourcePlaylistId);
					}
				} else {
					// Without a currentPlaylist there is nothing to expand; the error has neither
					// a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist rejects a null currentPlaylist or a missing or empty filename with
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads the file synchronously on the worker thread, returning the playlist only when it is
	 * not cancelled, has not failed and passes the age check; otherwise it returns null and the
	 * status holds the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	        try {
	            // Taken before the load, so the time spent loading does not count toward the
	            // playlist's age.
	            final long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            
	            // A cancelled load leaves the status as LOADING, and the caller reports
	            // CANCELLED_LOADING.
	            if (loader.isCancelled() || loader.hasFailed()) {
	                // Playlist could not be received
	                if (loader.hasFailed()) {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            } else {
	                long ageMillis = 0;
	                final long timestamp = loader.timestamp;
	                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms ago, the age
	                // exceeds the limit and the result is STALE. A timestamp in the future gives a
	                // negative age, also STALE. The 0 from createLoadIntent skips the check.
	                ageMillis = now - timestamp;
	                // Check for an excessively old playlist
	                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	                    // The playlist is too old and it needs to be reloaded
	                    setStatus(PlaylistStatus.STALE);
	                    playlist = null;
	                } else {
	                    // Only this path builds the playlist, and AudioService hears of it before
	                    // the broadcast goes out.
	                    playlist = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                }
	            }
	        } catch (FileNotFoundException e) {
	            // FileNotFoundException extends IOException, so it must be caught first to get its
	            // own NOT_FOUND status.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    
	    return playlist;
	}
	
	/**
	 * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees the
	 * new playlist.
	 */
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}
	
	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, this is set before the broadcast so receivers see the expanded
			// playlist.
			currentPlaylist = playlist;
			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}
	
	private void sendPlaylistSaved(String filename) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * Status comes from the field, while the filename and playlist id are added only when
	 * non-null, so receivers must allow for either extra being absent.
	 */
	private void sendError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Check for a cancellation
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
				    // Kill the loader
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Kill the expander
					expander.cancel();
				}
				// The cancel intent still goes to super and is queued, and onHandleIntent ignores
				// it; cancelled stays true for the life of this instance.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the max age to 0, so a load started this way accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(Audio487209_PlaylistManager.ACTION_LOAD, null, //
				context, Audio487209_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Reads the last status persisted by any instance; valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = null;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}
		
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);	
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);	
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a PlaylistLoader held in the loader field; onDestroy skips cancelling
	 * it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set first for sendError, then persisted for the static status helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = null;
			prefsEditor = prefs.edit();
		    if (prefsEditor != null) {
			    prefsEditor.putString(key, status.name());
			    // commit writes synchronously, so getStatus sees the new value once setStatus
			    // returns; blocking here is acceptable on the worker thread.
			    prefsEditor.commit();
			}
		}
	}
}
