package com.mitedor.usraayi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file. AudioCacheService registers the
 * map before it starts the saver and sends only the filename.
 */
public class AudioCacheSaver extends IntentService
{
    // Its own id, so the end of a save does not take down the download notification
    private static final int NOTIFICATION_ID = 0x5ca7e1;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to go to the foreground at once
        startForeground(NOTIFICATION_ID, makeNotification(this));

        // The notification goes up for every start command before the intent is queued. Repeat
        // calls reuse the same id.
        return super.onStartCommand(intent, flags, startId);
    }

    // What the cache's workers show while they write a cache file
    static Notification makeNotification(Context context)
    {
        // The application context keeps the notification from holding the service. The
        // "audio_cache" channel has to exist for it to show on Android 8 and later.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent has nothing to save, and no broadcast is sent for it.
        if (intent == null)
        {
            return;
        }

        final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");
        // Only a registered map is written. The saver never reads the file itself, so an
        // unregistered filename ends as CANCELLED.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action;

        // A map unloaded before its save ran leaves nothing to write: the save is withdrawn
        if (cacheMap == null)
        {
            action = "com.mitedor.usraayi.AudioCacheSaver.broadcast.CANCELLED";
        }
        else
        {
            try
            {
                // write() snapshots the map under its lock, so changes made while the file is
                // written go out with the next save.
                cacheMap.write(this, filename);
                action = "com.mitedor.usraayi.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                action = "com.mitedor.usraayi.AudioCacheSaver.broadcast.ERROR";
            }
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mitedor.usraayi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
