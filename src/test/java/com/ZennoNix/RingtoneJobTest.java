package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** A track set as ringtone, notification or alarm sound from the row's context menu; a stream is refused. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneJobTest extends ScreenJobTest {

    public RingtoneJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    /** The device's media store: keeps the rows the app inserts and serves their files. */
    public static class MediaStoreHost extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private void setAs(int group, int type, String column) {
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(rowOf("asset"), group);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals(Boolean.TRUE, row.getAsBoolean(column));
        assertEquals(array("_track_titles")[rowOf("asset")], row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(new File(row.getAsString(MediaStore.MediaColumns.DATA)).length() > 44);
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(row.getAsString(MediaStore.MediaColumns.DATA))
                .buildUpon().appendPath("1").build(), uri);
    }

    @Test
    public void ringtone() {
        open(null);
        setAs(1, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSound() {
        open(null);
        setAs(2, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSound() {
        open(null);
        setAs(3, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aPermissionGrantedAfterRecreationSetsTheRingtone() {
        open(null);
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(rowOf("asset"), 1);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        controller.recreate();
        activity = controller.get();
        host.settle();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(1, media.rows.size());
        assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefused() {
        open(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(rowOf("stream"), 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
