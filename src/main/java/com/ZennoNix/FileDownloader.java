package com.ZennoNix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a URL to a file for AudioCacheService, one request at a time. A request (no action)
 * carries FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES and TIMESTAMP; its progress
 * goes out by local broadcast as com.ZennoNix.FileDownloader.broadcast.DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with all
 * of the request's extras. The action com.ZennoNix.FileDownloader.action.CANCEL (FROM_URI,
 * TIMESTAMP) cancels at once the downloads of that key requested before it; a partly written
 * file is deleted.
 */
public class FileDownloader extends IntentService
{
   private static final String ACTION_CANCEL = "com.ZennoNix.FileDownloader.action.CANCEL";
   private static final String BROADCAST = "com.ZennoNix.FileDownloader.broadcast.";
   private static final String EXTRA = "com.ZennoNix.extra.";
   private static final long PROGRESS_INTERVAL = 250;

   /** Requests not yet finished, by key; written on the main thread, read on the worker. */
   private final Map<String, Integer> requests = new HashMap<>();
   /** The time of the latest cancel, by key. */
   private final Map<String, Long> cancels = new HashMap<>();

   public FileDownloader()
   {
      super("FileDownloader");
   }

   /**
    * Cancels are handled here at once; the intent still goes on to onHandleIntent, where it does
    * nothing, so the service stops when its queue is done.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String key = intent.getStringExtra(EXTRA + "FROM_URI");
         synchronized (this)
         {
            Integer count = requests.get(key);
            if (!ACTION_CANCEL.equals(intent.getAction()))
               requests.put(key, count != null ? count + 1 : 1);
            else if (count != null)
               cancels.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            else
               broadcast("CANCELLED", intent);
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null || intent.getAction() != null)
         return;

      String key = intent.getStringExtra(EXTRA + "FROM_URI");
      File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
      try
      {
         if (isCancelled(intent))
         {
            broadcast("CANCELLED", intent);
            return;
         }
         broadcast("DOWNLOADING", intent);
         if (download(intent, file))
            broadcast("DOWNLOADED", intent);
         else
         {
            file.delete();
            broadcast("CANCELLED", intent);
         }
      }
      catch (IOException e)
      {
         file.delete();
         Intent error = broadcastIntent("ERROR", intent);
         error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
         LocalBroadcastManager.getInstance(this).sendBroadcast(error);
      }
      finally
      {
         synchronized (this)
         {
            int count = requests.get(key) - 1;
            if (count > 0)
               requests.put(key, count);
            else
            {
               requests.remove(key);
               cancels.remove(key);
            }
         }
      }
   }

   /**
    * Copies the response to the file. Returns false when the request was cancelled meanwhile.
    */
   private boolean download(Intent intent, File file) throws IOException
   {
      HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      try
      {
         String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
         if (accept != null)
            connection.setRequestProperty("Accept", accept);
         int code = connection.getResponseCode();
         if (code < 200 || code >= 300)
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
         String type = connection.getContentType();
         ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
         if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            throw new IOException("Content-Type " + type);

         long total = connection.getContentLength();
         long done = 0;
         long reported = System.currentTimeMillis();
         byte[] buffer = new byte[8192];
         InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(file);
         try
         {
            for (int n; (n = in.read(buffer)) >= 0; )
            {
               if (isCancelled(intent))
                  return false;
               out.write(buffer, 0, n);
               done += n;
               if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL)
               {
                  reported = System.currentTimeMillis();
                  Intent progress = broadcastIntent("PROGRESS", intent);
                  progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                  progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                  LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
               }
            }
         }
         finally
         {
            out.close();
            in.close();
         }
         return !isCancelled(intent);
      }
      finally
      {
         connection.disconnect();
      }
   }

   private synchronized boolean isCancelled(Intent request)
   {
      Long cancelled = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
      return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
   }

   private Intent broadcastIntent(String what, Intent request)
   {
      Intent intent = new Intent(BROADCAST + what);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtras(request);
      return intent;
   }

   private void broadcast(String what, Intent request)
   {
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(what, request));
   }
}
