/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Results go into the static currentPlaylist, to AudioService, and out as local broadcasts.
 * Each step's status is mirrored into SharedPreferences, so the static query methods can read it
 * from any component. CANCEL is caught in onStartCommand on the main thread, which sets the
 * volatile flags and loader or builder state that the worker checks after its blocking calls.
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

public class Audio487206_PlaylistManager extends IntentService {

    /********************************************************************************************************************************/
    /* send messages to our local broadcast manager */

	private LocalBroadcastManager broadcastManager;

	/**
	 * Updating currentPlaylist before sending means a receiver that calls getCurrentPlaylist sees
	 * the new playlist; a null playlist sends nothing and leaves currentPlaylist unchanged.
	 */
	private void broadcastPlaylistLoaded(String sourceFileName, Playlist playlist) {
		if (playlist != null) {
			Intent message = new Intent();

			message.setAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_LOADED");
			message.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			message.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", sourceFileName);
			message.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(message);
		}
	}

	/**
	 * The STATUS extra carries the reason set by loadPlaylist, so a receiver can tell NOT_FOUND,
	 * STALE and ERROR_LOADING apart.
	 */
	private void broadcastPlaylistNotLoaded(String sourceFileName) {
		Intent message = new Intent();

		message.setAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);

		message.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
		message.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", sourceFileName);

