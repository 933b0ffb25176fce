package com.cyrevik.Adel_Ryyan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the Audio23676_track_types array.
     */
    public enum Type {
        ASSET, FILE, URL, LIVE;

        /**
         * @return True for a live stream, which has no end and can't be cached.
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * @param name A track type name such as "asset" or "live"
         * @return The type, or FILE for an unknown name
         */
        public static Type parse(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return FILE;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return The shared empty item
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return True if the track is played over the network
     */
    public boolean isStream() {
        return type == Type.URL || type == Type.LIVE;
    }

    /**
     * @return True for a remote file that is not live, which can be downloaded to the cache
     */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    /**
     * Example: " http://a/b/ " gives "http://a/b".
     */
    public static String normalizeUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * @return True if both items exist and point at the same source
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(url, other.url) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{title, artist, album, year, url, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
