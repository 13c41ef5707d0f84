package com.mitedor.usraayi;

// Hears a track's tags; a null info means none were found
public interface TrackInfoListener
{
    /**
     * Implementations must check for null before reading any field.
     */
    void onTrackInfo(TrackInfo info);
}
