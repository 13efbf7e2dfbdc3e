package com.ZennoNix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Items are made by {@link Playlist.PlaylistBuilder} from a
 * screen's four arrays (files, titles, descriptions, types) and by {@link Playlist.PlaylistLoader}
 * from a saved playlist file; they are Parcelable (saved state, intent extras).
 * <ul>
 * <li>Fields: {@code title}, {@code description}, {@code uri} (asset file name relative to
 * {@code Playlist.folder}, or an http URL), {@code artist}, {@code album}, {@code year},
 * {@code type} ({@link Type}).</li>
 * <li>{@code isAsset()}: bundled in the app's assets.</li>
 * <li>{@code isCacheable()}: a remote (http) source; callers add {@code !type.isLiveStream()} to
 * download or cache it.</li>
 * <li>{@code hasShareableUri()}: the uri is a web address worth showing or sharing.</li>
 * <li>{@code isSameAs(AudioItem)}, static {@code areSame(AudioItem, AudioItem)} (null-safe):
 * same track.</li>
 * <li>static {@code empty()}: the item that stands for "none"; matches no real track.</li>
 * </ul>
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by its {@code _track_types} value: "asset", "remote" (a remote
     * file), "stream" (a live stream) or "expandable" (a remote M3U playlist that the builder
     * turns into its tracks).
     */
    public enum Type {
        ASSET, REMOTE, STREAM, EXPANDABLE;

        /** @return true for a live stream, which is never downloaded, cached or made a ringtone */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** @return the kind a {@code _track_types} value names (case aside) */
        public static Type fromString(String value) {
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET, null, null, null);

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String title, String description, String uri, Type type, String artist, String album, String year) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean hasShareableUri() {
        return isCacheable();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
