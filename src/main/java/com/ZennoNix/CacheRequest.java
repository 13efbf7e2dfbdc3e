package com.ZennoNix;

/**
 * What AudioCacheService is to the screens that hold it: the download cache. Its
 * {@link StatusCallback} hears each change of an item's {@link CacheItem.CacheState}.
 */
public interface CacheRequest
{
   interface StatusCallback
   {
      void onStatusChanged(String key, CacheItem.CacheState status);
   }
}
