package com.ZennoNix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is no longer AudioCacheService's active
 * one. On com.ZennoNix.AudioCacheUpdater.action.SET_DOWNLOADED it takes the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one), marks KEY saved and
 * DOWNLOADED with its file at PATH, saves the file, and broadcasts
 * com.ZennoNix.AudioCacheUpdater.broadcast.SAVED or ERROR with all the extras it was given. It is
 * started as a foreground service and runs as one.
 */
public class AudioCacheUpdater extends IntentService
{
   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      AudioCacheSaver.startForeground(this);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (!"com.ZennoNix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
         return;

      String filename = intent.getStringExtra("com.ZennoNix.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.ZennoNix.extra.KEY");
      String result = "SAVED";
      try
      {
         AudioCacheMap map = AudioCacheService.getCache(filename);
         if (map == null)
         {
            try
            {
               map = AudioCacheLoader.load(this, filename);
            }
            catch (FileNotFoundException e)
            {
               map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
         }
         map.setSaved(key, true);
         map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
         map.setPath(key, intent.getStringExtra("com.ZennoNix.extra.PATH"));
         AudioCacheSaver.save(this, filename, map);
      }
      catch (IOException e)
      {
         result = "ERROR";
      }

      Intent broadcast = new Intent("com.ZennoNix.AudioCacheUpdater.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
