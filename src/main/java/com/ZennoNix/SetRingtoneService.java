/*
 * onHandleIntent reads the item, asset folder and sound type from the intent, then runs copy,
 * record and setActualDefaultRingtoneUri in that order, each step taking the previous one's
 * output. The result action starts as ERROR and becomes RINGTONE_SET only after all three steps
 * return. One local broadcast is sent either way, carrying the sound type.
 */
package com.ZennoNix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to shared storage, records the
 * copy in MediaStore as that kind of sound, makes it the default one and broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ZennoNix.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ZennoNix.SetRingtoneService.AUDIO_FOLDER");
        // When the intent has no type extra, the track is treated as a ringtone.
        int type = intent.getIntExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any IOException or RuntimeException in the steps below leaves this value in place. A
        // missing item, for example, throws NullPointerException inside copy and ends as an ERROR
        // broadcast.
        String action = "com.ZennoNix.SetRingtoneService.ERROR";
        try {
            Uri uri = record(copy(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.ZennoNix.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type goes back in the result so that a listener can tell which kind of sound was set
        // or failed.
        result.putExtra("com.ZennoNix.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own public folders; every other type, including
        // one outside the three constants, uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The file takes the last path segment of the item's uri as its name, so a file already
        // there with that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // An asset item's uri is a path inside the assets, placed under the folder when one is
        // given: folder "tones" and uri "a.mp3" open "tones/a.mp3". Any other item's uri is
        // fetched as a URL.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // Putting the already opened stream in the resource list closes it even when the
        // FileOutputStream cannot be created.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private Uri record(File file, AudioItem item, int type) throws IOException {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Each flag is true only for its own type. A type outside the three constants sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The content uri chosen for the path is the one that setActualDefaultRingtoneUri is given
        // after this returns.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }
}
