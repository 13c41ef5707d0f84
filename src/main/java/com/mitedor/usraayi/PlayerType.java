package com.mitedor.usraayi;

// How the audio screen plays its tracks
public enum PlayerType
{
    /**
     * The one constant, so every screen streams its tracks.
     */
    STREAM
}
