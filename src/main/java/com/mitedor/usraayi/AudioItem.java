package com.mitedor.usraayi;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist, made from the track arrays: a file name in the assets or a URL
public class AudioItem implements Parcelable
{
    // The names stand in the track types array
    public enum Type
    {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    /**
     * Shared by every caller of empty(), so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in the order writeToParcel writes them. Changing one side means changing the
     * other.
     */
    protected AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // The type travels by name; a name that is no Type makes valueOf throw.
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * The last segment of the URI's path, without query or fragment: "http://a/b/song.mp3?x=1"
     * gives "song.mp3". Cached files are named by it.
     */
    public static String getFileName(String uri)
    {
        // A null uri gives "".
        if (uri == null)
            return "";
        String path = uri;
        final int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        final int fragment = path.indexOf('#');
        if (fragment >= 0)
            path = path.substring(0, fragment);
        // With no '/', lastIndexOf gives -1 and the whole path is kept. A trailing '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // Two items are the same track when they name the same file or URL
    public static boolean isSameTrack(AudioItem first, AudioItem second)
    {
        // Only uri decides, and two null uris are never the same track.
        return first != null && second != null && first.uri != null && first.uri.equals(second.uri);
    }

    private boolean isRemote()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // A file in the app's assets, under the playlist's folder
    public boolean isAsset()
    {
        // Any "://" marks a scheme. An empty uri is not an asset.
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    // A remote file can be kept in the cache; a live stream has no end to download
    public boolean isDownloadable()
    {
        return isRemote() && !type.isLiveStream();
    }

    public boolean hasShareableUrl()
    {
        return isRemote();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof AudioItem))
            return false;
        final AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(year, item.year)
                && type == item.type;
    }

    @Override
    public int hashCode()
    {
        // Hashes only uri, which equals also compares, so equal items hash alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }
}
