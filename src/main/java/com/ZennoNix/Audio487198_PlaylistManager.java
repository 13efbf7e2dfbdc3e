/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus in the status field and in
 * private SharedPreferences, so the static readStatus helpers can answer without a service
 * instance. The playlist being worked on lives in the static currentPlaylist. A load fills it, an
 * expand replaces it with the builder's result, and a save writes it out, so expand and save need
 * an earlier load or setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main
 * thread, which marks the running loader and builder as cancelled so the worker thread sees it.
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

public class Audio487198_PlaylistManager extends
		IntentService {
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = getPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix()
			+ "action.SAVE";
	/**
	 * Intents with this action are acted on in onStartCommand as soon as they arrive;
	 * onHandleIntent does nothing for them.
	 */
	private static final String ACTION_CANCEL = getPrefix()
			+ "action.CANCEL";
	
	// Broadcasts that this Service can send out
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent when a load ends without a playlist and was not cancelled; its EXTRA_STATUS tells the
	 * cause apart, for example STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries EXTRA_STATUS taken from the status field at send time, plus the filename or playlist
	 * id when the caller has one.
	 */
	private static final String BROADCAST_ERROR = getPrefix()
			+ "broadcast.ERROR";
	
	// Names of the extras in Intents sent TO this Service
	private static final String EXTRA_FILENAME =
			"com.ZennoNix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long. createLoadIntent sends 0, which turns the staleness check off, while an
	 * intent without this extra gets 86400000 ms (24 hours).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only honoured when EXTRA_FILENAME is also present and not empty; see saveAfterExpanding in
	 * onHandleIntent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Name of the extras in Intents sent FROM this Service
	private static final String EXTRA_PLAYLIST_ID =
			"com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.ZennoNix.PlaylistManager.extra.STATUS";
	
	// SharedPreferences file and key holding the current status
	private static final String SETTINGS_KEY =
			"com.ZennoNix.Audio487198.PlaylistManager";
	/**
	 * Key inside the SETTINGS_KEY preferences file; its value is the enum constant's name.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives a single service instance and can be read or replaced from
	 * elsewhere in the process through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so each branch must set the failing status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	
	// Set STATUS in SharedPreferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    
	public Audio487198_PlaylistManager() {
		super("Audio487198_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for startService. Its max age of 0 makes loadPlaylist accept the
	 * file whatever its age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio487198_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * @return A Playlist loaded from the file, if the file is readable and not stale; null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
            try {
                // When maxAgeMs > 0, a file older than maxAgeMs is reported as stale
                // and not loaded.
                long now = System.currentTimeMillis();
                // now is taken before the load, so age is measured from when the request started,
                // not from when reading finished.
                loader.load(this, filename);
                // A cancelled load that has not failed sets no status here; onHandleIntent then
                // sees the cancellation and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long fileLastModified = loader.timestamp;
                    long age = now - fileLastModified;
                    // A negative age means the file's timestamp lies after now. With maxAgeMs
                    // 86400000, a file modified 90000000 ms ago gives age 90000000 > 86400000, so
                    // it is STALE and null is returned.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written. Otherwise valueOf turns the stored name back
	 * into the enum and throws IllegalArgumentException if no constant has that name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            String statusStr = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
	
	/**
	 * These checks read the stored status, not a live instance, so any component with a
	 * ContextWrapper can use them.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * EXPANDING counts here because an expand may finish by saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each fall through to
	 * ERROR_SAVING and an error broadcast. Only success returns early, after
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader to use its save routine. Storing it in the field lets
            // onDestroy see it, but onDestroy does not cancel a loader while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
			    try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and broadcastError then leaves that extra out.
        broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(returnIntent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the failing status first. A null
	 * filename or playlistId leaves that extra off the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(BROADCAST_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			returnIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(returnIntent);
	}

	// Put STATUS in SharedPreferences
    private void putStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the new value is stored before any broadcast that
        // follows and a receiver calling readStatus sees it.
        SharedPreferences sp = getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

	/**
	 * Takes no instance state because the static ACTION_ and BROADCAST_ constants call it during
	 * class initialization.
	 */
	public static String getPrefix() {
		return "com.ZennoNix.Audio487198.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up a channel through which we can send
		// (local) Broadcasts with the results.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Runs on the main thread, possibly while onHandleIntent is still working. The loader is
	 * cancelled only when status is not SAVING, so a write in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		// Shut down any long-running task:
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader
						.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander
						.isRunning())) {
			expander.cancel();
		}
		// No matter what, call parent last:
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and handles one queued intent at a time, so load, expand and save
	 * never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// true from the moment work starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMS = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMS);
				// This check runs after loading and overrides any status loadPlaylist set,
				// including FRESH, so a playlist loaded just as a cancel arrived is not stored or
				// broadcast.
				if (cancelled
						|| (loader != null && loader
								.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						// Broadcast the filename and the id of the
						// loaded Playlist:
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success; a failed or cancelled load
						// leaves the previous playlist in place.
						currentPlaylist = playlist;
						returnIntent.putExtra(EXTRA_FILENAME, filename);
						returnIntent
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the Intent:
						broadcastManager.sendBroadcast(returnIntent);
					}
				}
				else {
					// Broadcast the status (from which the receiver can
					// figure out what went wrong) and the filename:
					Intent returnIntent = new Intent();
					returnIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
					returnIntent.putExtra(EXTRA_STATUS, status.name());
					returnIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcast the Intent:
					broadcastManager.sendBroadcast(returnIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The input is captured once here, so a setCurrentPlaylist call during the build
				// does not change what gets expanded.
				final Playlist playlist = currentPlaylist;
				final String playlistId =
						playlist == null ? null : playlist.id;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four resource ids are needed. With the default 0, getStringArray finds no
				// resource and throws Resources.NotFoundException.
				final int filesResId =
						intent
								.getIntExtra(
										EXTRA_FILES_RES_ID,
										0);
				final int titlesResId =
						intent
								.getIntExtra(
										EXTRA_TITLES_RES_ID,
										0);
				final int descrsResId =
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0);
				final int trackTypesResId =
						intent
								.getIntExtra(
										EXTRA_TRACK_TYPES_RES_ID,
										0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// False when filename is empty or the extra is false or missing. A null filename
				// with the extra true gives true, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding =
						"".equals(filename)
								|| !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? false
								: true;
				Playlist newPlaylist = null;
				// A cancel that arrived before the build starts is reported here, and no build is
				// done.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources r = getResources();
				
					if (r != null) {
						this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (this.expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles =
									r.getStringArray(titlesResId);
							String[] descrs =
									r.getStringArray(descrsResId);
							String[] trackTypes =
									r.getStringArray(trackTypesResId);
						
							// Metadata not passed to the constructor is copied field by field, so
							// a new Playlist field needs its own line here.
							this.expander.author = playlist.author;
							this.expander.info = playlist.info;
							this.expander.annotation = playlist.annotation;
							this.expander.artwork = playlist.artwork;
							// Return the expanded Playlist, or null:
							newPlaylist = this.expander.addTracks(files, titles, descrs, trackTypes).build();
						}
					}
				}
				// Builder cancellation is checked before the result, so a build cancelled midway
				// reports CANCELLED_EXPANDING even if build returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					// Order on success: status, then AudioService, then currentPlaylist and the
					// broadcast, then the optional save. The save changes status again, to SAVED
					// or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService
							.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						// Broadcast the id of the expanded Playlist:
						Intent returnIntent = new Intent();
						returnIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						returnIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						returnIntent
								.putExtra(
										EXTRA_PLAYLIST_ID,
										newPlaylist.id);
						// Broadcast the Intent:
						broadcastManager
								.sendBroadcast(returnIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist() sends its own broadcast.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here as well as in savePlaylist, so a null playlist or filename
				// still passes through SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds, whether it was loaded, expanded or set
				// through setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				final String filename =
						intent.getStringExtra(
								EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread when an intent arrives, before IntentService queues it. This lets a
	 * cancel reach the worker's loader and builder while earlier work is still running.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even if intents are still queued.
				// The super call below still queues this cancel intent, and onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,
				flags, startId);
	}

}
