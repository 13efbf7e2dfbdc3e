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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker thread.
 * CANCEL is also intercepted in onStartCommand, so it can act while another intent is still being
 * handled. Status is kept in a field and also in shared preferences, so the static helpers can
 * read it.
 */
public class Audio166931_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	public Audio166931_PlaylistManager() {
		super("Audio166931_PlaylistManager");
	}

	/**
	 * @return String which can be used to prefix an action string for the {@link Audio166931_PlaylistManager} class
	 */
	public static String getActionPrefix() {
		return "com.ZennoNix.Audio166931.PlaylistManager.";
	}
    
    /**
     * Creates an Intent for starting this service in LOAD mode.
     * 
     * @param context the context which will be used to create the Intent
     * @param filename the playlist file to load
     * 
     * @return an Intent for starting this service in LOAD mode
     */
    static Intent createLoadIntent(Context context, String filename) {
    	String action = getActionPrefix() + "action.LOAD";
        Intent returnVal = new Intent(action, null, context, Audio166931_PlaylistManager.class);
        
        // Add the filename extra
    	String extraName = "com.ZennoNix.PlaylistManager.extra.FILENAME";        	
        returnVal.putExtra(extraName, filename);
        
        // A max age of 0 disables the staleness check when loading
    	final String MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";          
        // Without this extra, onHandleIntent would fall back to a 24 hour maximum age (86,400,000
        // ms).
        returnVal.putExtra(MAX_AGE_MILLISECS, 0L);
        
        return returnVal;    	
    }
    
    /**
     * Loads a playlist from a specified file.
     * 
     * @param filename the filename
     * @param maxAgeMilliseconds maximum age of the playlist file before it is considered "stale";
     * 			0 or less disables the check
     * @return the playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist returnVal = null;
    	
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			final long loadStartMillisecs = System.currentTimeMillis();
			try {
				this.loader.load(this, filename);
				
				// A cancelled load changes no status here, so the status stays LOADING; a failed
				// load sets ERROR_LOADING. Both return null.
				boolean upToDate = !this.loader.isCancelled() && !this.loader.hasFailed();
				if (upToDate) {
					// Age is measured from when the load started. A file stamped 1,000 ms before
					// the start has an age of 1,000.
					long ageMillisecs = loadStartMillisecs - this.loader.timestamp;
					
					boolean checkAge = maxAgeMilliseconds > 0;					
					// With a maximum of 86,400,000 ms, an age of 90,000,000 or any negative age
					// counts as stale and leaves the result null.
					if (checkAge && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliseconds)) {
						// Playlist file is timestamped "in the future" or the age is greater
						// than our maximum allowed... therefore assume no saved playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						returnVal = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent makes
                        // it current and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(returnVal);
                    }
                    
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioError) {
				ioError.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnVal;
    }

    /**
     * The current playlist is static, so it outlives any one service instance between intents.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        s_currentPlaylist = playlist;
    }

	/**
	 * @param context
	 * @return true if the PlaylistManager is currently expanding a Playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * @param context
	 * @return true if the PlaylistManager is currently expanding or saving a Playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return true if the PlaylistManager is currently loading or expanding a Playlist
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * The currently loaded {@link Playlist}.
     */
    private static Playlist s_currentPlaylist;
    
	/**
	 * Reads the status written by setStatus and returns UNKNOWN when none has been stored. A
	 * stored name matching no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
        
        final String statusKey = "STATUS";
        SharedPreferences prefs = context.getSharedPreferences("com.ZennoNix.Audio166931.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(statusKey)) {
        	returnVal = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }
                
		return returnVal;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with an
	 * error broadcast. Success returns early, so only one of the two broadcasts is ever sent.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(fileName);
				
				return;
			} catch (IOException ioError) {
				ioError.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast the error
		broadcastError(fileName, null);
	}

	
    /**
     * Sets the volatile status of this instance and also persists that status for static methods.
     * 
     * @param newStatus the new status of this manager
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first because broadcastError reads this.status to report the current
    	// state.
    	this.status = newStatus;
    	final String statusKey = "STATUS";
    	saveStatusToPrefs(statusKey, newStatus);
    }    
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction     (getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		intent.addCategory   (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
		
		broadcastManager.sendBroadcast(intent);
	}
    /**
     * Persists the current status mode for static methods.
     * 
     * @param statusKey the key to use for fetching this status later... see {@link #getStatus(ContextWrapper)}
     * @param newStatus the new status of this manager
     */
    private void saveStatusToPrefs(String statusKey, PlaylistStatus newStatus) {
    	SharedPreferences prefs = getSharedPreferences("com.ZennoNix.Audio166931.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
		    	editor.putString(statusKey, newStatus.name());
		    	// commit writes synchronously, so getStatus sees the new status as soon as this
		    	// returns.
		    	editor.commit();
    		}
    	}
    }    
	
	/**
	 * Broadcasts an error message containing the current state, and a filename and/or playlist id
	 * if appropriate
	 * @param fileName the filename that was the problem, or null if not applicable
	 * @param playlistId the playlist Id that was the problem, or null if not applicable
	 */
	private void broadcastError(String fileName, String playlistId) {
		// NOTE: It is the caller's responsibility to make sure we broadcast the last
		// known status when broadcasting an error
		Intent intent = new Intent();
		intent.setAction     (getActionPrefix() + "broadcast.ERROR" );
		intent.addCategory   (Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the current playlist or null if not set
	 */
	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        
        // LocalBroadcastManager delivers these broadcasts only within this process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The flag is set here on the main thread because the worker thread may be busy with
			// the current intent. The CANCEL intent itself later reaches onHandleIntent and does
			// nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				
                if (this.expander != null) {
                    this.expander.cancel();
                }
				this.stopSelf();
			}
		}
		
		// super still queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a save already in progress is
		// allowed to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}		
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Try to automatically load the backed up playlist if it's new enough.
		    	final String FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
		    	String filename = intent.getStringExtra(FILENAME);

		    	final String MAX_AGE_MILLISECS = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";        	
		    	// A missing extra means a 24 hour maximum (86,400,000 ms). createLoadIntent always
		    	// sends 0, which turns the check off.
		    	long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// This is checked after loading, so a CANCEL that arrives mid-load discards
					// even a successful result.
					boolean abortOnResult = (this.cancelled || (this.loader != null && this.loader.isCancelled()) 
							  || (this.expander != null && this.expander.isCancelled()));

					if (abortOnResult) {
						// User hit cancel, so we don't care about the result...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast the error
						broadcastError(filename, null);
					} else {
						// null here can mean not found, stale, an I/O error or a failed load. The
						// STATUS extra lets receivers tell these apart.
						if (playlist != null) {
							// Success... broadcast message
							final String action_broadcast = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction     (action_broadcast );
					            broadcast.addCategory   (Intent.CATEGORY_DEFAULT);
        
					            // Remember the loaded playlist as the current one
									Audio166931_PlaylistManager.s_currentPlaylist = playlist;
					            broadcast.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
					            broadcast.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        
					            this.broadcastManager.sendBroadcast(broadcast);
                            }
                            
						} else {
							final String action_broadcast = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
							Intent broadcast = new Intent();
							broadcast.setAction     (action_broadcast );
			                broadcast.addCategory   (Intent.CATEGORY_DEFAULT);
			                
			                broadcast.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", this.status.name());
			                broadcast.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
				            this.broadcastManager.sendBroadcast(broadcast);
						}
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast the error
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				
				String basePlaylistId = null;
				
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;

					final String FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
					// Resource-id extras that are absent default to 0.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);

					final String TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			    	
					final String DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			    	
					final String TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	
			    	final String FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
			    	String filename = intent.getStringExtra(FILENAME);
			    	
			    	final String SAVE_AFTER_EXPANDING = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
			    	// A null filename passes the empty check, so save can be true. savePlaylist
			    	// then rejects it and reports ERROR_SAVING.
			    	boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
		
				
					if (this.cancelled) {
						// Back out... we were canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast the error
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							
							if (resources != null){
								this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
								
								if (this.expander != null) {
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descs[] = resources.getStringArray(descriptionsResId);
									
									String tt[] = resources.getStringArray(trackTypesResId);
									
									// Carry the base playlist's details over to the expanded one
									Playlist.PlaylistBuilder playlistExpander = this.expander;
									playlistExpander.description = basePlaylist.description;
									playlistExpander.annotation = basePlaylist.annotation;
									playlistExpander.author = basePlaylist.author;
									playlistExpander.category = basePlaylist.category;
									expandedPlaylist =	(playlistExpander.addTracks(files, titles, descs, tt)).build();
								}
								
							}
						}
						
					}
						
					// A cancel of the expander during addTracks or build takes precedence over a
					// playlist that was built anyway.
					if (this.expander != null && this.expander.isCancelled()) {
						// Back out... we were canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						
						// Broadcast the error
						broadcastError(null, basePlaylistId);
						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);				
	                    // AudioService receives the expanded playlist, which becomes current just
	                    // below.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Success... broadcast message
						final String action_broadcast = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction     (action_broadcast );
				            broadcast.addCategory   (Intent.CATEGORY_DEFAULT);

					            Audio166931_PlaylistManager.s_currentPlaylist = expandedPlaylist;
				            broadcast.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					            this.broadcastManager.sendBroadcast(broadcast);
	                        }
							
						// Write the playlist out as playlist file?
						if (save) {
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast the error
						broadcastError(null, basePlaylistId);
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast the error
					broadcastError(null, null);
				}

				
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever playlist the last LOAD or EXPAND made current, or fails if
				// there is none.
				Playlist playlist = getCurrentPlaylist();
				
		    	final String FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";
		    	String filename = intent.getStringExtra(FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}		
	}
}
