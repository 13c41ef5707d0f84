package com.mitedor.usraayi;

import android.content.Context;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    // This app has one player type: tracks are streamed, or played from the cache when downloaded
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
