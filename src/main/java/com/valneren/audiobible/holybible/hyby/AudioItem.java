package com.valneren.audiobible.holybible.hyby;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri, relative to the playlist's folder for a bundled
 * asset), what kind it is, and what is shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, as the track_types arrays name them.
     */
    public enum Type {
        ASSET("asset"), FILE("file"), STREAM("stream"), FEED("feed");

        public final String key;

        Type(String key) {
            this.key = key;
        }

        public static Type fromKey(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + key);
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that stands for no track; it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.matches(b));
    }

    /** The same track: the same location. */
    public boolean matches(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file can be kept in the offline cache; a bundled asset or a live stream can't. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /** A remote track's address means something to whoever it is shared with. */
    public boolean hasShareableUri() {
        return (type == Type.FILE || type == Type.STREAM) && !TextUtils.isEmpty(uri);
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
