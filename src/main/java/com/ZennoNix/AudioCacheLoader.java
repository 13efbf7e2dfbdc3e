package com.ZennoNix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache map file (FILENAME, in the app's files) for AudioCacheService: registers the map
 * read from it with {@link AudioCacheService#registerCache} under that name, then broadcasts
 * com.ZennoNix.AudioCacheLoader.broadcast.LOADED, or FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   /**
    * Reads the map of the file in the app's files; FileNotFoundException when there is none.
    */
   static AudioCacheMap load(Context context, String filename) throws IOException
   {
      InputStream in = context.openFileInput(filename);
      try
      {
         return AudioCacheMap.read(in);
      }
      finally
      {
         in.close();
      }
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra("com.ZennoNix.extra.FILENAME");
      String result = "LOADED";
      try
      {
         AudioCacheService.registerCache(filename, load(this, filename));
      }
      catch (FileNotFoundException e)
      {
         result = "FILE_NOT_FOUND";
      }
      catch (IOException e)
      {
         result = "ERROR";
      }

      Intent broadcast = new Intent("com.ZennoNix.AudioCacheLoader.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.ZennoNix.extra.FILENAME", filename);
      broadcast.putExtra("com.ZennoNix.extra.MERGE_AND_DELETE",
         intent.getBooleanExtra("com.ZennoNix.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
