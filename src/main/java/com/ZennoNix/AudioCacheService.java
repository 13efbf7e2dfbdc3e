/*
 * Runs the audio cache as an Android service that keeps one in-memory AudioCacheMap for the
 * current cache file and does its heavy work by starting other services by intent: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Four inner receivers take those
 * services' local broadcasts, update the map and shared state, and re-announce results under
 * PACKAGE + BROADCAST_* actions. The fields currentFile, savingFile, loadingFile,
 * pendingDownloads, activeDownloads and the change and save timestamps tie the flows together.
 * Each download start raises activeDownloads and keeps the service in the foreground. Each
 * finished, cancelled or failed download lowers it, and at zero the service saves if anything
 * changed and leaves the foreground. A static name-to-map registry lets cache maps be looked up by
 * file name.
 */
package com.ZennoNix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call the CacheRequest methods
 * directly. Started clients send actions that onStartCommand handles.
 */
public class AudioCacheService extends Service implements CacheRequest
{
   /**
    * Reacts to FileDownloader broadcasts. It acts on a key only when the broadcast names the
    * current cache file, or when the key already has an entry in the current map. A broadcast can
    * also count when its key is still pending.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         final String filename = intent.getStringExtra("com.ZennoNix.extra.AUDIO_CACHE_FILENAME");
         // enqueueDownload puts currentFile into AUDIO_CACHE_FILENAME, so this is true for
         // downloads started while the same cache file is active. A missing filename extra makes
         // it false.
         boolean current = filename != null && filename.equals(currentFile);

         if ("com.ZennoNix.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null && from.length() > 0 && (current || cache.isCached(from)))
            {
               String to = intent.getStringExtra(EXTRA_TO_PATH);
               cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
               // Recording the key here lets a later DOWNLOADED, CANCELLED or ERROR broadcast
               // recognise it and lower activeDownloads. pendingDownloads is a set, so a repeated
               // DOWNLOADING broadcast adds nothing.
               addPendingDownload(from);
               sendTransactionUpdate(PACKAGE + BROADCAST_DOWNLOADING, from, to);
            }
         }

         if ("com.ZennoNix.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null && from.length() > 0)
            {
               if (current || cache.isCached(from))
               {
                  String to = intent.getStringExtra(EXTRA_TO_PATH);
                  // setSaved comes before the status change. The status change fires
                  // cacheStatusListener, which stamps lastChangeTime, so the saveIfChanged below
                  // sees the map as changed.
                  cache.setSaved(from, true);
                  cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                  // The PendingIntent given to enqueueDownload travels through the downloader and
                  // is fired once the file is in place. If it was cancelled meanwhile, the
                  // CanceledException is swallowed and nothing plays.
                  if (intent.getBooleanExtra("com.ZennoNix.extra.AUTOPLAY", false))
                  {
                     final PendingIntent autoplay = intent.getParcelableExtra("com.ZennoNix.extra.AUTOPLAY_INTENT");
                     if (autoplay != null)
                     {
                        try
                        {
                           autoplay.send();
                        }
                        catch (PendingIntent.CanceledException ignored)
                        {
                        }
                     }
                  }

                  // This must be read before the key is removed from pendingDownloads on the next
                  // lines, because isPendingDownload would return false afterwards.
                  final boolean update = current || isPendingDownload(from);
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(from);
                     // An empty set is replaced by null. isPendingDownload then short-circuits on
                     // the null check, and addPendingDownload creates a new set on the next use.
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  sendTransactionUpdate(PACKAGE + BROADCAST_DOWNLOADED, from, to);
                  if (update)
                  {
                     // The counter is clamped at zero so extra terminal broadcasts cannot push it
                     // negative. For example, two downloads started give 2. The first DOWNLOADED
                     // leaves 1 and the notification stays. The second gives 0, which starts a
                     // save if anything changed and removes the foreground notification.
                     if (--activeDownloads <= 0)
                     {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                     }
                  }
               }

               // This also runs when the key was found in the current map above. In that case both
               // the current map and the other file's map are updated.
               if (!current)
               {
                  // Downloaded for another cache file: let the updater record it there
                  String to = intent.getStringExtra(EXTRA_TO_PATH);
                  if (filename != null && filename.length() > 0 &&
                      from != null && from.length() > 0 &&
                      to != null && to.length() > 0)
                  {
                     // All extras of the downloader broadcast are copied first. The three explicit
                     // putExtra calls follow, so they override any extras with the same names.
                     Intent update = new Intent("com.ZennoNix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                     if (intent != null)
                        update.putExtras(intent.getExtras());
                     update.putExtra("com.ZennoNix.extra.AUDIO_CACHE_FILENAME", filename);
                     update.putExtra("com.ZennoNix.extra.KEY", from);
                     update.putExtra("com.ZennoNix.extra.PATH", to);
                     ContextCompat.startForegroundService(AudioCacheService.this, update);
                  }
               }
            }
            return;
         }

         // Only updates the notification. The content text is the last path segment of the target
         // path, and the shared builder keeps that text for later builds.
         if ("com.ZennoNix.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null && from.length() > 0 && (current || cache.isCached(from)))
            {
               long progress = intent.getLongExtra("com.ZennoNix.extra.PROGRESS_BYTES", 0);
               long total = intent.getLongExtra("com.ZennoNix.extra.TOTAL_BYTES", 0);
               String description = "";
               String path = intent.getStringExtra(EXTRA_TO_PATH);
               if (path != null)
                  description = extractFileName(path);

               // The same builder and the same notification id as startForeground are used, so the
               // ongoing foreground notification itself shows the progress bar rather than a
               // second notification.
               Notification notification = getNotificationBuilder()
                  .setContentText(description)
                  .setProgress((int) total, (int) progress, false)
                  .build();
               notificationManager.notify(R.id.audio_download_notification, notification);
            }
            return;
         }

         // Unlike DOWNLOADED, no transaction broadcast is sent here. Only the status change goes
         // out, through cacheStatusListener.
         if ("com.ZennoNix.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null && from.length() > 0 && (current || cache.isCached(from)))
            {
               cache.setStatus(from, CacheItem.CacheState.CANCELLED);
               boolean update = current || isPendingDownload(from);
               if (update)
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(from);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }
                  if (--activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
            return;
         }

         // Unlike the other actions, a key that is only pending also counts here, for example one
         // whose entry is not in the current map. Such a key still releases its share of
         // activeDownloads.
         if ("com.ZennoNix.FileDownloader.broadcast.ERROR".equals(action))
         {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null && from.length() > 0 && (current || cache.isCached(from) || isPendingDownload(from)))
            {
               // The status is written only when the key belongs to the current map or file. A key
               // that is only pending gets the error broadcast and the counter update.
               if (current || cache.isCached(from))
                  cache.setStatus(from, CacheItem.CacheState.ERROR);
               String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
               // A downloader message is forwarded in EXTRA_FILE of the outgoing ERROR broadcast.
               // Without a message, broadcastError sends an empty EXTRA_FILE.
               if (error != null && error.length() > 0)
               {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction(PACKAGE + BROADCAST_ERROR);
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra(EXTRA_FILE, error);
                  broadcastManager.sendBroadcast(errorIntent);
               }
               else
                  broadcastError();

               boolean update = current || isPendingDownload(from);
               if (update)
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(from);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }
                  if (--activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }

   /**
    * Handles the outcome of a save started by startSaving. It reacts only to the file named in
    * savingFile, so results for other files are ignored. Every outcome clears savingFile and then
    * loads queuedFile if one is set.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("com.ZennoNix.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFile))
            {
               // lastSaveTime is stamped with the moment the save started. Changes made after this
               // time count as unsaved again.
               lastSaveTime = saveStartTime;
               Intent saved = new Intent();
               saved.setAction(PACKAGE + BROADCAST_SAVED);
               saved.addCategory(Intent.CATEGORY_DEFAULT);
               saved.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(saved);
               // startSaving refuses a filename equal to savingFile. Clearing it lets the same
               // file be saved again.
               savingFile = "";
               if (queuedFile != null && queuedFile.length() > 0)
               {
                  // loadFile clears queuedFile itself when it starts that load. The assignment
                  // after it still empties queuedFile when loadFile skipped because the same file
                  // was already loading.
                  loadFile(queuedFile);
                  queuedFile = "";
               }
            }
            return;
         }

         if ("com.ZennoNix.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFile))
            {
               broadcastCancelled(filename);
               savingFile = "";
               if (queuedFile != null && queuedFile.length() > 0)
               {
                  loadFile(queuedFile);
                  queuedFile = "";
               }
            }
            return;
         }

         if ("com.ZennoNix.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFile))
            {
               broadcastError();
               savingFile = "";
               if (queuedFile != null && queuedFile.length() > 0)
               {
                  loadFile(queuedFile);
                  queuedFile = "";
               }
            }
         }
      }
   }

   /**
    * Handles loader results in two modes. With MERGE_AND_DELETE, another cache file was loaded to
    * be folded into the current map. Without it, a load requested for the current file has
    * finished.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("com.ZennoNix.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.length() > 0)
            {
               boolean merge = intent.getBooleanExtra("com.ZennoNix.extra.MERGE_AND_DELETE", false);
               if (merge)
               {
                  // This returns true only when a map is registered under filename and filename is
                  // not the current file. Only then is the change stamped and LOADED broadcast.
                  if (finishMergeAndDelete(AudioCacheService.this, filename))
                  {
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                  }
               }
               else
               {
                  // A LOADED for any file other than currentFile is ignored. Calling
                  // setCurrentFile with merge true adopts the map registered under the name. If
                  // that map differs from the in-memory one, the in-memory entries are merged into
                  // it.
                  if (filename.equals(currentFile))
                  {
                     setCurrentFile(filename, true);
                     if (filename.equals(queuedFile))
                        queuedFile = "";
                     lastChangeTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                     loadingFile = "";
                  }
               }
            }
            return;
         }

         if ("com.ZennoNix.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFile))
            {
               broadcastCancelled(filename);
               loadingFile = "";
            }
            return;
         }

         // In merge mode, a missing file is flagged in preferences so later mergeAndDelete calls
         // for that name return at once. In normal mode, an error is broadcast only for the file
         // being loaded.
         if ("com.ZennoNix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean merge = intent.getBooleanExtra("com.ZennoNix.extra.MERGE_AND_DELETE", false);
            if (merge)
            {
               markNotFound(AudioCacheService.this, filename);
            }
            else
            {
               if (filename != null && filename.equals(loadingFile))
               {
                  broadcastError();
                  loadingFile = "";
               }
            }
            return;
         }

         // Errors in merge mode produce no broadcast and change no state.
         if ("com.ZennoNix.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean merge = intent.getBooleanExtra("com.ZennoNix.extra.MERGE_AND_DELETE", false);
            if (!merge && filename != null && filename.equals(loadingFile))
            {
               broadcastError();
               loadingFile = "";
            }
         }
      }
   }

   /**
    * Handles results from AudioCacheUpdater, which records a download in a cache file other than
    * the current one. DOWNLOADED is broadcast whenever the key is non-empty. Only a key still in
    * pendingDownloads lowers activeDownloads.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         if ("com.ZennoNix.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String from = intent.getStringExtra("com.ZennoNix.extra.KEY");
            if (from != null && from.length() > 0)
            {
               String to = intent.getStringExtra("com.ZennoNix.extra.PATH");
               final boolean autoplay = intent.getBooleanExtra("com.ZennoNix.extra.AUTOPLAY", false);
               if (autoplay)
               {
                  final PendingIntent pending = intent.getParcelableExtra("com.ZennoNix.extra.AUTOPLAY_INTENT");
                  if (pending != null)
                  {
                     try
                     {
                        pending.send();
                     }
                     catch (PendingIntent.CanceledException ignored)
                     {
                     }
                  }
               }

               // If the key was also in the current map, the DOWNLOADED branch of
               // FileDownloaderReceiver has already removed it and lowered the counter.
               // isPendingDownload is then false, so the counter is not lowered twice. If the key
               // was not in the map, it is still pending and is released here.
               boolean update = isPendingDownload(from);
               if (update)
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(from);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }
                  sendTransactionUpdate(PACKAGE + BROADCAST_DOWNLOADED, from, to);
                  if (--activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
               else
               {
                  sendTransactionUpdate(PACKAGE + BROADCAST_DOWNLOADED, from, to);
               }
            }
            return;
         }

         // Cancellation and error from the updater only release a pending key and the counter. No
         // broadcast is sent and no map entry is touched.
         if ("com.ZennoNix.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
            final String key = intent.getStringExtra("com.ZennoNix.extra.KEY");
            if (key != null && key.length() > 0)
            {
               final boolean update = isPendingDownload(key);
               if (update)
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }
                  if (--activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
            return;
         }

         if ("com.ZennoNix.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            final String key = intent.getStringExtra("com.ZennoNix.extra.KEY");
            if (key != null && key.length() > 0)
            {
               final boolean update = isPendingDownload(key);
               if (update)
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }
                  if (--activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }

   //==============================================================================================
   // Constants
   //

   private static final String PACKAGE = "com.ZennoNix";
   /**
    * SharedPreferences file that holds the not-found flags.
    */
   private static final String PREFS = "AudioCacheService";
   /**
    * Prefix of the flag keys; the key for a file is this prefix followed by the cache file name. A
    * flag is set when a merge load finds no file, or after a merged file has been deleted.
    */
   private static final String PREF_NOT_FOUND = "notfound_";

