/*
 * Runs playlist work as an IntentService: load, expand and save intents are handled one at a time
 * on the worker thread in onHandleIntent. A cancel intent acts at once in onStartCommand on the
 * main thread, setting the cancelled flag and cancelling the current loader and builder. Each step
 * records a PlaylistStatus in the status field and in a private SharedPreferences file, so the
 * static helpers can report progress to other components without binding. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The static currentPlaylist is set
 * by a successful load, replaced by expand and written by save, so expand and save need a loaded
 * or set playlist first.
 */
package com.ZennoNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ZennoNix.Playlist.PlaylistBuilder;
import com.ZennoNix.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio487196_PlaylistManager extends IntentService {

    private static final String	 EXTRA_PLAYLIST_ID = "com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID";     // Playlist ID
    private static final String	 EXTRA_FILENAME = "com.ZennoNix.PlaylistManager.extra.FILENAME";           // Playlist file name
    /**
     * The status is stored in this preferences file under the key "STATUS" as the enum name,
     * written by saveStatus and read back by readStatus.
     */
    private static final String	 STATUS_NAME = "com.ZennoNix.Audio487196.PlaylistManager";             // SharedPreferences file name
    private static final String	 EXTRA_STATUS_NAME = "com.ZennoNix.PlaylistManager.extra.STATUS";          // Intent extra name
    private static final String  EXTRA_MAX_AGE_MILLISECS_NAME  = "com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String	 EXTRA_FILES_RES_ID = "com.ZennoNix.PlaylistManager.extra.FILES_RES_ID";
    private static final String	 EXTRA_TITLES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String	 EXTRA_DESCRIPTIONS_RES_ID = "com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String	 EXTRA_TRACK_TYPES_RES_ID = "com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String  EXTRA_SAVE_AFTER_EXPANDING_NAME = "com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String  ACTION_LOAD_NAME = "com.ZennoNix.Audio487196.PlaylistManager.action.LOAD";
    private static final String  ACTION_CANCEL_NAME = "com.ZennoNix.Audio487196.PlaylistManager.action.CANCEL";
    private static final String  ACTION_EXPAND_NAME = "com.ZennoNix.Audio487196.PlaylistManager.action.EXPAND";
    private static final String  ACTION_SAVE_NAME = "com.ZennoNix.Audio487196.PlaylistManager.action.SAVE";
    private static final String	 BROADCAST_PLAYLIST_LOADED_ACTION_NAME = "com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String	 BROADCAST_PLAYLIST_EXPANDED_ACTION_NAME = "com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String	 BROADCAST_PLAYLIST_SAVED_ACTION_NAME = "com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String	 BROADCAST_PLAYLIST_NOT_LOADED_ACTION_NAME = "com.ZennoNix.Audio487196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String  BROADCAST_ERROR_ACTION_NAME = "com.ZennoNix.Audio487196.PlaylistManager.broadcast.ERROR";
    /**
     * Used only when a load intent carries no max-age extra; buildLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long    DEFAULT_MAX_AGE_MILLISECS  = 86400000L;        // 1 day

    private LocalBroadcastManager         broadcaster;
    /**
     * Static, so the playlist outlives each service instance and the static accessors can reach it
     * without a running service.
     */
    private static Playlist               currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader       playlistStore;
    private volatile PlaylistBuilder      playlistExpander;
    private volatile boolean              cancelled;
    private volatile PlaylistStatus       status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio487196_PlaylistManager() {
        super( "Audio487196_PlaylistManager" );
    }

    static Intent buildLoadIntent( Context context, final String filename ) {
        final Intent	intent = new Intent( ACTION_LOAD_NAME, null, context, Audio487196_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS_NAME, 0L );
        return( intent );
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled; status is set
     * for each case except cancelled without an exception.
     */
    private Playlist loadPlaylist( final String playlistFilename, final long maxAgeMillisecs ) {
        Playlist	playlist = null;

        playlistStore = new PlaylistLoader();
        if( playlistStore == null ) return( playlist );
        try {
            final long	startMillis = System.currentTimeMillis();

            // A cancelled load sets no status here, so LOADING stays recorded until onHandleIntent
            // sees the cancellation and records CANCELLED_LOADING.
            playlistStore.load( this, playlistFilename );
            if( !playlistStore.isCancelled() && !playlistStore.hasFailed() ) {
                // Age is measured from the start of the load to the timestamp stored with the
                // playlist. For example, with the default maximum of 86,400,000 and a timestamp
                // two hours earlier, the age is 7,200,000, so the playlist is fresh. A timestamp
                // later than the start gives a negative age, which counts as stale.
                final long	age = startMillis - playlistStore.timestamp;

                if(( maxAgeMillisecs <= 0L ) || ( age >= 0L ) && ( age <= maxAgeMillisecs )) {
                    playlist = playlistStore.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded( playlist );
                } else {
                    setStatus( PlaylistStatus.STALE );
                }
            } else if( playlistStore.hasFailed() ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        } catch( FileNotFoundException e ) {
            setStatus( PlaylistStatus.NOT_FOUND );
        } catch( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return( playlist );
    }

    static PlaylistStatus readStatus( final ContextWrapper context ) {
        PlaylistStatus	status = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when nothing has been stored yet. The stored string always comes from
        // status.name(), so valueOf maps it back to the same constant.
        final SharedPreferences prefs = context.getSharedPreferences( STATUS_NAME, Context.MODE_PRIVATE );
        if(( prefs != null ) && prefs.contains( "STATUS" )) status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        return( status );
    }

    public static String getActionPrefix() { 
        // Action and broadcast names start with this prefix; the extra keys use a different prefix
        // and do not match it.
        return( "com.ZennoNix.Audio487196.PlaylistManager." );
    }

    static void setCurrentPlaylist( final Playlist currentPlaylist ) {
        Audio487196_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist( final Playlist currentPlaylist, final String filename ) {
        // A null playlist, a null or empty filename, or an IOException from the save all fall
        // through to ERROR_SAVING and an error broadcast carrying the filename, which may be null.
        if(( currentPlaylist != null ) && ( filename != null ) && ( !filename.equals( "" ) )) {
            setStatus( PlaylistStatus.SAVING );
            // Saving reuses the loader field, which lets onDestroy skip cancelling it while the
            // status is SAVING.
            playlistStore = new PlaylistLoader( currentPlaylist );
            if( playlistStore == null ) return;
            try {
                playlistStore.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

	private void setStatus( final PlaylistStatus status ) {
		// The field is set first because broadcastError reads it to fill the status extra.
		this.status = status;

		saveStatus( "STATUS", status );
	}

	private void broadcastPlaylistSaved( final String filename ) {
		final Intent	intent = new Intent();

		intent.setAction( BROADCAST_PLAYLIST_SAVED_ACTION_NAME );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcaster.sendBroadcast( intent );
	}

	private void saveStatus( final String key, final PlaylistStatus status ) {
		final SharedPreferences	prefs = getSharedPreferences( STATUS_NAME, Context.MODE_PRIVATE );

		if( prefs != null ) {
			final SharedPreferences.Editor	editor = prefs.edit();

			if( editor != null ) {
				editor.putString( key, status.name() );	// Ignore output
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status before calling this, so the status name tells receivers which phase
	 * failed or was cancelled.
	 */
	private void broadcastError( final String filename, final String playlistId ) {
		final Intent	intent = new Intent();

		intent.setAction( BROADCAST_ERROR_ACTION_NAME );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS_NAME, status.name() );
		if( filename != null ) intent.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null ) intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcaster.sendBroadcast( intent );
	}

    static Playlist getCurrentPlaylist() { return( currentPlaylist ); }

    /**
     * These queries read the stored status rather than the field, so they work from any component.
     * They report the last recorded phase even when no service instance exists.
     */
    static boolean isExpanding( final ContextWrapper context ) { return( readStatus( context ) == PlaylistStatus.EXPANDING ); }

    static boolean isLoadingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus	status = readStatus( context );

        return(( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    static boolean isSavingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus	status = readStatus( context );

        return(( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    @Override 
    public void onCreate() { 
        super.onCreate(); 
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so
        // stopping the service does not cut off a save.
        if(( status != PlaylistStatus.SAVING ) && ( playlistStore != null ) && 
                (( playlistStore.isPending() ) || ( playlistStore.isRunning() ))) playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
        if(( playlistExpander != null ) && ( playlistExpander.hasFailed() || playlistExpander.isRunning() )) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if( intent != null ) {
            final String	action = intent.getAction();
            if( ACTION_LOAD_NAME.equals( action ) ) {
                // LOADING is recorded before the filename is checked, so the isLoading queries
                // report the load at once.
                setStatus( PlaylistStatus.LOADING );
                final String	playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
                final long		maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS_NAME, DEFAULT_MAX_AGE_MILLISECS );

                if(( playlistFilename != null ) && ( !playlistFilename.equals( "" ) )) {
                    final Playlist	playlist = loadPlaylist( playlistFilename, maxAgeMillisecs );

                    // Cancellation wins over the result: if the cancelled flag or the loader or
                    // builder reports cancellation, CANCELLED_LOADING is sent even when a playlist
                    // was returned.
                    if( cancelled || ( playlistStore != null ) && ( playlistStore.isCancelled() ) ||
                            ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( playlistFilename, null );
                    } else if( playlist != null ) {
                        if( playlist != null ) {
                            final Intent	bintent = new Intent();

                            bintent.setAction( BROADCAST_PLAYLIST_LOADED_ACTION_NAME );
                            bintent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist changes only on a successful load, so a failed or
                            // stale load keeps the previous playlist.
                            currentPlaylist = playlist;
                            bintent.putExtra( EXTRA_FILENAME, playlistFilename );
                            bintent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylist.id );
                            broadcaster.sendBroadcast( bintent );
                        }
                    } else {
                        final Intent	bintent = new Intent();

                        bintent.setAction( BROADCAST_PLAYLIST_NOT_LOADED_ACTION_NAME );
                        bintent.addCategory( Intent.CATEGORY_DEFAULT );
                        // Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING (also when
                        // the loader reported failure without an exception).
                        bintent.putExtra( EXTRA_STATUS_NAME, status.name() );
                        bintent.putExtra( EXTRA_FILENAME, playlistFilename );
                        broadcaster.sendBroadcast( bintent );
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( playlistFilename, null );
                }
            } else if( ACTION_EXPAND_NAME.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist	playlist = null;

                // Expanding needs a current playlist; without one the error broadcast carries
                // neither filename nor id.
                if( currentPlaylist != null ) {
                    final String	currentPlaylistId = currentPlaylist.id;

                    // The four resource ids default to 0 when their extras are missing.
                    final int		filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int		titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int		descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int		trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String 	filename = intent.getStringExtra( EXTRA_FILENAME );
                    // saveAfterExpanding is false for an empty filename or a missing flag. A null
                    // filename still passes this test, and savePlaylist then records ERROR_SAVING.
                    final boolean	saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING_NAME, false );

                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, currentPlaylist.id );
                        return;
                    } else if( currentPlaylist != null ) {
                        final Resources	resources = getResources();

                        if( resources != null ) {
                            // The builder starts from the current playlist's id and folder, copies
                            // its name, description, category and type, then adds tracks from four
                            // parallel string-array resources; build returns a new playlist.
                            playlistExpander = new PlaylistBuilder( currentPlaylist.id, currentPlaylist.folder );
                            if( playlistExpander != null ) {
                                final String[]	files = resources.getStringArray( filesResId );
                                final String[]	titles = resources.getStringArray( titlesResId );
                                final String[]	descriptions = resources.getStringArray( descriptionsResId );
                                final String[]	trackTypes = resources.getStringArray( trackTypesResId );

                                playlistExpander.name = currentPlaylist.name;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.type = currentPlaylist.type;
                                playlist = playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    // Success needs a built playlist and a builder that was not cancelled while
                    // adding tracks.
                    if(( !(( playlistExpander != null ) && ( playlistExpander.isCancelled() )) ) && ( playlist != null )) {
                        setStatus( PlaylistStatus.EXPANDED );
                        // Receives the expanded playlist; currentPlaylist is replaced with it
                        // just below.
                        AudioService.onPlaylistExpanded( playlist );
                        if( playlist != null ) {
                            final Intent	bintent = new Intent();

                            bintent.setAction( BROADCAST_PLAYLIST_EXPANDED_ACTION_NAME );
                            bintent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = playlist;
                            bintent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylist.id );
                            broadcaster.sendBroadcast( bintent );
                        }
                        // The save records its own status (SAVING, then SAVED or ERROR_SAVING)
                        // after EXPANDED, and the return skips nothing else.
                        if( saveAfterExpanding ) {
                            savePlaylist( playlist, filename );
                            return;
                        }
                    } else {
                        // Cancellation and failure are told apart only by the builder's own
                        // cancelled state.
                        if(( playlistExpander != null ) && ( playlistExpander.isCancelled() )) {
                            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                            broadcastError( null, currentPlaylistId );
                        } else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, currentPlaylistId );
                        }
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if( ACTION_SAVE_NAME.equals( action ) ) {
                // savePlaylist sets SAVING again and does the null and empty checks on the
                // filename and current playlist.
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( currentPlaylist, filename );
            } else if( ACTION_CANCEL_NAME.equals( action ) ) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    // Called every time a client starts the service by using startService(Intent). 
    // Arguments supplied by the client are provided in the start Intent parameter.
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        if( intent != null ) {
            final String	action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy with an earlier intent.
            if( ACTION_CANCEL_NAME.equals( action ) ) {
                cancelled = true;
                if( playlistStore != null ) playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                if( playlistExpander != null ) playlistExpander.cancel();
                // stopSelf ends the service, and onDestroy then repeats the cancellation of any
                // running loader or builder.
                stopSelf();
            }
        }
    	// The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
    	// where its branch does nothing.
    	return( super.onStartCommand( intent, flags, startId ) ); 
    }

}
