/*
 * Tests each playlist manager IntentService directly, without a screen. Each parameter is a
 * class-name stem. The constructor resolves the matching <stem>_PlaylistManager class and the
 * action and broadcast prefix com.ZennoNix.<stem>.PlaylistManager. Before each test, a receiver
 * records every local broadcast of the five result actions. start builds an intent from name and
 * value pairs, runs the service once, and polls until the expected number of broadcasts has
 * arrived. The manager's current playlist is static and is read and written through accessors
 * found by reflection, so tests set it before SAVE or EXPAND and read it after LOAD or EXPAND.
 */
package com.ZennoNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The playlist managers' jobs, each manager started with intents as the screens start it, and
 * its local broadcasts received as the screens receive them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix for every manager, whereas action names carry the
     * per-manager prefix.
     */
    static final String EXTRA = "com.ZennoNix.PlaylistManager.extra.";
    /**
     * Every test reads and writes this single name in the app's private files directory.
     */
    static final String FILE = "test_playlist.json";

    /**
     * The name pattern {0} labels each run by its stem.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (String n : new String[] {"166931", "302838", "487154", "487169", "487172", "487189", "487196", "487197",
                "487198", "487200", "487201", "487204", "487206", "487208", "487209", "487210", "487212", "487217",
                "487227", "487348", "487356", "487360", "487366", "487369", "487373", "487374", "487377", "487383",
                "487387", "487400", "487403"}) {
            // Each stem becomes the screen name Audio<stem>, whose manager class the constructor
            // loads.
            managers.add(new Object[] {"Audio" + n});
        }
        return managers;
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final String prefix;
    /**
     * Filled by the receiver as broadcasts are delivered on the main looper. await polls its size,
     * and tests index it in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // forName throws if no manager class exists for the stem. The cast is unchecked, so a
        // class that is not an IntentService would fail only when the service is built.
        this.manager = (Class<? extends IntentService>) Class.forName("com.ZennoNix." + screen + "_PlaylistManager");
        this.prefix = "com.ZennoNix." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every result action is registered so that await counts all broadcasts, including
        // unexpected ones, which then appear in its failure message.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases a latch a test may have left held, so a blocked manager thread can finish.
        // Clearing it means the next test starts with no latch.
        if (ScreenHost.holdPlaylists != null) {
            ScreenHost.holdPlaylists.countDown();
            ScreenHost.holdPlaylists = null;
        }
    }

    /** The expand intent as a screen sends it, after handing the manager its empty playlist. */
    Intent expandIntent() throws ReflectiveOperationException {
        // Builds an empty AUTOMATIC playlist owned by Audio166931 and installs it as the manager's
        // current playlist. The intent then names that screen's track arrays, whichever manager is
        // under test.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio166931/playlist_1";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.ownerClassName = "com.ZennoNix.Audio166931";
        setCurrent(builder.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio166931_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio166931_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio166931_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio166931_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With saving after expanding requested, expand tests expect a PLAYLIST_SAVED broadcast
        // after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Starts the manager with {@code action} and waits for {@code count} broadcasts, the last of which it returns. */
    Intent start(String action, int count, Object... extras) throws InterruptedException {
        return start(new Intent(prefix + "action." + action, null, app, manager), count, extras);
    }

    Intent start(Intent intent, int count, Object... extras) throws InterruptedException {
        String action = intent.getAction();
        // Extras come as name and value pairs: indices 0 and 1 form the first pair, 2 and 3 the
        // next. Each value is put with its own type, so max ages stay Long. A value that is not a
        // Long, Integer or Boolean is cast to String, and an odd-length list throws at the missing
        // value.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) value);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) value);
            }
        }
        // Counting from the current size lets one test call start several times. For example, with
        // 1 broadcast already received and count 1, the wait is for 2.
        int before = received.size();
        // Each call builds a fresh service instance and delivers one start command with start id
        // 1.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        return await(before + count, action);
    }

    Intent await(int count, String action) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper on each pass so posted broadcasts reach the
        // receiver. The assertion then requires the exact count, so too many broadcasts fail as
        // well as too few.
        for (long end = System.currentTimeMillis() + 10000; received.size() < count
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("broadcasts after " + action + ": " + received, count, received.size());
        // The latest broadcast is returned as the one the action ended with.
        return received.get(received.size() - 1);
    }

    String action(Intent broadcast) {
        // Stripping the manager's prefix leaves names such as broadcast.PLAYLIST_SAVED.
        return broadcast.getAction().substring(prefix.length());
    }

    Playlist current() throws ReflectiveOperationException {
        // The receiver argument is null because the accessor is static.
        return (Playlist) staticMethod(0).invoke(null);
    }

    void setCurrent(Playlist playlist) throws ReflectiveOperationException {
        staticMethod(1).invoke(null, playlist);
    }

    /** The manager's static getter (no parameter) or setter (one Playlist parameter) of its current playlist. */
    private Method staticMethod(int parameters) {
        // Takes the first declared static method whose shape fits. For the getter that means no
        // parameters and a Playlist return; for the setter, a single Playlist parameter.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == parameters
                    && (parameters == 0 ? m.getReturnType() == Playlist.class : m.getParameterTypes()[0] == Playlist.class)) {
                // Access checks are switched off so the accessor can be invoked whatever its
                // visibility.
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no current playlist accessor in " + manager);
    }

    static Playlist playlist(String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, name);
        builder.ownerClassName = "com.ZennoNix.Screen";
        builder.description = "Three kinds of track";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The playlist gets one asset, one remote and one stream track, so a round trip can be
        // checked for each type.
        return builder.addTracks(new String[] {"tone.wav", "http://127.0.0.1:1/a.wav", "http://127.0.0.1:1/live"},
                new String[] {"Tone", "Remote", "Live"}, new String[] {"one", "two", "three"},
                new String[] {"asset", "remote", "stream"}).build();
    }

    @Test
    public void savedPlaylistLoadsFreshWithTheSameTracks() throws Exception {
        Playlist saved = playlist(screen + "/playlist_1");
        // A non-zero current index checks that the position survives the save and load.
        saved.setCurrentIndex(2);
        setCurrent(saved);
        assertEquals("broadcast.PLAYLIST_SAVED", action(start("SAVE", 1, "FILENAME", FILE)));
        // Clearing the static playlist ensures the later read shows what LOAD installed, not the
        // object that was saved.
        setCurrent(null);

        // A maximum age of one day, 86400000 ms, lets the file just written count as fresh.
        Intent loaded = start("LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("broadcast.PLAYLIST_LOADED", action(loaded));
        assertEquals(screen + "/playlist_1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
        Playlist playlist = current();
        assertNotNull(playlist);
        assertTrue(playlist.hasSameOrder(saved));
        assertFalse(playlist.isEqualTo(saved));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(screen + "/playlist_1", playlist.folder);
        assertEquals("com.ZennoNix.Screen", playlist.ownerClassName);
        assertEquals("Three kinds of track", playlist.description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // The status is kept in shared preferences named by the prefix without its trailing dot,
        // for example com.ZennoNix.Audio166931.PlaylistManager.
        assertEquals(PlaylistStatus.FRESH.name(), app.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void staleMissingOrForeignFileIsNotLoaded() throws Exception {
        // No file has been written yet in this test, so the first LOAD must report NOT_FOUND.
        Intent missing = start("LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, missing.getStringExtra(EXTRA + "FILENAME"));

        setCurrent(playlist(screen + "/playlist_1"));
        start("SAVE", 1, "FILENAME", FILE);
        // Sleeping 20 ms makes the file older than the 10 ms maximum age used next.
        Thread.sleep(20);
        Intent stale = start("LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 10L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0, as the screens' load intents for the service send, accepts any age.
        assertEquals("broadcast.PLAYLIST_LOADED", action(start("LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L)));

        // Overwriting the file with text that is not a playlist turns the same load into
        // ERROR_LOADING rather than NOT_FOUND.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        Intent foreign = start("LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(foreign));
        assertEquals("ERROR_LOADING", foreign.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void emptyFileNameIsAnError() throws Exception {
        // An empty file name yields broadcast.ERROR rather than PLAYLIST_NOT_LOADED.
        Intent load = start("LOAD", 1, "FILENAME", "");
        assertEquals("broadcast.ERROR", action(load));
        assertEquals("ERROR_LOADING", load.getStringExtra(EXTRA + "STATUS"));

        setCurrent(playlist(screen + "/playlist_1"));
        Intent save = start("SAVE", 1, "FILENAME", "");
        assertEquals("broadcast.ERROR", action(save));
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        // Neither failed call may leave any file in the app's private files.
        assertEquals(Arrays.asList(), Arrays.asList(app.fileList()));
    }

    @Test
    public void expandingFetchesTheM3uEntryAndSavesTheResult() throws Exception {
        ScreenHost.serve();
        // An AudioService is created so the test can read the playlist it holds once expansion has
        // finished.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        long before = System.currentTimeMillis();
        // Two broadcasts are expected: EXPANDED, then SAVED, because saving after expanding was
        // requested.
        start(expandIntent(), 2);
        // One more idle runs anything the broadcasts posted to the main looper before the
        // service's playlist is read.
        shadowOf(Looper.getMainLooper()).idle();
        Playlist taken = audio.get().getPlaylist();
        // The service is destroyed once its playlist has been taken, so it does not outlive the
        // test.
        audio.destroy();
        assertEquals("broadcast.PLAYLIST_EXPANDED", action(received.get(0)));
        assertEquals("Audio166931/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("broadcast.PLAYLIST_SAVED", action(received.get(1)));

        Playlist expanded = current();
        // The empty playlist grows to 4 items. Index 0 is an asset, index 2 is a live stream, and
        // index 3 is the entry fetched from the m3u.
        assertEquals(4, expanded.size());
        assertEquals("Audio166931/playlist_1", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Expanded tone", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:18431/Audio166931/expanded.wav", expanded.getItem(3).uri);
        assertTrue(expanded.getItem(3).isCacheable());
        // The service's playlist must have the manager's order, which shows that the expansion
        // reached the player too.
        assertTrue(taken.hasSameOrder(expanded));

        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.load(app, FILE);
        // The file's timestamp must fall within this test's run, which shows that this expansion
        // wrote the file.
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertTrue(file.getPlaylist(app).hasSameOrder(expanded));
    }

    @Test
    public void cancelStopsTheFetchAndNoPlaylistIsAnError() throws Exception {
        ScreenHost.serve();
        // With ScreenHost.holdPlaylists set, the test waits for an .m3u request to be counted
        // before cancelling. stopListening releases the latch afterwards.
        ScreenHost.holdPlaylists = new CountDownLatch(1);
        int fetched = ScreenHost.requestsOf(".m3u");
        ServiceController<? extends IntentService> service = Robolectric.buildService(manager, expandIntent())
                .create().startCommand(0, 1);
        // Polls for up to 10 s until the .m3u request count rises, which shows the expansion is
        // under way.
        for (long end = System.currentTimeMillis() + 10000; ScreenHost.requestsOf(".m3u") == fetched
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // The cancel goes to the same running instance with start id 2, the way a second start
        // command would reach it.
        service.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
        Intent cancelled = await(1, "CANCEL");
        assertEquals("broadcast.ERROR", action(cancelled));
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio166931/playlist_1", cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A cancelled expansion must leave no file behind.
        assertEquals(Arrays.asList(), Arrays.asList(app.fileList()));

        // A cancel that comes before the expand is reported once.
        ServiceController<? extends IntentService> early = Robolectric.buildService(manager, expandIntent()).create();
        // In this case the cancel reaches the service before its expand start command does.
        early.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        early.startCommand(0, 2);
        // The total must be two: the earlier cancel report plus this one.
        await(2, "CANCEL before EXPAND");
        // The short sleep and idle give any duplicate report time to arrive; the count must still
        // be 2.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, EXPAND has nothing to expand and reports ERROR_EXPANDING.
        setCurrent(null);
        Intent none = start(new Intent(prefix + "action.EXPAND", null, app, manager), 1, "FILENAME", FILE);
        assertEquals("broadcast.ERROR", action(none));
        assertEquals("ERROR_EXPANDING", none.getStringExtra(EXTRA + "STATUS"));
    }
}
