package com.ZennoNix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A screen's list of {@link AudioItem}s with a current index and its shuffle and repeat modes.
 * <ul>
 * <li>Fields: {@code id} (what PLAYLIST_ID carries), {@code name} (the "Audio&lt;digits&gt;/playlist_K"
 * string), {@code folder} (asset folder of asset items, = name), {@code ownerClassName} (the screen
 * that built it; a playlist built without one, as an expansion is, keeps the owner of the last
 * playlist of its id), {@code origin}, {@code shuffleMode}, {@code repeatMode}, {@code playerState}
 * (the service's state, kept for the screen); details that an expansion carries over and the
 * file keeps ({@code description}, {@code author}, {@code category} … see {@link #DETAILS}); the
 * tracks as arrays ({@code files}, {@code titles}, {@code descriptions}, {@code trackTypes}).</li>
 * <li>{@code size()}, {@code getItem(int)}, {@code isValidIndex(int)}, {@code getCurrentIndex()} (-1:
 * none), {@code getCurrentItem()}, {@code setCurrentIndex(int)}, {@code isCurrentIndex(int)},
 * {@code getItemUri(int)}, {@code indexOf(AudioItem)}, {@code indexOfUri(String)} (-1 if absent).</li>
 * <li>{@code next(AdvanceReason)} and {@code previous()} move the current index: past the ends they
 * wrap with {@link RepeatMode#ALL_TRACKS} (a SHUFFLE list is shuffled anew when next wraps) and stay
 * otherwise; {@code next(TRACK_COMPLETED)} with {@link RepeatMode#ONE_TRACK} stays on the track. Both
 * return whether the current index is valid and changed or, for ONE_TRACK, stays.</li>
 * <li>{@code shuffle()}: a new random order; the current track stays current.</li>
 * <li>Comparisons: {@code isEqualTo(Object)} the same object; {@code isSameAs(Playlist)} the same id;
 * {@code hasSameOrder(Playlist)} the same object or the same tracks in the same order.</li>
 * <li>static {@code checkState()}: the hook the screens call before comparing (nothing to check);
 * static {@code isExpandable(Context, typesRes, filesRes)}: the arrays hold an "expandable" track.</li>
 * <li>{@link PlaylistBuilder}: makes playlists; {@link PlaylistLoader}: the playlist file.</li>
 * </ul>
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL) or the playing track ended (TRACK_COMPLETED). */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    private static final Random RANDOM = new Random();
    /** The screen that owns each playlist id, for the playlists built from it. */
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();

    /** The String details a playlist and its builder share, copied by name. */
    static final String[] DETAILS = {"description", "author", "category", "version", "artwork", "created",
            "annotation", "info", "tag", "extras", "options", "flags", "artist", "album", "artistUri", "source",
            "sortOrder", "language", "copyright", "website", "type", "prefix", "suffix", "startTrack",
            "startPosition"};

    public final String id;
    public final String name;
    public final String folder;
    public final String ownerClassName;
    public final PlaylistOrigin origin;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description, author, category, version, artwork, created, annotation, info, tag, extras, options,
            flags, artist, album, artistUri, source, sortOrder, language, copyright, website, type, prefix, suffix,
            startTrack, startPosition;
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(PlaylistBuilder builder, List<AudioItem> items, int currentIndex) {
        this.id = builder.id != null ? builder.id : builder.name;
        this.name = builder.name;
        this.folder = builder.folder != null ? builder.folder : builder.name;
        this.ownerClassName = builder.ownerClassName != null ? builder.ownerClassName : OWNERS.get(id);
        if (ownerClassName != null) {
            OWNERS.put(id, ownerClassName);
        }
        this.origin = builder.origin;
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
        try {
            for (String detail : DETAILS) {
                Playlist.class.getField(detail).set(this, PlaylistBuilder.class.getField(detail).get(builder));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        this.items = items;
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
        files = new String[items.size()];
        titles = new String[items.size()];
        descriptions = new String[items.size()];
        trackTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            files[i] = items.get(i).uri;
            titles[i] = items.get(i).title;
            descriptions[i] = items.get(i).description;
            trackTypes[i] = items.get(i).type.name();
        }
    }

    public static void checkState() {
    }

    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.EXPANDABLE) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(items, RANDOM);
        }
        currentIndex = 0;
        return true;
    }

    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        currentIndex = items.size() - 1;
        return true;
    }

    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a playlist. A screen uses {@code new PlaylistBuilder(context)} (which records it as the
     * owner), sets {@code name} (the
     * "Audio&lt;digits&gt;/playlist_K" string, which is also the asset folder and, unless {@code id} is
     * set, the id), {@code ownerClassName}, {@code origin}, {@code shuffleMode}, {@code repeatMode},
     * optionally {@code fromResources(context, files, titles, descriptions, types)} and then
     * {@code build()}. A playlist manager expands with {@code new PlaylistBuilder(source.id, source.name)},
     * {@code addTracks(files, titles, descriptions, types)} and {@code build()}: each "expandable" entry
     * is a remote M3U playlist fetched over HTTP (one URL a line, {@code #EXTINF:seconds,title} before
     * it, -1 seconds for a live stream) and becomes its tracks. {@code cancel()} (from any thread)
     * stops waiting for the fetch; {@code build()} then returns null, as it does after a failed fetch
     * ({@code hasFailed()}). Tracks set in {@code files}, {@code titles}, {@code descriptions} and
     * {@code trackTypes} (a playlist's own arrays) come first. {@code folder} overrides the asset
     * folder. {@code isPending()}: not started; {@code isRunning()}: adding tracks; {@code isCancelled()}.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String ownerClassName;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;
        public String description, author, category, version, artwork, created, annotation, info, tag, extras,
                options, flags, artist, album, artistUri, source, sortOrder, language, copyright, website, type,
                prefix, suffix, startTrack, startPosition;
        public String[] files, titles, descriptions, trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
            this.ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                             int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (this.files != null) {
                String[] preset = this.files;
                this.files = null;
                addTracks(preset, this.titles, this.descriptions, this.trackTypes);
            }
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                    if (type == AudioItem.Type.EXPANDABLE) {
                        expand(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type, null, null, null));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Fetches the M3U playlist on a thread of its own and waits for it while not cancelled: a
         * cancel returns at once and leaves that thread to end with its connection.
         */
        private void expand(final String playlistUrl, final String description) {
            FutureTask<List<AudioItem>> fetch = new FutureTask<>(new Callable<List<AudioItem>>() {
                @Override
                public List<AudioItem> call() throws IOException {
                    return fetchM3u(playlistUrl, description);
                }
            });
            new Thread(fetch, "M3U " + playlistUrl).start();
            try {
                while (!cancelled) {
                    try {
                        items.addAll(fetch.get(50, TimeUnit.MILLISECONDS));
                        return;
                    } catch (TimeoutException e) {
                        // still fetching
                    }
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        private List<AudioItem> fetchM3u(String playlistUrl, String description) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            List<AudioItem> tracks = new ArrayList<>();
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                try {
                    String title = null;
                    boolean live = false;
                    String line;
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
                            live = seconds.startsWith("-");
                            title = comma < 0 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String uri = new URL(base, line).toString();
                            tracks.add(new AudioItem(title != null ? title : line, description, uri,
                                    live ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE, null, null, null));
                            title = null;
                            live = false;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                http.disconnect();
            }
            return tracks;
        }

        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            return new Playlist(this, new ArrayList<>(items), 0);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist file (JSON, in the app's files dir) with the time it was written.
     * Loading: {@code new PlaylistLoader()}, {@code load(context, filename)} (FileNotFoundException when
     * there is none), then, unless {@code isCancelled()} or {@code hasFailed()} (not a playlist file),
     * {@code timestamp} (epoch ms of the save) and {@code getPlaylist(context)}. Saving:
     * {@code new PlaylistLoader(playlist).save(context, filename)}. Setting {@code state} to
     * {@link LoaderState#CANCELLED} cancels; {@code isPending()}, {@code isRunning()} tell it is busy.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                saved = new JSONObject(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
                timestamp = saved.getLong("timestamp");
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONObject p = saved.getJSONObject("playlist");
                JSONArray array = p.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(text(item, "title"), text(item, "description"), text(item, "uri"),
                            AudioItem.Type.valueOf(item.getString("type")), text(item, "artist"),
                            text(item, "album"), text(item, "year")));
                }
                PlaylistBuilder builder = new PlaylistBuilder(text(p, "id"), text(p, "name"));
                builder.folder = text(p, "folder");
                builder.ownerClassName = text(p, "ownerClassName");
                builder.origin = p.isNull("origin") ? null : PlaylistOrigin.valueOf(p.getString("origin"));
                builder.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                for (String detail : DETAILS) {
                    PlaylistBuilder.class.getField(detail).set(builder, text(p, detail));
                }
                return new Playlist(builder, items, p.getInt("currentIndex"));
            } catch (JSONException | IllegalArgumentException | ReflectiveOperationException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                JSONObject p = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("origin", playlist.origin != null ? playlist.origin.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                for (String detail : DETAILS) {
                    p.put(detail, Playlist.class.getField(detail).get(playlist));
                }
                timestamp = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString()
                        .getBytes(Charset.forName("UTF-8"));
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                end(LoaderState.DONE);
            } catch (JSONException | ReflectiveOperationException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        private static String text(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }

        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void end(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
