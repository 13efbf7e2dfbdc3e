package com.ZennoNix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its
 * {@link FileDeleteCallback} on the main thread whether the file is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
   public interface FileDeleteCallback
   {
      void onDeleted(boolean success);
   }

   private final FileDeleteCallback callback;

   public DeleteFileTask(FileDeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      File file = new File(paths[0]);
      return file.delete() || !file.exists();
   }

   @Override
   protected void onPostExecute(Boolean success)
   {
      if (callback != null)
         callback.onDeleted(success);
   }
}
