package com.ZennoNix;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a cache map for AudioCacheService: writes the map registered under FILENAME
 * ({@link AudioCacheService#getCache}) to that file in the app's files, then broadcasts
 * com.ZennoNix.AudioCacheSaver.broadcast.SAVED, ERROR, or CANCELLED when no map is registered,
 * with FILENAME. It is started as a foreground service and runs as one.
 */
public class AudioCacheSaver extends IntentService
{
   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   /**
    * Puts a service started with startForegroundService into the foreground, under the cache's
    * notification channel.
    */
   static void startForeground(Service service)
   {
      service.startForeground(R.id.audio_cache_notification,
         new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setShowWhen(false)
            .build());
   }

   /**
    * Writes the map to the file in the app's files.
    */
   static void save(Service service, String filename, AudioCacheMap map) throws IOException
   {
      OutputStream out = service.openFileOutput(filename, MODE_PRIVATE);
      try
      {
         map.write(out);
      }
      finally
      {
         out.close();
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      startForeground(this);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra("com.ZennoNix.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCache(filename);
      String result = "SAVED";
      if (map == null)
         result = "CANCELLED";
      else
      {
         try
         {
            save(this, filename, map);
         }
         catch (IOException e)
         {
            result = "ERROR";
         }
      }

      Intent broadcast = new Intent("com.ZennoNix.AudioCacheSaver.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.ZennoNix.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
