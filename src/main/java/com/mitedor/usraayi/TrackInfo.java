package com.mitedor.usraayi;

// A track's tags, for the track info dialog
public class TrackInfo
{
    /**
     * Plain public fields with no defaults, so a tag that is never set stays null.
     */
    public String artist;
    public String album;
    public String year;
}
