package com.mitedor.usraayi;

// One entry of the audio cache: where a track's file is and what is happening to it
public class CacheItem
{
    /**
     * One lifecycle for the download (QUEUED to DOWNLOADED, CANCELLED, ERROR) and the playback
     * marks the screen sets on a row (PLAYING, STREAMING, PAUSED, STOPPED).
     */
    public enum Status
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    // The cached file's path
    public String fileName = "";
    // The playback position in milliseconds
    public int progress;
    // Played while it downloads
    public boolean progressive;

    /**
     * A new entry each call, with status NONE, an empty fileName and zero progress, so a caller
     * may change it freely.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
