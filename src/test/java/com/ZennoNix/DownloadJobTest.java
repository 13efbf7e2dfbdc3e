/*
 * Exercises the cache service through a row's context menu: download, download then play, cancel
 * mid-download, and removal from the cache. download(int) is the shared path. It marks external
 * storage as mounted, opens the screen, takes the remote row's URI from the screen's track-files
 * array, and waits until the cache reports that URI downloaded with bytes equal to
 * ScreenHost.wav(). The cancel test sees the item in DOWNLOADING before choosing cancel, and
 * releases ScreenHost.hold only afterwards.
 */
package com.ZennoNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Downloads from the row's context menu: download, download and play, cancel, clear from the cache. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadJobTest extends ScreenJobTest {

    public DownloadJobTest(Class<? extends Activity> screen) {
        super(screen);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Downloads the remote track from its row; returns its URI once it is in the cache. */
    private String download(int group) throws Exception {
        // The storage state is set before the screen opens, so the cache sees mounted storage from
        // the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null);
        // The URI is looked up by the same row index the menu acts on, so the file array and the
        // row order must line up.
        String uri = array("_track_files")[rowOf("remote")];
        choose(rowOf("remote"), group);
        host.await("the track is downloaded", () -> cache().isItemDownloaded(uri));
        // A byte-for-byte comparison shows that the cached file holds the served content, not just
        // that an item exists.
        assertArrayEquals(ScreenHost.wav(), Files.readAllBytes(new File(cache().getItemPath(uri)).toPath()));
        return uri;
    }

    @Test
    public void download() throws Exception {
        download(12);
    }

    @Test
    public void downloadAndPlay() throws Exception {
        download(11);
        host.await("the downloaded track plays", () -> host.service(AudioService.class).isPlaying());
        assertEquals(rowOf("remote"), host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }

    @Test
    public void cancelDownload() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The latch is set before open so that it exists before any download begins.
        ScreenHost.hold = new CountDownLatch(1);
        open(null);
        String uri = array("_track_files")[rowOf("remote")];
        choose(rowOf("remote"), 12);
        // getItem is null until the download is registered, so the null check has to come before
        // reading state.
        host.await("the download runs", () -> cache().getItem(uri) != null
                && cache().getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        choose(rowOf("remote"), 13);
        // The latch is released only after cancel has been chosen, so the cancel arrives while the
        // download is still in progress.
        ScreenHost.hold.countDown();
        host.await("the download is cancelled", () -> cache().getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isItemDownloaded(uri));
        // A cancelled download must leave no file behind at its cache path.
        assertFalse(new File(cache().getItemPath(uri)).exists());
    }

    @Test
    public void clearFromCache() throws Exception {
        String uri = download(12);
        // The File is captured before clearing, because the poll below checks that this very path
        // disappears.
        File file = new File(cache().getItemPath(uri));
        choose(rowOf("remote"), 19);
        host.await("the download is deleted", () -> !file.exists());
        assertFalse(cache().isItemDownloaded(uri));
    }
}
