/*
 * Exercises the download cache end to end against a local HTTP server that serves a fixed
 * 20000-byte song, a slow variant that stops halfway until a latch opens, an HTML page and 404s
 * for anything else. Intents started on the Robolectric application are handed by run() to the
 * matching service controller, which is created once and kept in a map. Intents for other services
 * are set aside in their own list. Local broadcasts go into a list that await() polls while it
 * keeps running the services. setUp registers null for both cache names before each test, and
 * tearDown opens the latch before destroying the services and stopping the server.
 */
package com.ZennoNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through the intents the screens send AudioCacheService, with its helper
 * services run as Android runs started services, against files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Cache name the service is switched to and saved under in the restart test; setUp also
     * registers null for it.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * A screen's older cache file, which the merge test writes and then expects to be deleted.
     */
    private static final String LEGACY = "Audio487154_cache.dat";
    /**
     * The only classes run() creates and starts; an intent for any other component goes to
     * otherStarts, which is how the autoplay PLAY intent becomes visible.
     */
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(
            AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
            AudioCacheSaver.class, AudioCacheUpdater.class);
    /**
     * 20000 bytes, so the slow response can stop at exactly half (10000) and the test can watch a
     * partial file grow to that size.
     */
    private static final byte[] SONG = new byte[20000];
    static {
        // Fills a varying pattern so assertArrayEquals would catch shifted or truncated content;
        // for example index 40 gives 280, stored as the byte 24.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte)(i * 7);
        }
    }

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds the slow.mp3 response after its first 10000 bytes until the cancel test or tearDown
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One controller per service class, so later intents reach the same instance, as repeated
     * startService calls do on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Started intents for components outside CACHE_SERVICES, in the order run() found them.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Every broadcast heard, in order; await scans it from the start each time, so tests clear it
     * whenever an earlier match could satisfy a later wait.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Start id handed to startCommand, increased once per delivered intent.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Downloads are expected only with writable storage; the read-only test overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(LEGACY, null);

        // Port 0 lets the system choose a free port, which base reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a handler blocked on the latch does not stop other requests from being
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/music/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.endsWith("slow.mp3");
            if (path.endsWith("song.mp3") || path.endsWith("other.mp3") || slow) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares the full 20000 bytes even for slow.mp3, so the client keeps waiting
                // after the first half.
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SONG, 0, slow ? 10000 : SONG.length);
                    out.flush();
                    if (slow) {
                        // Waits at most 10 s, so the exchange still ends if nothing counts the
                        // latch down.
                        release.await(10, TimeUnit.SECONDS);
                        out.write(SONG, 10000, SONG.length - 10000);
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else if (path.endsWith("page.mp3")) {
                // Sent with status 200, so the download has to fail on the text/html content type,
                // not on the status; the error test looks for "text/html".
                byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";

        IntentFilter filter = new IntentFilter();
        // Cache service broadcasts use one action prefix; FileDownloader's CANCELLED uses its own
        // and is added separately.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.ZennoNix.AudioCache.broadcast." + action);
        }
        filter.addAction("com.ZennoNix.FileDownloader.broadcast.CANCELLED");
        // IntentFilter matching needs every category of an intent to be in the filter, so
        // broadcasts carrying DEFAULT are matched too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives the test's application, so everything registered with it goes. */
    @After
    public void tearDown() {
        // Opens the latch first so a held slow response can finish before the services and server
        // stop.
        release.countDown();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Hands every started service intent to its service, created on first use, as Android does,
     * and lets the main looper deliver what is posted to it. Other services' intents are kept.
     */
    private void run() {
        // Runs work already posted to the main looper first, since it may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Pops started intents in order until none are left, including ones started while earlier
        // ones were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = null;
            for (Class<? extends Service> service : CACHE_SERVICES) {
                if (service.getName().equals(intent.getComponent().getClassName())) {
                    type = service;
                }
            }
            // An intent for a service outside the list is kept, not run.
            if (type == null) {
                otherStarts.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(type);
            // The first intent for a class creates its service; later ones reuse that instance.
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // Idles after each start so work posted during onStartCommand runs before the next
            // intent is handed over.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services until a broadcast with the action (and FROM_URI or FILENAME, if given) is heard. */
    private Intent await(String action, String about) throws Exception {
        // 1000 rounds with a 10 ms sleep each give downloads on the server's threads roughly ten
        // seconds.
        for (int i = 0; i < 1000; i++) {
            run();
            for (Intent intent : heard) {
                // Matches on the action's suffix; with about given, either FROM_URI or FILENAME
                // must equal it, and with null any broadcast with the action will do.
                if (intent.getAction().endsWith(action) && (about == null
                        || about.equals(intent.getStringExtra("com.ZennoNix.extra.FROM_URI"))
                        || about.equals(intent.getStringExtra("com.ZennoNix.extra.FILENAME")))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return only satisfies the compiler.
        fail("no " + action + " for " + about);
        return null;
    }

    private void startCacheService(String action, String uri, boolean autoplay, PendingIntent play) {
        Intent intent = new Intent("com.ZennoNix.AudioCache.action." + action, null,
                app.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.ZennoNix.extra.FROM_URI", uri);
        // AUTOPLAY is sent only with DOWNLOAD; the autoplay PendingIntent is optional for any
        // action.
        if (action.equals("DOWNLOAD")) {
            intent.putExtra("com.ZennoNix.extra.AUTOPLAY", autoplay);
        }
        if (play != null) {
            intent.putExtra("com.ZennoNix.extra.AUTOPLAY_INTENT", play);
        }
        app.startService(intent);
    }

    /** The running cache service as a screen gets it when bound. */
    private AudioCacheService cacheService() {
        // Creates the service without an intent if none has started it yet, the way a bind would.
        if (!running.containsKey(AudioCacheService.class)) {
            running.put(AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create());
        }
        // The bound binder is cast to ServiceBinder, and the instance is read through its
        // serviceRef.
        ServiceBinder<?> binder = (ServiceBinder<?>)running.get(AudioCacheService.class).get().onBind(new Intent());
        return (AudioCacheService)binder.serviceRef.get();
    }

    @Test
    public void downloadAndPlayPutsTheFileInTheCacheThenStartsThePlayIntent() throws Exception {
        String uri = base + "song.mp3";
        // Aimed at AudioService, which run() does not start, so once it is sent it lands in
        // otherStarts; track index 3 checks that extras survive the PendingIntent.
        Intent play = new Intent("com.ZennoNix.audio.action.PLAY").setClassName(app, "com.ZennoNix.AudioService");
        play.putExtra("com.ZennoNix.extra.TRACK_INDEX", 3);
        startCacheService("DOWNLOAD", uri, true, PendingIntent.getService(app, 1, play, 0));

        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED", uri);
        AudioCacheService service = cacheService();
        String path = downloaded.getStringExtra("com.ZennoNix.extra.TO_PATH");
        assertEquals(path, service.getItemPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals("song.mp3", service.getItem(uri).fileName);
        // Exactly one other start: the play intent was sent once, after the download.
        assertEquals(1, otherStarts.size());
        assertEquals("com.ZennoNix.audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(3, otherStarts.get(0).getIntExtra("com.ZennoNix.extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancellingMidDownloadLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        startCacheService("DOWNLOAD", uri, false, null);
        AudioCacheService service = cacheService();
        File file = null;
        // Polls for up to 1000 rounds until the partial file holds at least the 10000 bytes sent
        // before the server blocks.
        for (int i = 0; i < 1000 && (file == null || file.length() < 10000); i++) {
            run();
            file = new File(service.getItemPath(uri));
            Thread.sleep(10);
        }
        run();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(uri).state);

        // Cancels while the server still holds the second half; the latch is opened afterwards so
        // that request can end.
        service.cancelDownload(uri);
        run();
        release.countDown();

        await("FileDownloader.broadcast.CANCELLED", uri);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isItemDownloaded(uri));
        // The file object was captured while the download was running, so this checks the partial
        // file was removed.
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "song.mp3";
        startCacheService("DOWNLOAD", uri, false, null);
        File file = new File(await("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra("com.ZennoNix.extra.TO_PATH"));
        assertTrue(file.exists());
        // Without autoplay, no other service is started.
        assertTrue(otherStarts.isEmpty());

        startCacheService("DELETE", uri, false, null);

        // DELETED carries the same path in TO_PATH as DOWNLOADED did.
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED", uri).getStringExtra("com.ZennoNix.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cacheService().isItemDownloaded(uri));
    }

    @Test
    public void theCacheIsSavedAndLoadedAgainAfterARestartWithAScreensOldCacheMergedIn() throws Exception {
        String old = base + "other.mp3";
        // Capacity 16, no listener; one entry is marked saved and DOWNLOADED at a path in the
        // map's directory, though no such file is created.
        AudioCacheMap legacy = new AudioCacheMap(16, null);
        legacy.setSaved(old, true);
        legacy.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        legacy.setPath(old, legacy.getDirectory() + "/other.mp3");
        // openFileOutput writes to the app's files directory, where getFileStreamPath looks later.
        try (OutputStream out = app.openFileOutput(LEGACY, Context.MODE_PRIVATE)) {
            legacy.write(out);
        }

        // What a screen's onServiceConnected does
        cacheService().switchCache(SHARED);
        // Merging the legacy file in should end with a LOADED broadcast naming it and, later, the
        // file's deletion.
        cacheService().mergeAndDelete(LEGACY);
        await("AudioCache.broadcast.LOADED", LEGACY);
        String uri = base + "song.mp3";
        startCacheService("DOWNLOAD", uri, false, null);
        String path = await("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra("com.ZennoNix.extra.TO_PATH");
        // SAVED for the shared cache comes after the download changes it.
        await("AudioCache.broadcast.SAVED", SHARED);
        // The legacy file is deleted asynchronously, so this polls for up to 1000 rounds.
        for (int i = 0; i < 1000 && app.getFileStreamPath(LEGACY).exists(); i++) {
            run();
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath(LEGACY).exists());

        // Destroys the service and clears the SHARED registration, so the new instance has to read
        // the saved file.
        running.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache(SHARED, null);
        // Cleared so only a LOADED sent after the restart can satisfy the wait.
        heard.clear();
        cacheService().switchCache(SHARED);
        // Right after the switch the item is not known yet; it appears only once loading finishes.
        assertFalse(cacheService().isItemCached(uri));

        await("AudioCache.broadcast.LOADED", SHARED);
        AudioCacheService service = cacheService();
        assertTrue(service.isItemDownloaded(uri));
        assertEquals(path, service.getItemPath(uri));
        assertTrue(service.isItemDownloaded(old));
        // The merged entry keeps the path it had in the legacy map.
        assertEquals(legacy.getDirectory() + "/other.mp3", service.getItemPath(old));
        assertNull(AudioCacheService.getCache(LEGACY));
    }

    @Test
    public void aMissingFileOrAWebPageEndsInAnErrorAndNoFile() throws Exception {
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String uri = base + name;
            startCacheService("DOWNLOAD", uri, false, null);
            // With no about, any ERROR matches; heard is cleared at the end of each pass so the
            // second name cannot match the first one's error.
            Intent error = await("AudioCache.broadcast.ERROR", null);
            // The error text is also the assertion message, so a failure shows it.
            assertTrue(error.getStringExtra("com.ZennoNix.extra.FILE"),
                    error.getStringExtra("com.ZennoNix.extra.FILE").contains(name.equals("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, cacheService().getItem(uri).state);
            assertFalse(new File(cacheService().getItemPath(uri)).exists());
            heard.clear();
        }
    }

    @Test
    public void withoutWritableStorageNothingIsDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        String uri = base + "song.mp3";
        startCacheService("DOWNLOAD", uri, false, null);
        run();
        // No downloader was created and no item was cached, and the service left the foreground.
        assertNull(running.get(FileDownloader.class));
        assertFalse(cacheService().isItemCached(uri));
        assertTrue(shadowOf(running.get(AudioCacheService.class).get()).isForegroundStopped());
    }

    @Test
    public void aFullMapDropsItsEldestEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key with its delete result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String key : new String[] {base + "a.mp3", base + "b.mp3", base + "c.mp3"}) {
            String path = map.generatePath(key);
            assertTrue(new File(path).createNewFile());
            map.setPath(key, path);
            map.setSaved(key, true);
            // Reading a on every pass makes it the most recently used, so adding c drops b, the
            // eldest, and only b's file is deleted.
            map.getItem(base + "a.mp3");
        }
        assertEquals(Arrays.asList(base + "b.mp3 true"), deleted);
        assertFalse(new File(dir, "b.mp3").exists());
        assertTrue(map.isDownloaded(base + "a.mp3"));
        assertTrue(map.isDownloaded(base + "c.mp3"));
    }
}
