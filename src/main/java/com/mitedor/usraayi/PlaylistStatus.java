package com.mitedor.usraayi;

// Where the playlist manager is with the playlist; stored by name in its preferences
public enum PlaylistStatus
{
    /**
     * Stored names must stay as they are for stored values to read back.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