		broadcastManager.sendBroadcast(message);
	}

	/**
	 * Like the loaded broadcast, this replaces currentPlaylist first; only the id is sent, so
	 * receivers fetch the playlist itself through getCurrentPlaylist.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent message = new Intent();

			message.setAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			message.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = expandedPlaylist;

			message.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

			broadcastManager.sendBroadcast(message);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent message = new Intent();

		message.setAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.PLAYLIST_SAVED");
		message.addCategory(Intent.CATEGORY_DEFAULT);

		message.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(message);
	}

	/**
	 * STATUS is always present, while FILENAME and PLAYLIST_ID are added only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent message = new Intent();

		message.setAction("com.ZennoNix.Audio487206.PlaylistManager.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);

		message.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			message.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			message.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}

	
	/********************************************************************************************************************************/
    /* the current playlist, loaded from disk */

    private static Playlist currentPlaylist = null;

    /**
     * Static, so the playlist is shared with other code in the process and outlives any single
     * service instance.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set only by a CANCEL intent; nothing here clears it, so every later LOAD or EXPAND on this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the playlist only when the load succeeds and its timestamp passes the age check;
	 * otherwise it returns null and leaves the reason in status. With maxAgeMillis 86400000 and a
	 * timestamp 90000000 ms old, the result is STALE and null. A maxAgeMillis of 0 or less accepts
	 * any age, including a timestamp in the future.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load() so the time spent loading is not counted in the file's age.
				long nowEpochMillis = System.currentTimeMillis();  

				playlistLoader.load(this, fileName);

				// A cancelled or failed load returns null; a failed one that was not cancelled reports ERROR_LOADING.
				if ((playlistLoader != null) && ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))) {
					playlist = null;
					if (!playlistLoader.isCancelled()) {
						status = PlaylistStatus.ERROR_LOADING;
						saveStatus("STATUS", status);
					}
				} else {
					// A negative age means the loader's timestamp is later than nowEpochMillis,
					// which fails the check unless the limit is disabled.
					long fileAgeMillis = nowEpochMillis - playlistLoader.timestamp;

					if ((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))) {
						playlist = playlistLoader.getPlaylist(this);

						status = PlaylistStatus.FRESH;
						saveStatus("STATUS", status);

						// AudioService hears about the playlist here, before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;

						status = PlaylistStatus.STALE;
						saveStatus("STATUS", status);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				playlist = null;

				status = PlaylistStatus.NOT_FOUND;
				saveStatus("STATUS", status);			
			} catch (IOException e) {
				playlist = null;

				e.printStackTrace();

				status = PlaylistStatus.ERROR_LOADING;
				saveStatus("STATUS", status);			
			}
		}
	    return playlist;
	}

	/**
	 * On success it returns right after the SAVED broadcast. A null playlist, a null or empty
	 * name, or an IOException all reach the ERROR_SAVING tail. Because status stays SAVING during
	 * save(), onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			status = PlaylistStatus.SAVING;
			saveStatus("STATUS", status);			

			// The field is reused for the save, so a CANCEL arriving now sets this loader's state
			// to CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {

				try {
					playlistLoader.save(this, fileName);

					status = PlaylistStatus.SAVED;
					saveStatus("STATUS", status);			

					broadcastPlaylistSaved(fileName);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		status = PlaylistStatus.ERROR_SAVING;
		saveStatus("STATUS", status);			

		broadcastError(fileName, null);
	}

	/********************************************************************************************************************************/
	/* manage and persist the status of activity in the playlist */

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the persisted copy, so the answer reflects the last saveStatus from any instance. It
	 * returns UNKNOWN when the key is absent, and Enum.valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.ZennoNix.Audio487206.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) { 
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Static and driven by preferences, so any component holding a ContextWrapper can ask without
	 * binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING)); 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return currentStatus == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING)); 
	}

	/**
	 * Keeps the in-memory field and the persisted value in step; the static readers see only the
	 * persisted one.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ZennoNix.Audio487206.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	/********************************************************************************************************************************/
    /*  lifecycle */
	
	public static String getPrefix() {
    	return "com.ZennoNix.Audio487206.PlaylistManager.";
    }
    
    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio487206_PlaylistManager() {
        super("Audio487206_PlaylistManager");
    }

    /**
     * Passes 0 so the load has no age limit; an intent built without this extra gets a one-day
     * limit (86400000 ms) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String sourceFileName) {
    	Intent intent = new Intent("com.ZennoNix.Audio487206.PlaylistManager.action.LOAD", null, context, Audio487206_PlaylistManager.class);

        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", sourceFileName);

        // 0 means no age limit
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l); 

        return intent;
    }

    
	@Override
    public void onCreate() {
   		super.onCreate();

        // Needed before any broadcast; onCreate runs before onStartCommand, so it is set before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
   		
     }

	/**
	 * A running save is not cancelled, so a file being written can finish, but a pending or
	 * running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ZennoNix.Audio487206.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	final String sourceFileName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
            	// Without the extra, a file older than one day is treated as stale.
            	final long maxAgeMillis = intent.getLongExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if ((sourceFileName == null) || ("".equals(sourceFileName))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);

                	broadcastError(sourceFileName, null);
                } else {
                	final Playlist playlist = loadPlaylist(sourceFileName, maxAgeMillis);

                	// The load counts as cancelled if the CANCEL flag is set or either worker
                	// object reports cancelled. CANCELLED_LOADING then replaces whatever status
                	// loadPlaylist set, and currentPlaylist is not updated because the loaded
                	// broadcast is skipped.
                	if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                		if (playlist != null) {
                			broadcastPlaylistLoaded(sourceFileName, playlist);
                		} else {
                			broadcastPlaylistNotLoaded(sourceFileName);
                		}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);

                		broadcastError(sourceFileName, null);
                	}
                }
            } else if ("com.ZennoNix.Audio487206.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Works on a snapshot, so a change to the static field during expansion does not
            	// affect this run.
            	Playlist sourcePlaylist = currentPlaylist;

            	if (sourcePlaylist != null) {
            		String targetPlaylistId = sourcePlaylist.id;

            		// get the resource arrays to use for the expansion
            		int fileArrayAccessor = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", 0);
            		// All four ids must name string arrays in this app's resources; a missing
            		// extra yields 0.
            		int titleArrayAccessor = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionArrayAccessor = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int typeArrayAccessor = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            		// if asked to, the expanded playlist is saved to the passed file name
            		String sourceFileName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
            		// A null file name passes the empty-string test, since "".equals(null) is
            		// false, and savePlaylist then reports ERROR_SAVING.
            		boolean saveAfterExpand = ((!"".equals(sourceFileName)) && (intent.getBooleanExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

            		Playlist expandedPlaylist = null;

            		// A pending cancel stops the expansion before any resources are read.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                		broadcastError(null, sourcePlaylist.id);
                		return;

            		} else {
            			Resources resources = getResources();
            			if (resources != null) {
            				// The builder gets the source playlist's id and name, and the next
            				// lines copy its playback settings, so the expanded playlist keeps
            				// them.
            				playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
            				if (playlistExpander != null) {
            					String[] files = resources.getStringArray(fileArrayAccessor);
            					String[] titles = resources.getStringArray(titleArrayAccessor);
            					String[] descriptions = resources.getStringArray(descriptionArrayAccessor);
            					String[] types = resources.getStringArray(typeArrayAccessor);

            					// since we're adding to an existing playlist, make sure the new Builder has the playlist values set correctly
            					playlistExpander.startTrack = sourcePlaylist.startTrack;
            					playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
            					playlistExpander.repeatMode = sourcePlaylist.repeatMode;
            					playlistExpander.startPosition = sourcePlaylist.startPosition;

            					// add the new items...
            					expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
            				}
            			}
            		}

            		// Cancellation is checked after build() and takes precedence over a built
            		// playlist, which is then discarded.
            		if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                		broadcastError(null, targetPlaylistId);
            		} else {
            			if (expandedPlaylist != null) {
            				setStatus(PlaylistStatus.EXPANDED);

            				AudioService.onPlaylistExpanded(expandedPlaylist);
            				broadcastPlaylistExpanded(expandedPlaylist);

            				// The save follows the EXPANDED broadcast, so status moves from
            				// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            				if (saveAfterExpand) {
            					savePlaylist(expandedPlaylist, sourceFileName);						
            				}

            			} else {
            				setStatus(PlaylistStatus.ERROR_EXPANDING);

                    		broadcastError(null, targetPlaylistId);
                		}
            		}
            	} else {
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither a file name nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);

            		broadcastError(null, null);
            	}
            } else if ("com.ZennoNix.Audio487206.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;

            	final String sourceFileName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");

            	savePlaylist(playlist, sourceFileName);
            	
            } else if ("com.ZennoNix.Audio487206.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches an intent that
	 * is still being handled. The CANCEL is still passed to super and queued, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ("com.ZennoNix.Audio487206.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
