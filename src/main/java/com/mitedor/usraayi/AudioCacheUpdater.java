package com.mitedor.usraayi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else its file), and
 * that map is saved to its file.
 */
public class AudioCacheUpdater extends IntentService
{
    // Its own id, so the end of an update does not take down the download notification
    private static final int NOTIFICATION_ID = 0x5ca7e2;

    // Set when the service is destroyed during an update, as the playlist manager cancels its work
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to go to the foreground at once
        startForeground(NOTIFICATION_ID, AudioCacheSaver.makeNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or any other action is ignored, with no broadcast.
        if (intent == null || !"com.mitedor.usraayi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mitedor.usraayi.extra.KEY");
        final String path = intent.getStringExtra("com.mitedor.usraayi.extra.PATH");
        String action;

        try
        {
            // The registered map comes first, so the change also shows in the map the app is
            // using.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (cacheMap == null)
            {
                try
                {
                    // A map read here is not registered; it lives only for this update and its
                    // write.
                    cacheMap = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A cache file not written yet starts with this download
                    cacheMap = new AudioCacheMap(null);
                }
            }

            // Checked after the load and before any change, so a cancelled update leaves both the
            // map and the file as they were.
            if (cancelled)
            {
                action = "com.mitedor.usraayi.AudioCacheUpdater.broadcast.CANCELLED";
            }
            else
            {
                // Path first, then the flag, then the status: setStatus tells the status listener
                // last, once path and flag already hold.
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Written at once even for a registered map, so the download is on disk without
                // waiting for a separate save.
                cacheMap.write(this, filename);
                action = "com.mitedor.usraayi.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.mitedor.usraayi.AudioCacheUpdater.broadcast.ERROR";
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename, key and path go out in every answer, ERROR and CANCELLED included, so the
        // receiver can tell which download it was.
        broadcast.putExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME", filename);
        broadcast.putExtra("com.mitedor.usraayi.extra.KEY", key);
        broadcast.putExtra("com.mitedor.usraayi.extra.PATH", path);
        broadcast.putExtra("com.mitedor.usraayi.extra.AUTOPLAY",
                intent.getBooleanExtra("com.mitedor.usraayi.extra.AUTOPLAY", false));
        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mitedor.usraayi.extra.AUTOPLAY_INTENT");

        // Added only when one was sent, so receivers can test whether the extra is present.
        if (autoplayIntent != null)
        {
            broadcast.putExtra("com.mitedor.usraayi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
