package com.ZennoNix;

/**
 * One entry of the download cache ({@link AudioCacheMap}), under its key, the track's URI:
 * {@link #saved} is true while the downloaded file is kept, {@link #fileName} names that file in
 * the cache directory, {@link #state} is the item's {@link CacheState} and {@link #progress} its
 * stored playback position. Screens read the fields directly.
 */
public class CacheItem
{
   /**
    * Download states (QUEUED to DOWNLOADED, READY, CANCELLED, ERROR) and play states (PLAYING,
    * STREAMING, PAUSED, STOPPED) of an item. Only name() is stored and broadcast.
    */
   public enum CacheState
   {
      NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
   }

   public boolean saved;
   public String fileName = "";
   public CacheState state = CacheState.NONE;
   public int progress;

   /**
    * A new item with nothing saved, for keys that are not in the cache.
    */
   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
