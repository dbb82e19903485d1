package com.ixlevan.usaeasylistening;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or stream of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Track types, named in the stations' track_types arrays by their lower-case names. */
    public enum Type {
        /** a live radio stream */
        LIVE_STREAM,
        /** an audio file on the network */
        REMOTE_FILE,
        /** an audio file in the app's assets, under the playlist folder */
        ASSET,
        /** a playlist link (M3U or PLS) that stands for the streams it lists */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** @return the type named in a track_types array, REMOTE_FILE for an unknown name */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE_FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return the placeholder that is never the same as a real item */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return isRemote() && type == Type.REMOTE_FILE;
    }

    /** @return true when other is the same track */
    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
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
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
