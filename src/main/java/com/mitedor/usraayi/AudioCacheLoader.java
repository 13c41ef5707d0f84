/*
 * Each intent runs on the IntentService's single worker thread, so loads run one after another.
 * The load reads the file, then registers the map unless the service was destroyed while reading.
 * One local broadcast reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, so listeners learn the
 * outcome whichever way the load ends.
 */
package com.mitedor.usraayi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it under that name for
 * AudioCacheService to take over. MERGE_AND_DELETE is handed back in every answer.
 */
public class AudioCacheLoader extends IntentService
{
    // Set when the service is destroyed during a load, as the playlist manager cancels its loads
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Taken in onCreate, which runs before any onHandleIntent, so the broadcast at the end
        // always has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy; a read already under way still finishes, but its map is then
        // dropped and CANCELLED is sent.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            // A null intent carries no filename, so nothing is loaded and no broadcast is sent.
            return;
        }

        final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");
        String action;

        try
        {
            final AudioCacheMap cacheMap = AudioCacheMap.read(this, filename);

            // Checked after the read, not before, so a destroy during a long read still keeps the
            // half-stale map out of AudioCacheService.
            if (cancelled)
            {
                action = "com.mitedor.usraayi.AudioCacheLoader.broadcast.CANCELLED";
            }
            else
            {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = "com.mitedor.usraayi.AudioCacheLoader.broadcast.LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch has to stay above the IOException one, as FileNotFoundException is an
            // IOException and would otherwise be reported as ERROR.
            action = "com.mitedor.usraayi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.mitedor.usraayi.AudioCacheLoader.broadcast.ERROR";
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mitedor.usraayi.extra.FILENAME", filename);
        // An intent without the flag reports false.
        broadcast.putExtra("com.mitedor.usraayi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mitedor.usraayi.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
