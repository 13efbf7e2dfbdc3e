/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast whose action starts with getActionPrefix(). onHandleIntent
 * dispatches on the action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources, and SAVE and save-after-expand go through
 * savePlaylist. Every state change passes through updateStatus, which stores the status in the
 * instance field and in shared preferences, so the static readStatus helpers can query progress
 * from any ContextWrapper. CANCEL is intercepted in onStartCommand on the main thread, so it can
 * flag the loader and builder that the worker thread is using.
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

public class Audio487200_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared with getCurrentPlaylist/setCurrentPlaylist; onHandleIntent replaces it
   * only after a successful LOAD or EXPAND.
   */
  private static Playlist currentPlaylist;
  /**
   * Holds the loader from the most recent load or save; volatile because onStartCommand and
   * onDestroy read it on the main thread while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by CANCEL and never cleared here, so any later LOAD or EXPAND handled by the same instance
   * ends as cancelled; SAVE does not check it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio487200_PlaylistManager()
  {
    super("Audio487200_PlaylistManager");
  }

  /**
   * Extras are added only when non-null; the STATUS extra carries whatever updateStatus stored
   * just before, so callers must update the status first.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * A maximum age of 0 disables the staleness check in loadPlaylist, which applies only to a
   * positive limit; without this extra, onHandleIntent would default to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.ZennoNix.Audio487200.PlaylistManager.action.LOAD", null, context, Audio487200_PlaylistManager.class);
    intent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the file passes
   * the age check; otherwise returns null with the status set to STALE, ERROR_LOADING, NOT_FOUND,
   * or left at LOADING after a cancel. Example: with a 86400000 ms limit and a timestamp 90000000
   * ms before now, age exceeds the limit, so the status becomes STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.fileTask = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.fileTask != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the load, so the time spent loading does not add to the file's age.
        long now = System.currentTimeMillis();
        this.fileTask.load(this, fileName);
        if ((!this.fileTask.isCancelled()) && (!this.fileTask.hasFailed()))
        {
          long age = now - this.fileTask.timestamp;
          // with a positive maximum age, files from the future or older than the limit are stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            updateStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.fileTask.getPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent stores the playlist in
          // currentPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.fileTask.hasFailed())
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled loader returns null with the status still LOADING; a failed one sets
        // ERROR_LOADING. onHandleIntent then reports cancellation or PLAYLIST_NOT_LOADED.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch has to stay above the IOException one, because FileNotFoundException is a
        // subclass of it.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      updateStatus(errorStatus);
    }
    return playlist;
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    // The preference file name is the action prefix without its trailing dot,
    // "com.ZennoNix.Audio487200.PlaylistManager". readStatus must use the same name.
    SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so readStatus sees the new value once this returns;
        // blocking is acceptable on the worker thread.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
    // broadcast, as does an IOException during the write.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Replaces fileTask, so a CANCEL during a save targets this saver; onDestroy leaves it alone
      // while the status is SAVING.
      this.fileTask = new Playlist.PlaylistLoader(playlist);
      if (this.fileTask == null)
        return;
      try
      {
        this.fileTask.save(this, fileName);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  public static String getActionPrefix()
  {
    // Actions and broadcasts are this prefix plus a suffix; the trailing dot is dropped to form
    // the preference file name.
    return "com.ZennoNix.Audio487200.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no STATUS key exists; valueOf needs the stored string to be a constant
   * name, which updateStatus guarantees by writing name().
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void updateStatus(PlaylistStatus playlistStatus)
  {
    // The field is set first, so broadcasts sent right after this call carry the new status even
    // though the preference write comes second.
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager; the service lifecycle runs onCreate before any
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while saving, so a save in progress can finish writing; the
    // builder is cancelled whenever it is pending or running.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileTask != null) && ((this.fileTask.isPending()) || (this.fileTask.isRunning())))
      this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action))
    {
      // LOADING is stored before the name is checked, so observers see a status change even when
      // the request is rejected.
      updateStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.ZennoNix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else
      {
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked first, so a playlist that finished loading is discarded and
        // currentPlaylist is left unchanged once a cancel has arrived.
        if ((this.cancelled) || ((this.fileTask != null) && (this.fileTask.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          // Covers STALE, NOT_FOUND, ERROR_LOADING and a missing result; the STATUS extra tells
          // receivers which of these happened.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.ZennoNix.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.ZennoNix.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
    }
    else if ((getActionPrefix() + "action.EXPAND").equals(action))
    {
      updateStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = currentPlaylist;
      // EXPAND needs a playlist already in currentPlaylist, from a LOAD or setCurrentPlaylist.
      if (sourcePlaylist == null)
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // All four resource ids must be supplied; the default 0 is not a valid resource id for
      // getStringArray.
      int filesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.ZennoNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // Only an empty name disables saving; a null name still reads the flag, and savePlaylist
      // then ends in ERROR_SAVING.
      if (!"".equals(fileName))
        saveAfterExpanding = intent.getBooleanExtra("com.ZennoNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The builder is stored in the field before building, so onStartCommand and onDestroy
          // can cancel it mid-build.
          this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder playlistExpander = this.expander;
            // Metadata comes from the source playlist; only the tracks come from the resource
            // arrays.
            playlistExpander.description = sourcePlaylist.description;
            playlistExpander.category = sourcePlaylist.category;
            playlistExpander.author = sourcePlaylist.author;
            playlistExpander.artwork = sourcePlaylist.artwork;
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancelled builder discards any built result and reports with the id of the source
      // playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (expandedPlaylist != null)
      {
        updateStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.ZennoNix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs after the PLAYLIST_EXPANDED broadcast and moves the status on to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);
      }
      else
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ((getActionPrefix() + "action.SAVE").equals(action))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports ERROR_SAVING.
      savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ZennoNix.PlaylistManager.extra.FILENAME"));
    }
    // action.CANCEL is handled in onStartCommand
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while onHandleIntent may be busy, which is why the loader and
    // builder are flagged directly. The CANCEL intent still goes to super, which queues it, but
    // onHandleIntent has no branch for it.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileTask != null)
        this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
