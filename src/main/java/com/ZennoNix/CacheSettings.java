package com.ZennoNix;

import android.os.Environment;

/**
 * The download cache's settings, read from the device: the cache lives on external storage
 * ({@link AudioCacheMap#getDirectory()}), so cached files count only while that storage can be
 * read ({@link #isCacheEnabled()}), and files are downloaded or deleted only while it can be
 * written ({@link #isAutoDownloadEnabled()}).
 */
public final class CacheSettings
{
   private CacheSettings()
   {
   }

   public static boolean isCacheEnabled()
   {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
   }

   public static boolean isAutoDownloadEnabled()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
}
