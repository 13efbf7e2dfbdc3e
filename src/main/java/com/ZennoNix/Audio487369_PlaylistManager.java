/*
 * Runs playlist jobs for the app as an IntentService, so the LOAD, EXPAND and SAVE intents are
 * handled one at a time on its worker thread in onHandleIntent. A CANCEL intent is caught earlier,
 * in onStartCommand on the main thread, which sets flags and marks the active loader or builder
 * cancelled so that the running job notices when it finishes. Each step goes through setStatus,
 * which writes the volatile field and also the "STATUS" preference, so the static readStatus
 * helpers can query progress from any context. Results go out as local broadcasts, and the static
 * currentPlaylist is both the output of a load or expand and the input of later EXPAND and SAVE
 * jobs.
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

public class Audio487369_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread but read on the main thread in onDestroy, hence volatile;
	 * broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so that it outlives a single service instance; it is replaced only by
	 * setCurrentPlaylist or by a successful load or expand broadcast.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by CANCEL and checked by the worker between steps.
	 */
	private volatile boolean cancelled;

	public Audio487369_PlaylistManager() {
		super("Audio487369_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the stored playlist is
	 * accepted however old it is, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ZennoNix.Audio487369.PlaylistManager.action.LOAD", null, context,
                Audio487369_PlaylistManager.class);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}

	
	/**
	 * Null or empty arguments give ERROR_SAVING with no write; otherwise the playlist is wrapped
	 * in a loader, written, and reported as SAVED, with an IOException turning into ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is
	 * fresh; every other outcome returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load changes no status here; onHandleIntent reports it as
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86400000 and a timestamp two days old, age is 172800000, which
					// exceeds maxAge and gives STALE; a timestamp in the future gives a negative
					// age and is also STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit writes synchronously, so the preference matches the field before the next step
		// runs.
		saveStatus("STATUS", value);
	}
	
	
	private void saveStatus(String name, PlaylistStatus value) {
		// TAG is the preferences file name; mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sp = getSharedPreferences(TAG, 0);
		if (sp == null) {
			return;
		}
		
	    SharedPreferences.Editor editor = sp.edit();
	    if (editor != null) {
	    	editor.putString(name,  value.name());
		    editor.commit();
	    }
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(TAG, 0);
		if (sp != null && sp.contains("STATUS")) {
			String name = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Matches the start of the action and broadcast strings, but not of the extra keys, which
	 * start with "com.ZennoNix.PlaylistManager.extra.".
	 */
	public static String getActionPrefix() {
		return TAG + ".";
	}
	
// Events
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, which is the
		// only way a cancel can reach a running job; the CANCEL intent is still queued afterwards
		// and does nothing there.
		if (intent != null && "com.ZennoNix.Audio487369.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not abandoned halfway; a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if ("com.ZennoNix.Audio487369.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
			// When the extra is absent the default of 86400000 ms allows a playlist up to 24 hours
			// old.
			long maxAgeMillis = intent.getLongExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because a cancel can arrive mid-load; it wins even over a
			// loaded playlist, and an expander left cancelled by an earlier EXPAND job also
			// counts.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			}
			else {
				// The STATUS extra tells receivers why nothing was loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent notLoaded = new Intent();
				notLoaded.setAction("com.ZennoNix.Audio487369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
				notLoaded.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoaded);
			}
		}
		else if ("com.ZennoNix.Audio487369.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so a later change to the static field does not affect this
			// job.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = sourcePlaylist.id;
			int filesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving; a null filename passes this test and is then
			// rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterwards = "".equals(filename) ? false : 
									intent.getBooleanExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The builder receives the source playlist's arrays before addTracks is
						// given the resource arrays.
						expander.files = sourcePlaylist.files;
						expander.descriptions = sourcePlaylist.descriptions;
						expander.titles = sourcePlaylist.titles;
						expander.trackTypes = sourcePlaylist.trackTypes;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during building discards the result even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				// The save runs only after EXPANDED has been broadcast, so status then moves on to
				// SAVING and SAVED or ERROR_SAVING.
				if (saveAfterwards) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		}
		else if ("com.ZennoNix.Audio487369.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the filename
			// is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.ZennoNix.Audio487369.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
// Broadcast methods
	
	private void broadcastError(String filename, String playlistId) {
		// The ERROR broadcast carries the current status so receivers can tell which step failed;
		// the filename and playlist id are added only when non-null.
		Intent intent = new Intent();
		intent.setAction("com.ZennoNix.Audio487369.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("com.ZennoNix.Audio487369.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Storing it here makes the loaded playlist the source for later EXPAND and SAVE jobs.
		currentPlaylist = playlist;
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("com.ZennoNix.Audio487369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the source, so a following SAVE writes the expanded
		// version.
		currentPlaylist = playlist;
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ZennoNix.Audio487369.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Serves as the preferences file name and as the prefix of the action and broadcast strings.
	 */
	private static final String TAG = "com.ZennoNix.Audio487369.PlaylistManager";

}
