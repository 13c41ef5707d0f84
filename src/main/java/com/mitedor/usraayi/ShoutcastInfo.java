package com.mitedor.usraayi;

/**
 * What a stream server's status page (7.html) tells about a stream. The screen compares with
 * empty() by identity, so "no data" is always the one shared instance.
 */
public class ShoutcastInfo
{
    /**
     * Zeros and an empty title: streamStatus 0 reads as offline.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // Non-zero while the stream is online
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // In kbps
    public final int bitrate;
    private final String songTitle;

    // In the order the status page lists them
    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // So getSongTitle never returns null, whatever the page held.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty()
    {
        // A parsed page of zeros and an empty title is another instance, so identity still tells
        // it from "no data".
        return EMPTY;
    }

    // Never null: the screen tests its length
    public String getSongTitle()
    {
        return songTitle;
    }
}