   //==============================================================================================
   // Cache size constants
   //

   private static final int DEFAULT_CAPACITY = 1024;

   /**
    * Capacity passed to every AudioCacheMap this service creates.
    */
   static int defaultCapacity()
   {
      return DEFAULT_CAPACITY;
   }

   //==============================================================================================
   // Static variables
   //

   private static Map<String, AudioCacheMap> caches;

   //==============================================================================================
   // Service implementation
   //

   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // The channel has to exist on API 26 and later before a notification can use the
      // "audio_cache" id that getNotificationBuilder sets. It is low importance, hidden on the
      // lock screen and has no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         final String channelId = "audio_cache";
         CharSequence channelName = getString(R.string.audio_manager_notification_channel);
         int importance = NotificationManager.IMPORTANCE_LOW;

         NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);

         notificationManager.createNotificationChannel(channel);
      }

      // The field initialiser already builds a map. It is replaced here only when null or equal to
      // the EMPTY map.
      if (cache == null || cache == AudioCacheMap.EMPTY)
         cache = new AudioCacheMap(defaultCapacity(), deleteListener);

      // Attaching the listener makes every status change stamp lastChangeTime and broadcast
      // STATUS_CHANGE.
      cache.statusListener = cacheStatusListener;

      // Each receiver is registered only while its field is null. onDestroy unregisters it and
      // nulls the field, so each receiver is registered at most once per lifetime.
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ZennoNix.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.ZennoNix.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.ZennoNix.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.ZennoNix.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.ZennoNix.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, filter);
      }

      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ZennoNix.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.ZennoNix.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.ZennoNix.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            broadcastManager.registerReceiver(saverReceiver, filter);
            // savingFile has no field initialiser, so it is set to "" here along with the saver
            // receiver's registration.
            savingFile = "";
         }
      }

      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ZennoNix.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.ZennoNix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.ZennoNix.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.ZennoNix.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
         {
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
         }
      }

      if (updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ZennoNix.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.ZennoNix.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.ZennoNix.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null)
            broadcastManager.registerReceiver(updaterReceiver, filter);
      }
   }

   /**
    * Every branch returns START_NOT_STICKY, so the system does not restart the service on its own
    * after killing it. START and SET_ITEM only make sure the service is running.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action = intent.getAction();
      if (action.equals("com.ZennoNix.AudioCache.action.START"))
         return START_NOT_STICKY;

      if (action.equals("com.ZennoNix.AudioCache.action.SAVE_CACHE"))
      {
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // An empty or missing filename falls back to currentFile. If both are empty, startSaving
         // ignores the request.
         if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            filename = currentFile;

         // For example, a change at t=1000 and a completed save that started at t=1500 make this
         // request a no-op.
         boolean changesOnly = intent.getBooleanExtra("com.ZennoNix.extra.ONLY_IF_CHANGED", false);
         // With ONLY_IF_CHANGED, nothing is written unless a change is newer than the start of
         // the last completed save.
         if (!changesOnly || hasUnsavedChanges())
            startSaving(filename, cache);

         return START_NOT_STICKY;
      }

      if (action.equals("com.ZennoNix.AudioCache.action.LOAD_CACHE"))
      {
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            filename = currentFile;

         // The same filename fallback as SAVE_CACHE applies. loadFile ignores an empty name and a
         // name already loading.
         loadFile(filename);
         return START_NOT_STICKY;
      }
      
      if (action.equals("com.ZennoNix.AudioCache.action.SET_ITEM"))
         return START_NOT_STICKY;

      if (action.equals("com.ZennoNix.AudioCache.action.DOWNLOAD"))
      {
         String from = intent.getStringExtra(EXTRA_FROM_URI);
         boolean overwrite = intent.getBooleanExtra("com.ZennoNix.extra.OVERWRITE", false);
         boolean autoplay = intent.getBooleanExtra("com.ZennoNix.extra.AUTOPLAY", false);
         PendingIntent autoplayIntent = intent.getParcelableExtra("com.ZennoNix.extra.AUTOPLAY_INTENT");

         // A missing FROM_URI gives a null key. enqueueDownload then briefly starts and ends the
         // foreground notification and returns false.
         enqueueDownload(from, overwrite, autoplay, autoplayIntent);

         return START_NOT_STICKY;
      }

      if (action.equals("com.ZennoNix.AudioCache.action.DELETE"))
      {
         String from = intent.getStringExtra(EXTRA_FROM_URI);
         if (from != null)
            deleteCachedFile(from);

         return START_NOT_STICKY;
      }

      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // A new ServiceBinder around this service is returned for each bind.
      return new ServiceBinder<>(this);
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      // Returning true asks the system to call onRebind rather than onBind when clients bind again
      // later.
      return true;
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }

   @Override
   public void onDestroy()
   {
      // The receivers are unregistered before the final save. The saver's result for that save is
      // no longer handled by this instance.
      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFile = "";
      }

      if (loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFile = "";
      }

      if (updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      // savingFile was just reset to "", so a save of currentFile that is already running does not
      // block this one.
      saveIfChanged();

      // The map may stay reachable through the static registry after the service is gone.
      // Detaching the listeners keeps it from calling back into this destroyed instance.
      if (cache != null)
      {
         cache.statusListener = null;
         cache.deleteListener = null;
      }
      cache = null;
      super.onDestroy();
   }

   //==============================================================================================
   // Variables
   //

   private String savingFile;
   /**
    * Name of the file whose load was last requested. loadFile uses it to drop repeated requests,
    * and loader results for other names are ignored.
    */
   private String loadingFile;
   /**
    * Cache file that the in-memory map belongs to. It is empty until switchCache or a LOADED
    * result sets it.
    */
   private String currentFile = "";
   /**
    * Name of a file to load once the running save ends. It is emptied whenever that load starts.
    */
   private String queuedFile = "";
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   private CacheRequest.StatusCallback statusListener;
   /**
    * Keys whose download was started or seen DOWNLOADING and has not yet finished, failed or been
    * cancelled. It is null whenever it would be empty.
    */
   private Set<String> pendingDownloads;
   /**
    * Stamped by every status change and by successful loads and merges.
    */
   private long lastChangeTime;
   /**
    * Set only when a save finishes, and then to that save's start time rather than to the current
    * time.
    */
   private long lastSaveTime;
   /**
    * For example, a change at t=1000, a save started at t=1500, another change at t=1700 and SAVED
    * arriving at t=2000 give lastSaveTime 1500, which is less than 1700. The map still counts as
    * unsaved.
    */
   private long saveStartTime;
   /**
    * Number of downloads holding the foreground notification. It is raised in
    * startForegroundNotification and lowered, never below zero, by terminal broadcasts or
    * endForegroundNotification.
    */
   private int activeDownloads;
   /**
    * Maps report file deletions here. Success becomes a DELETED broadcast; failure becomes an
    * ERROR broadcast with a formatted message naming the path.
    */
   private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
   {
      @Override
      public void onFileDeleted(@NonNull String key, @NonNull String path, boolean success)
      {
         if (success)
            broadcastDeleted(key, path);
         else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
   };
   /**
    * Field initialisers run in textual order, so deleteListener is already set when this map is
    * built. Declaring it after this line would hand the map null.
    */
   private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

   //noinspection FieldCanBeLocal
   private NotificationManager notificationManager;
   /**
    * Created once and shared. Text set on it by one caller stays for later builds.
    */
   private NotificationCompat.Builder notificationBuilder;

   //==============================================================================================
   // Implementation
   //

   private CacheRequest.StatusCallback cacheStatusListener =
      new CacheRequest.StatusCallback()
      {
         // The timestamp makes saveIfChanged and ONLY_IF_CHANGED saves notice the change. The
         // broadcast carries the status name in EXTRA_STATUS and the key in EXTRA_FILE, and is
         // followed by the optional outside listener.
         @Override
         public void onStatusChanged(String key, CacheItem.CacheState status)
         {
            lastChangeTime = System.currentTimeMillis();
            sendCacheUpdate(BROADCAST_STATUS_CHANGE, status.name(), key);
            if (statusListener != null)
               statusListener.onStatusChanged(key, status);
         }
      };

   /**
    * The channel id "audio_cache" must match the channel created in onCreate on API 26 and later.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      if (notificationBuilder == null)
      {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }
      return notificationBuilder;
   }

   /**
    * The counter is raised before startForeground. Each call must be balanced by
    * endForegroundNotification on an early exit, or by a terminal broadcast for a started
    * download.
    */
   private void startForegroundNotification(Notification notification)
   {
      activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * It mirrors the receivers' release step but never triggers a save.
    */
   private void endForegroundNotification()
   {
      if (--activeDownloads <= 0)
      {
         activeDownloads = 0;
         stopForeground(true);
      }
   }

   /**
    * A backslash is looked for only when the path has no slash. For example, "a/b\c.mp3" gives
    * "b\c.mp3", "x\y.mp3" gives "y.mp3", and "song.mp3" is returned unchanged.
    */
   private static String extractFileName(@NonNull String fullPath)
   {
      if (fullPath == null)
         return "";

      int lastSlash = fullPath.lastIndexOf('/');
      if (lastSlash < 0)
         lastSlash = fullPath.lastIndexOf('\\');
      return lastSlash >= 0 ? fullPath.substring(lastSlash + 1) : fullPath;
   }

   /**
    * The set is created on first use because pendingDownloads is null whenever it would be empty.
    */
   private void addPendingDownload(@NonNull String key)
   {
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<>();
      pendingDownloads.add(key);
   }

   /**
    * A null key or an absent set gives false rather than an exception.
    */
   boolean isPendingDownload(@NonNull String key)
   {
      return pendingDownloads != null && key != null && pendingDownloads.contains(key);
   }

   /**
    * The action arrives already prefixed with PACKAGE, unlike sendCacheUpdate, which adds the
    * prefix itself.
    */
   private void sendTransactionUpdate(@NonNull String action, @NonNull String key, @NonNull String path)
   {
       Intent intent = new Intent();
      intent.setAction(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, key);
      intent.putExtra(EXTRA_TO_PATH, path);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * It returns false for an empty or null name without touching preferences.
    */
   private static boolean isNotFound(Context context, String filename)
   {
      if (filename != null && filename.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
         return prefs != null && prefs.getBoolean(PREF_NOT_FOUND + filename, false);
      }
      return false;
   }

   /**
    * A null map removes the name's entry, and an empty or null name is ignored. The registry is
    * static and created lazily as a ConcurrentHashMap, so getCache works from any thread in the
    * process.
    */
   public static void registerCache(String filename, AudioCacheMap cache)
   {
      if (filename != null && filename.length() > 0)
      {
         if (caches == null)
            caches = new ConcurrentHashMap<>();

         if (caches != null)
         {
            if (cache != null)
               caches.put(filename, cache);
            else
               caches.remove(filename);
         }
      }
   }

   /**
    * It returns null for an empty name, an unknown name, or before anything was registered.
    */
   public static AudioCacheMap getCache(String filename)
   {
      if (filename != null && filename.length() > 0 && caches != null)
         return caches.get(filename);
      return null;
   }

   /**
    * Folds a separately loaded cache file into the current one. The map registered under filename
    * receives the in-memory entries, becomes the service's map, and is registered under
    * currentFile. The merged file's stored copy is then deleted and flagged as not found, and its
    * registry entry is removed. It returns true only when such a map exists and filename is not
    * the current file.
    */
   private static boolean finishMergeAndDelete(AudioCacheService service, @NonNull String filename)
   {
      if (filename != null && filename.length() > 0 && !filename.equals(service.currentFile))
      {
         AudioCacheMap items = getCache(filename);
         if (items != null)
         {
            items.deleteListener = service.deleteListener;
            items.statusListener = service.cacheStatusListener;
            if (items != service.cache && service.cache != null)
               items.mergeFrom(service.cache);
            service.cache = items;
            registerCache(service.currentFile, service.cache);

            // The merged cache file is no longer needed
            File file = service.getFileStreamPath(filename);
            String path = file.getAbsolutePath();
            if (file.exists())
            {
               // The delete runs asynchronously and its result is ignored. The not-found flag
               // below is set either way.
               new DeleteFileTask(new DeleteFileTask.FileDeleteCallback()
               {
                  @Override
                  public void onDeleted(boolean success)
                  {
                  }
               }).execute(path);
            }

            markNotFound(service, filename);
            if (caches != null)
               caches.remove(filename);
            return true;
         }
      }

      return false;
   }

   private static void markNotFound(Context context, String filename)
   {
      if (filename != null && filename.length() > 0)
      {
         SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putBoolean(PREF_NOT_FOUND + filename, true);
               editor.apply();
            }
         }
      }
   }

   /**
    * With no registered map for filename, a fresh empty map (or, when merging, the current map) is
    * registered and the file is loaded.
    * The loader's LOADED broadcast comes back here with merge true, and then the registered map is
    * found.
    */
   private void setCurrentFile(String filename, boolean merge)
   {
      // When no map is registered under the name, the current map is kept if merging and a fresh
      // one is built otherwise. That map is registered under the name and a load is requested.
      // When a map is already registered, it becomes the in-memory map, taking over the listeners
      // and, when merging, the entries of the previous one.
      AudioCacheMap newCache = getCache(filename);
      if (newCache == null)
      {
         if (!merge || cache == null)
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
         cache.statusListener = cacheStatusListener;
         registerCache(filename, cache);
         loadFile(filename);
      }
      else
      {
         newCache.deleteListener = deleteListener;
         newCache.statusListener = cacheStatusListener;
         if (merge && cache != null && newCache != cache)
            newCache.mergeFrom(cache);
         cache = newCache;
      }
      currentFile = filename;
   }

   /**
    * Registering the map before starting the saver lets it be found by name through getCache. A
    * request for the file already being saved, an empty name or a null map is dropped.
    */
   private void startSaving(String filename, AudioCacheMap items)
   {
      if (filename != null && filename.length() > 0 &&
          items != null && !filename.equals(savingFile))
      {
         Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
         registerCache(filename, items);
         intent.putExtra(EXTRA_FILENAME, filename);
         savingFile = filename;
         // The start time, not the finish time, later becomes lastSaveTime, so changes made while
         // the save runs stay unsaved.
         saveStartTime = System.currentTimeMillis();
         ContextCompat.startForegroundService(AudioCacheService.this, intent);
      }
   }

   private boolean hasUnsavedChanges()
   {
      // Both stamps start at 0, so nothing counts as unsaved until the first status change or
      // load.
      return lastChangeTime > lastSaveTime;
   }

   private void saveIfChanged()
   {
      if (hasUnsavedChanges())
      {
         startSaving(currentFile, cache);
      }
   }

   /**
    * It saves without checking for changes, and is used when switching away from a named file.
    */
   private void saveCurrent()
   {
      registerCache(currentFile, cache);
      startSaving(currentFile, cache);
   }

   void loadFile(@NonNull String filename)
   {
      // A repeat request for the file already loading is ignored until the LOADED for currentFile
      // clears loadingFile.
      if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
      {
         Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
         intent.putExtra(EXTRA_FILENAME, filename);
         loadingFile = filename;
         startService(intent);
         if (filename.equals(queuedFile))
            queuedFile = "";
      }
   }

   //==============================================================================================
   // CacheRequest implementation
   //

   public String getCacheDirectory()
   {
      return cache != null ? cache.getDirectory() : "";
   }

   /**
    * Cases: an empty name or the current name does nothing. With a map and no current file yet,
    * the name is adopted and the existing entries are merged in. Otherwise the current file is
    * saved and a fresh map is set up and loaded for the new name. A null map skips the save and
    * also goes to the fresh-map path.
    */
   public void switchCache(@NonNull String filename)
   {
      if (filename.length() <= 0)
         return;

      if (cache != null)
      {
         if (filename.equals(currentFile))
            return;

         if (currentFile == null || currentFile.length() <= 0)
         {
            setCurrentFile(filename, true);
            return;
         }

         saveCurrent();
      }

      setCurrentFile(filename, false);
   }

   /**
    * Returns true when the download is already pending, the file is already present, or a download
    * was started. It returns false for a missing map or key, or when automatic downloads are off.
    * The foreground notification is started first and ended on every early return. For a started
    * download, the count stays raised until a terminal broadcast for the key arrives.
    */
   public boolean enqueueDownload(@NonNull String key, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent)
   {
      if (isPendingDownload(key))
         return true;

      startForegroundNotification(getNotificationBuilder().setContentText("").build());

      if (cache == null || key == null || key.length() <= 0)
      {
         endForegroundNotification();
         return false;
      }

      // If the map says downloaded but the file is gone from disk, this check falls through and
      // the file is downloaded again.
      if (!overwrite && cache.isDownloaded(key))
      {
         String path = cache.getPath(key);
         if (new File(path).exists())
         {
            cache.setStatus(key, CacheItem.CacheState.READY);
            broadcastAlreadyInCache(key, path);
            endForegroundNotification();
            return true;
         }
      }

      if (!CacheSettings.isAutoDownloadEnabled())
      {
         endForegroundNotification();
         return false;
      }

      cache.setStatus(key, CacheItem.CacheState.QUEUED);

      File dir = new File(cache.getDirectory());
      // The directory is created before the path is generated, and mkdirs does nothing when it
      // already exists.
      dir.mkdirs();

      String path = cache.generatePath(key);
      cache.setPath(key, path);

      Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
      intent.putExtra(EXTRA_FROM_URI, key);
      intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
      intent.putExtra("com.ZennoNix.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.ZennoNix.extra.AUTOPLAY", autoplay);
      // Passing currentFile lets the receivers recognise later broadcasts for this download as
      // current, even after switching to another cache file.
      intent.putExtra("com.ZennoNix.extra.AUDIO_CACHE_FILENAME", currentFile);
      intent.putExtra("com.ZennoNix.extra.TIMESTAMP", System.currentTimeMillis());

      if (autoplayIntent != null)
         intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", autoplayIntent);

      intent.putExtra("com.ZennoNix.extra.OVERWRITE", false);

      ArrayList<String> types = new ArrayList<>();
      // The downloader is told to reject text/html responses.
      types.add("text/html");

      intent.putStringArrayListExtra("com.ZennoNix.extra.UNACCEPTABLE_MIME_TYPES", types);

      startService(intent);
      // The key is marked pending only after the downloader has been started, and the
      // isPendingDownload check at the top stops repeat requests from raising the count again.
      addPendingDownload(key);
      return true;
   }

   public boolean downloadFile(@NonNull String key)
   {
      return enqueueDownload(key, false, false, null);
   }

   /**
    * A cancel request is sent only for QUEUED or DOWNLOADING items. The count and pending set are
    * released later, when the downloader's CANCELLED broadcast arrives.
    */
   public void cancelDownload(@NonNull String key)
   {
      if (cache == null || key == null || key.length() <= 0)
         return;

      CacheItem.CacheState status = cache.getStatus(key);

      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
      {
         Intent intent = new Intent("com.ZennoNix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
         intent.putExtra(EXTRA_FROM_URI, key);
         intent.putExtra("com.ZennoNix.extra.TIMESTAMP", System.currentTimeMillis());
         intent.putExtra("com.ZennoNix.extra.AUDIO_CACHE_FILENAME", currentFile);

         startService(intent);
      }
   }

   /**
    * Returns false when there is no map or key, automatic downloads are off, or the item is not
    * downloaded. Otherwise it returns true at once; the outcome of the asynchronous delete comes
    * later as a DELETED or ERROR broadcast.
    */
   public boolean deleteCachedFile(@NonNull final String key)
   {
      if (cache == null || key == null || key.length() <= 0)
         return false;

      if (!CacheSettings.isAutoDownloadEnabled())
         return false;

      if (!cache.isDownloaded(key))
         return false;

      final String path = cache.getPath(key);
      if (path != null && path.length() > 0)
      {
         File file = new File(path);
         if (file.exists())
         {
            // This callback runs after the asynchronous delete. The map is checked again because
            // onDestroy may have set it to null by then.
            DeleteFileTask.FileDeleteCallback callback = new DeleteFileTask.FileDeleteCallback()
            {
               @Override
               public void onDeleted(boolean success)
               {
                  if (success)
                  {
                     if (cache != null)
                     {
                        cache.setSaved(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                     }
                     broadcastDeleted(key, path);
                  }
                  else
                  {
                     broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                  }
               }
            };

            new DeleteFileTask(callback).execute(path);
         }
         else
         {
            // When the file is already gone, the entry is reset at once and no DELETED broadcast
            // is sent.
            cache.setSaved(key, false);
            cache.setStatus(key, CacheItem.CacheState.READY);
         }
      }

      return true;
   }

   /**
    * Asks the loader to load another cache file in merge mode. The result comes back to
    * AudioCacheLoaderReceiver, which calls finishMergeAndDelete or flags the file as not found.
    * Empty names, flagged names and the current file are skipped.
    */
   public void mergeAndDelete(@NonNull String merge)
   {
      if (merge.length() <= 0 || isNotFound(AudioCacheService.this, merge) || merge.equals(currentFile))
         return;

      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, merge);
      intent.putExtra("com.ZennoNix.extra.MERGE_AND_DELETE", true);
      startService(intent);
   }

   /**
    * This and the setters below forward to the current map. With no map the call is ignored.
    */
   public void setItemProgress(@NonNull String key, int progress)
   {
      if (cache != null)
         cache.setProgress(key, progress);
   }

   public void setProgressWithStatus(@NonNull String key, int progress, @NonNull CacheItem.CacheState status)
   {
      if (cache != null)
         cache.setProgressWithStatus(key, progress, status);
   }

   public void setItemStatus(@NonNull String key, @NonNull CacheItem.CacheState status)
   {
      if (cache != null)
         cache.setStatus(key, status);
   }

   public void setItemSaved(@NonNull String key, boolean saved)
   {
      if (cache != null)
         cache.setSaved(key, saved);
   }

   public boolean isItemCached(@NonNull String key)
   {
      return cache != null && cache.isCached(key);
   }

   public boolean isItemDownloaded(@NonNull String key)
   {
      return cache != null && cache.isDownloaded(key);
   }

   public CacheItem getItem(@NonNull String key)
   {
      // Without a map a CacheItem.empty() value is returned rather than null.
      return cache != null ? cache.getItem(key) : CacheItem.empty();
   }

   public String getItemFileName(@NonNull String key)
   {
      return cache != null ? cache.getFileName(key) : "";
   }

   public String getItemPath(@NonNull String key)
   {
      return cache != null ? cache.getPath(key) : "";
   }

   //==============================================================================================
   // Broadcasting events
   //

   private LocalBroadcastManager broadcastManager;

   /**
    * Action suffixes; each send prefixes them with PACKAGE.
    */
   private static final String BROADCAST_SAVED = ".AudioCache.broadcast.SAVED";
   private static final String BROADCAST_LOADED = ".AudioCache.broadcast.LOADED";
   private static final String BROADCAST_DOWNLOADING = ".AudioCache.broadcast.DOWNLOADING";
   private static final String BROADCAST_DOWNLOADED = ".AudioCache.broadcast.DOWNLOADED";
   private static final String BROADCAST_CANCELLED = ".AudioCache.broadcast.CANCELLED";
   private static final String BROADCAST_ERROR = ".AudioCache.broadcast.ERROR";
   private static final String BROADCAST_DELETED = ".AudioCache.broadcast.DELETED";
   private static final String BROADCAST_ALREADY_IN_CACHE = ".AudioCache.broadcast.ALREADY_IN_CACHE";
   private static final String BROADCAST_STATUS_CHANGE = ".AudioCache.broadcast.STATUS_CHANGE";

   private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
   private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
   private static final String EXTRA_TO_PATH  = PACKAGE + ".extra.TO_PATH";
   private static final String EXTRA_FILE = PACKAGE + ".extra.FILE";
   private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
   private static final String EXTRA_STATUS = PACKAGE + ".extra.STATUS";

   /**
    * Used for STATUS_CHANGE: message goes into EXTRA_STATUS and item into EXTRA_FILE.
    */
   private void sendCacheUpdate(String action, String message, String item)
   {
      Intent intent = new Intent();
      intent.setAction(PACKAGE + action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, message);
      intent.putExtra(EXTRA_FILE, item);
      broadcastManager.sendBroadcast(intent);
   }

   void broadcastLoaded(String filename)
   {
       Intent intent = new Intent();
      intent.setAction(PACKAGE + BROADCAST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   void broadcastCancelled(String filename)
   {
       Intent intent = new Intent();
      intent.setAction(PACKAGE + BROADCAST_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * It carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, unlike broadcastErrorMessage.
    */
   void broadcastError()
   {
       Intent intent = new Intent();
      intent.setAction(PACKAGE + BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILE, "");
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The key goes into EXTRA_FILE and the readable text into EXTRA_ERROR_MESSAGE.
    */
   void broadcastErrorMessage(String file, String message)
   {
       Intent intent = new Intent();
      intent.setAction(PACKAGE + BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_ERROR_MESSAGE, message);
      intent.putExtra(EXTRA_FILE, file);
      broadcastManager.sendBroadcast(intent);
   }

   void broadcastDeleted(String key, String path)
   {
       Intent intent = new Intent();
      intent.setAction(PACKAGE + BROADCAST_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, key);
      intent.putExtra(EXTRA_TO_PATH, path);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * This builds the same intent as sendTransactionUpdate does with the DOWNLOADED action.
    */
   void broadcastDownloaded(String key, String path)
   {
       Intent intent = new Intent();
      intent.setAction(PACKAGE + BROADCAST_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, key);
      intent.putExtra(EXTRA_TO_PATH, path);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sent by enqueueDownload when the file already exists and overwriting was not requested; the
    * extras match DOWNLOADED, so one handler can read both.
    */
   private void broadcastAlreadyInCache(String key, String path)
   {
       Intent intent = new Intent();
      intent.setAction(PACKAGE + BROADCAST_ALREADY_IN_CACHE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, key);
      intent.putExtra(EXTRA_TO_PATH, path);
      broadcastManager.sendBroadcast(intent);
   }
}
