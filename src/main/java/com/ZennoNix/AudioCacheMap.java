package com.ZennoNix;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: a {@link CacheItem} per key (a track's URI), at most capacity of them. When
 * a new key finds the map full, the least recently used entry is dropped, its downloaded file
 * deleted and the outcome told to {@link #deleteListener}. Each status change goes to
 * {@link #statusListener}. Downloaded files live in {@link #getDirectory()}; the map is read and
 * written by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater with {@link #read} and
 * {@link #write}. All methods may be called from any thread.
 */
public class AudioCacheMap
{
   public interface FileDeleteListener
   {
      void onFileDeleted(@NonNull String key, @NonNull String path, boolean success);
   }

   /** A map that holds nothing: every entry put into it is dropped at once. */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   public volatile CacheRequest.StatusCallback statusListener;
   public volatile FileDeleteListener deleteListener;

   private final Map<String, CacheItem> items;

   public AudioCacheMap(final int capacity, FileDeleteListener deleteListener)
   {
      this.deleteListener = deleteListener;
      items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
      {
         @Override
         protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
         {
            if (size() <= capacity)
               return false;
            String name = eldest.getValue().fileName;
            FileDeleteListener listener = AudioCacheMap.this.deleteListener;
            if (name != null && name.length() > 0)
            {
               File file = new File(getDirectory(), name);
               if (file.exists())
               {
                  boolean success = file.delete();
                  if (listener != null)
                     listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
               }
            }
            return true;
         }
      };
   }

   /**
    * The directory of the downloaded files: the app's cache folder on external storage.
    */
   public String getDirectory()
   {
      return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ZennoNix/cache").getPath();
   }

   public synchronized boolean isCached(String key)
   {
      return items.containsKey(key);
   }

   public synchronized boolean isDownloaded(String key)
   {
      CacheItem item = items.get(key);
      return item != null && item.saved;
   }

   public synchronized CacheItem getItem(String key)
   {
      CacheItem item = items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   public synchronized CacheItem.CacheState getStatus(String key)
   {
      return getItem(key).state;
   }

   public synchronized String getFileName(String key)
   {
      return getItem(key).fileName;
   }

   /**
    * The full path of a key's file, or "" while it has none. Anything that is not a key is taken
    * as a file name in the cache directory.
    */
   public synchronized String getPath(String keyOrFileName)
   {
      CacheItem item = items.get(keyOrFileName);
      String name = item != null ? item.fileName : keyOrFileName;
      return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
   }

   public synchronized void setPath(String key, String path)
   {
      obtain(key).fileName = new File(path).getName();
   }

   /**
    * A path in the cache directory for the key's download, named after the URI's last segment and
    * numbered where that name is taken by a file or another entry.
    */
   public synchronized String generatePath(String key)
   {
      String name = Uri.parse(key).getLastPathSegment();
      name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
      if (name.length() == 0 || name.startsWith("."))
         name = "audio" + name;
      int dot = name.lastIndexOf('.');
      String base = dot > 0 ? name.substring(0, dot) : name;
      String extension = dot > 0 ? name.substring(dot) : "";
      File file = new File(getDirectory(), name);
      for (int n = 1; file.exists() || isFileTaken(file.getName(), key); n++)
         file = new File(getDirectory(), base + "_" + n + extension);
      return file.getPath();
   }

   private boolean isFileTaken(String name, String key)
   {
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
         if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(key))
            return true;
      }
      return false;
   }

   public synchronized void setSaved(String key, boolean saved)
   {
      obtain(key).saved = saved;
   }

   public void setStatus(String key, CacheItem.CacheState status)
   {
      synchronized (this)
      {
         obtain(key).state = status;
      }
      CacheRequest.StatusCallback listener = statusListener;
      if (listener != null)
         listener.onStatusChanged(key, status);
   }

   public synchronized void setProgress(String key, int progress)
   {
      obtain(key).progress = progress;
   }

   public void setProgressWithStatus(String key, int progress, CacheItem.CacheState status)
   {
      setProgress(key, progress);
      setStatus(key, status);
   }

   /**
    * Copies the other map's entries into this one; where both hold a key, the other's entry wins.
    */
   public void mergeFrom(AudioCacheMap other)
   {
      List<Map.Entry<String, CacheItem>> entries;
      synchronized (other)
      {
         entries = new ArrayList<>(other.items.entrySet());
      }
      synchronized (this)
      {
         for (Map.Entry<String, CacheItem> entry : entries)
            items.put(entry.getKey(), entry.getValue());
      }
   }

   private CacheItem obtain(String key)
   {
      CacheItem item = items.get(key);
      if (item == null)
      {
         item = new CacheItem();
         items.put(key, item);
      }
      return item;
   }

   /**
    * Writes the entries, least recently used first: their count, then per entry the key, saved
    * flag, file name, state name and progress.
    */
   public synchronized void write(OutputStream stream) throws IOException
   {
      DataOutputStream out = new DataOutputStream(stream);
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
         CacheItem item = entry.getValue();
         out.writeUTF(entry.getKey());
         out.writeBoolean(item.saved);
         out.writeUTF(item.fileName != null ? item.fileName : "");
         out.writeUTF(item.state.name());
         out.writeInt(item.progress);
      }
      out.flush();
   }

   /**
    * Reads what {@link #write} wrote into a new map of the service's default capacity.
    */
   public static AudioCacheMap read(InputStream stream) throws IOException
   {
      DataInputStream in = new DataInputStream(stream);
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
      for (int count = in.readInt(); count > 0; count--)
      {
         CacheItem item = map.obtain(in.readUTF());
         item.saved = in.readBoolean();
         item.fileName = in.readUTF();
         item.state = CacheItem.CacheState.valueOf(in.readUTF());
         item.progress = in.readInt();
      }
      return map;
   }
}
