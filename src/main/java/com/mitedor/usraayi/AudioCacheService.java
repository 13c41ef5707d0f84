/*
 * Keeps the audio cache map for one current cache file, starts audio downloads through
 * FileDownloader, and hands saving and loading of cache files to the AudioCacheSaver and
 * AudioCacheLoader services. The results of those services come back as local broadcasts to four
 * inner receivers, which update the map and the shared state and send this service's own
 * AudioCache broadcasts. The shared state is several strings: currentFilename, savingFilename,
 * loadingFilename and pendingFilename. They keep one save and one load in flight per name, and
 * they make a load of a file that is being saved wait until that save ends. The activeDownloads
 * counter and the pendingDownloads set decide when the service leaves the foreground. The
 * timestamps lastChangeTime and lastSaveTime decide whether saveCurrent writes anything.
 */
package com.mitedor.usraayi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
    /**
     * Static, so every instance in the process shares it; created lazily by registerCacheMap, and
     * getCacheMap returns null until then. The saver and loader intents carry only a filename, so
     * a map is exchanged with them by registering it here under that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache file whose map is held in cacheMap; it stays empty until loadCacheMap sets
     * it. startDownload sends it with every download, so the receivers can match results against
     * it.
     */
    String currentFilename = "";
    /**
     * Load request that loadFile deferred because the same file was being saved; the saver
     * receiver starts it after any result for that save.
     */
    private String pendingFilename = "";

    /**
     * Request ids handed to the downloader and not yet finished. Every removal path sets it back
     * to null once it is empty, so readers check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startDownload calls still holding the foreground notification. Each finish path
     * decrements it and clamps it at 0; reaching 0 saves the current map and leaves the
     * foreground.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped by each item status change and each applied load; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only on a confirmed save, and set to that save's start time. Example: change at 100,
     * save starts at 150, change at 160, SAVED arrives: lastSaveTime becomes 150, which is below
     * 160, so the change still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * File with a save in flight. saveFile skips a second save of the same name, and any saver
     * result for this name clears it.
     */
    private String savingFilename;
    /**
     * File with a load in flight. loadFile skips a repeated load of this name, and the loader
     * receiver only acts on results that match it, except for merge loads.
     */
    private String loadingFilename;

    /**
     * Optional extra receiver of item status changes; itemListener forwards to it when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name, so the same
     * call both registers and unregisters.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (AudioCacheService.cacheMaps == null)
        {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }

        if (AudioCacheService.cacheMaps != null)
        {
            if (cacheMap != null)
            {
                AudioCacheService.cacheMaps.put(filename, cacheMap);
            }
            else
            {
                AudioCacheService.cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
     * "notfound_" plus the filename. It returns false for an empty name or for a name never
     * flagged, and it expects a non-null filename.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Writes the current file only when something changed since the last confirmed save. It is
     * called when the last active download ends and from onDestroy.
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges())
        {
            saveFile(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service and passes it only the filename. The map must
     * therefore be registered under that name before the service starts. A new call for the name
     * already in savingFilename is dropped, while a call for a different name replaces
     * savingFilename.
     */
    private void saveFile(final String filename, final AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
        {
            return;
        }

        if (!filename.equals(savingFilename))
        {
            final Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            serviceIntent.putExtra("com.mitedor.usraayi.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded for the SAVED handler, which copies it into lastSaveTime so that edits made
            // during the save stay unsaved.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null)
        {
            return AudioCacheService.cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Sets the flag that isNotFound reads; apply() commits the change to memory at once and writes
     * it to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save start
     * counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. Every map that this
     * service adopts gets this listener attached.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override public final void onDeleteResult(String requestId, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(requestId, path);
            }
            else
            {
                broadcastFileError(requestId, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set when this map
     * is built. onCreate replaces the map if it is null or EMPTY and then attaches itemListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change of an item in the adopted map passes through here. It stamps
     * lastChangeTime, so the next saveCurrent writes the file, and it broadcasts STATUS_CHANGE
     * with the status name and the request id.
     */
    private StatusListener itemListener = new StatusListener()
    {
        @Override public final void setItemStatus(String requestId, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mitedor.usraayi.extra.STATUS", status.name());
            intent.putExtra("com.mitedor.usraayi.extra.FILE", requestId);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
            {
                listener.setItemStatus(requestId, status);
            }
        }
    };

    /**
     * Built once on the "audio_cache" channel and then reused. Later callers change it in place,
     * so a content text set for one notification stays on the builder until it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet keeps each id once, so adding the same id from both startDownload and the
     * DOWNLOADING broadcast still leaves one entry.
     */
    private void addPending(String pendingDownload)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(pendingDownload);
    }

    /**
     * Handles save results only for savingFilename; results for other names are ignored. Every
     * outcome clears savingFilename and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mitedor.usraayi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime is the time the save started, so changes made while it was
                    // running still count as unsaved.
                    lastSaveTime = saveStartTime;

                    // Tells clients that the save of this file has been confirmed.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mitedor.usraayi.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mitedor.usraayi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // The name is cleared before loadFile runs. Otherwise loadFile would see the
                    // same name in savingFilename and defer the load again instead of starting it.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mitedor.usraayi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    // Unlike SAVED, this leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved after a cancelled or failed save.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.mitedor.usraayi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED makes the named file current. A merge-and-delete
     * LOADED folds another file's map into the current one and then removes that source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mitedor.usraayi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    final boolean isMergeAndDelete = intent.getBooleanExtra(
                            "com.mitedor.usraayi.extra.MERGE_AND_DELETE", false);

                    if (isMergeAndDelete)
                    {
                        // Stays false when the source is the current file or has no registered
                        // map; in those cases nothing is broadcast.
                        boolean success = false;

                        // A merge of the current file into itself would be meaningless, so it is
                        // skipped.
                        if (!filename.equals(AudioCacheService.this.currentFilename))
                        {
                            // The loaded map is expected under the source filename in cacheMaps;
                            // if none is there, nothing changes.
                            AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);

                            if (newCacheMap != null)
                            {
                                newCacheMap.deleteListener = mapListener;
                                newCacheMap.statusListener = itemListener;

                                // The current map's items are merged into the loaded map, which
                                // then becomes the current map. It is re-registered under
                                // currentFilename, so the merged data belongs to the current file
                                // and not to the source.
                                if (newCacheMap != cacheMap && cacheMap != null)
                                {
                                    newCacheMap.mergeFrom(cacheMap);
                                }

                                cacheMap = newCacheMap;
                                AudioCacheService.registerCacheMap(AudioCacheService.this
                                        .currentFilename, cacheMap);

                                // The merged cache file is no longer needed
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override public final void onFinished(boolean success)
                                        {
                                        }
                                    })
                                            .execute(path);
                                }

                                // Flags the source as gone for isNotFound and drops its
                                // registration. The asynchronous delete above reports nothing.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success)
                        {
                            // Stamping the change makes hasUnsavedChanges true, so the merged
                            // result is written to the current file by the next saveCurrent.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain LOADED result is applied if it is the current file or the one
                        // being loaded, which then becomes current. Any other result is dropped.
                        if (filename.equals(AudioCacheService.this.currentFilename) || filename.equals(loadingFilename))
                        {
                            // loadCacheMap adopts the map registered for this name, merges the
                            // in-memory map into it, and makes the name current. loadingFilename
                            // still equals the name at this point, so a loadFile call made inside
                            // loadCacheMap for that same name starts nothing.
                            loadCacheMap(filename, true);

                            // Clears a matching deferred load so the saver receiver does not load
                            // this file a second time.
                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.mitedor.usraayi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");

                // Only a cancellation of the load in flight is reported; others are ignored.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mitedor.usraayi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");
                final boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.mitedor.usraayi.extra.MERGE_AND_DELETE", false);

                // For a merge source, a missing file is only recorded. For a normal load that is
                // in flight, it becomes a generic ERROR broadcast.
                if (isMergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mitedor.usraayi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");
                final boolean isMergeAndDelete = intent.getBooleanExtra(
                        "com.mitedor.usraayi.extra.MERGE_AND_DELETE", false);

                // Errors of merge loads are dropped without any broadcast.
                if (!isMergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra. This service starts that updater
     * for downloads that belong to a cache file other than the current one. Only ids found in
     * pendingDownloads affect the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mitedor.usraayi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.KEY");

                if (requestId != null && requestId.length() > 0)
                {
                    final String path = intent.getStringExtra("com.mitedor.usraayi.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.mitedor.usraayi.extra.AUTOPLAY",
                            false);

                    // The autoplay target travels inside the result, so playback can start without
                    // the service knowing the requester.
                    if (autoPlay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mitedor.usraayi.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // The autoplay target was cancelled; ignore
                            }
                        }
                    }

                    // Only a pending id ends a counted download. A SAVED result for any other id
                    // still announces the download but leaves the count alone.
                    if (isPending(requestId))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(requestId);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(requestId, path);
                        activeDownloads--;

                        // When the count reaches 0 the current map is saved and the notification
                        // is removed, since stopForeground(true) also removes it.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(requestId, path);
                    }
                }
            }
            else if ("com.mitedor.usraayi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.KEY");

                if (requestId != null && requestId.length() > 0)
                {
                    if (isPending(requestId))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(requestId);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mitedor.usraayi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.KEY");

                if (requestId != null && requestId.length() > 0)
                {
                    if (isPending(requestId))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(requestId);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads --;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. isCurrent is true when the download was started for the file
     * that is current now. A download for another file is still applied when the current map
     * already holds its id. DOWNLOADING is tested in its own if, and the chain that follows starts
     * at DOWNLOADED, so each action reaches exactly one branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.mitedor.usraayi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");

                if (requestId != null && requestId.length() > 0)
                {
                    // Marking the id pending here ensures that its later result decrements the
                    // download count.
                    if (isCurrent || cacheMap.hasItem(requestId))
                    {
                        final String path = intent.getStringExtra("com.mitedor.usraayi.extra.TO_PATH");
                        cacheMap.setStatus(requestId, CacheItem.Status.DOWNLOADING);
                        addPending(requestId);

                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mitedor.usraayi.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mitedor.usraayi.extra.FROM_URI", requestId);
                        broadcast.putExtra("com.mitedor.usraayi.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mitedor.usraayi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");

                if (requestId != null && requestId.length() > 0 && (isCurrent || cacheMap
                        .hasItem(requestId)))
                {
                    final String path = intent.getStringExtra("com.mitedor.usraayi.extra.TO_PATH");

                    // The downloaded flag is set before the status change, so the status listener
                    // already sees the item as downloaded.
                    cacheMap.setDownloaded(requestId, true);
                    cacheMap.setStatus(requestId, CacheItem.Status.DOWNLOADED);

                    final boolean autoPlay = intent.getBooleanExtra("com.mitedor.usraayi.extra.AUTOPLAY",
                            false);

                    if (autoPlay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mitedor.usraayi.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // The autoplay target was cancelled; ignore
                            }
                        }
                    }

                    // Computed before the id is removed below, because after removal isPending
                    // would return false. A download for the current file counts even when its id
                    // is not in the set.
                    final boolean wasPending = isCurrent || isPending(requestId);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(requestId);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(requestId, path);

                    if (wasPending)
                    {
                        activeDownloads --;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // Downloads for another cache file are recorded by the updater service
                if (!isCurrent)
                {
                    final String path = intent.getStringExtra("com.mitedor.usraayi.extra.TO_PATH");

                    if (filename != null && !filename.isEmpty()
                            && requestId != null && !requestId.isEmpty()
                            && path != null && !path.isEmpty())
                    {
                        final Intent downloadIntent = new Intent
                                ("com.mitedor.usraayi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null)
                        {
                            // Copies every original extra first, so the three explicit extras put
                            // next overwrite any copies under the same keys.
                            downloadIntent.putExtras(intent.getExtras());
                        }

                        downloadIntent.putExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME",
                                filename);
                        downloadIntent.putExtra("com.mitedor.usraayi.extra.KEY", requestId);
                        downloadIntent.putExtra("com.mitedor.usraayi.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this,
                                downloadIntent);
                    }
                }
            }
            else if ("com.mitedor.usraayi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");

                if (requestId != null && requestId.length() > 0 && (isCurrent || cacheMap
                        .hasItem(requestId)))
                {
                    final long progress = intent.getLongExtra("com.mitedor.usraayi.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mitedor.usraayi.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.mitedor.usraayi.extra.TO_PATH");
                    String file;

                    // Shows only the last path segment. Example: "/data/cache/a.mp3" gives
                    // "a.mp3"; a path with no separator is shown whole; a null path shows an empty
                    // text.
                    if (path == null)
                    {
                        file = "";
                    }
                    else
                    {
                        file = path;

                        int slash = file.lastIndexOf('/');

                        if (slash < 0)
                        {
                            slash = file.lastIndexOf('\\');
                        }

                        if (slash >= 0)
                        {
                            file = file.substring(slash + 1);
                        }
                    }

                    // The byte counts become the bar's maximum and position. Example: total
                    // 1048576 and progress 524288 show a half-filled bar; missing extras default
                    // to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            else if ("com.mitedor.usraayi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");

                if (requestId != null && requestId.length() > 0 && (isCurrent || cacheMap
                        .hasItem(requestId)))
                {
                    // The item's status is updated for any known id, but the count drops only for
                    // current or pending downloads.
                    cacheMap.setStatus(requestId, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(requestId))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(requestId);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads --;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mitedor.usraayi.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");

                if (requestId != null && requestId.length() > 0 && (isCurrent || cacheMap
                        .hasItem(requestId)))
                {
                    cacheMap.setStatus(requestId, CacheItem.Status.ERROR);

                    final String error = intent.getStringExtra("com.mitedor.usraayi.extra.ERROR_MESSAGE");

                    // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                    // otherwise a generic error with an empty FILE is sent.
                    if (error != null && error.length() > 0)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mitedor.usraayi.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mitedor.usraayi.extra.FILE", error);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Releases the same count and foreground state as a cancellation does.
                    if (isCurrent || isPending(requestId))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(requestId);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads --;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService()
    {
    }

    /**
     * Returns a LocalBinder that wraps this service, so clients in the same process can call its
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager is set first because every receiver below registers with it. The receivers
     * listen only on LocalBroadcastManager, so they see broadcasts sent through it in this process
     * and not system-wide broadcasts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);

        // On Android O and later, notifications need a channel. This creates the low-importance
        // "audio_cache" channel used by getNotificationBuilder, with no badge, lights or
        // vibration, hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel notificationChannel = new NotificationChannel
                    ("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY map, so the map gets a fresh instance that can
        // accept listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Attaching the listener here makes every status change stamp lastChangeTime and reach
        // clients.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null)
        {
            final IntentFilter downloaderFilter = new IntentFilter(
                    "com.mitedor.usraayi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mitedor.usraayi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mitedor.usraayi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mitedor.usraayi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mitedor.usraayi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter saverFilter = new IntentFilter("com.mitedor.usraayi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mitedor.usraayi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mitedor.usraayi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh saver receiver starts with no save in flight.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter loaderFilter = new IntentFilter("com.mitedor.usraayi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mitedor.usraayi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mitedor.usraayi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mitedor.usraayi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // A fresh loader receiver starts with no load in flight.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            final IntentFilter updaterFilter = new IntentFilter(
                    "com.mitedor.usraayi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mitedor.usraayi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mitedor.usraayi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result can change state during teardown.
     * saveCurrent then hands the map to the saver through the static cacheMaps, which outlives
     * this instance. Last, the listeners are detached, so the map left in cacheMaps no longer
     * calls back into this service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Requires a non-null intent with an action. START_NOT_STICKY means the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // START and SET_ITEM only get the service started; they change no state.
        if (action.equals("com.mitedor.usraayi.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mitedor.usraayi.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");

            // A missing or empty filename falls back to the current file; if both are empty,
            // saveFile ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save; without it, the file is always saved.
            if (!intent.getBooleanExtra("com.mitedor.usraayi.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mitedor.usraayi.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mitedor.usraayi.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // The same fallback applies as for saving; loadFile ignores a name that is still null
            // or empty.
            loadFile(filename);
        }
        else if (action.equals("com.mitedor.usraayi.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mitedor.usraayi.AudioCache.action.DOWNLOAD"))
        {
            final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mitedor.usraayi.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mitedor.usraayi.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra(
                    "com.mitedor.usraayi.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped here; clients learn the outcome through the broadcasts
            // that startDownload sends.
            startDownload(requestId, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.mitedor.usraayi.AudioCache.action.DELETE"))
        {
            final String requestId = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");

            // Outcome is reported by DELETED or ERROR broadcasts from the asynchronous delete.
            deleteItem(requestId);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Have onRebind() called when clients bind again
        return true;
    }

    /**
     * This and the other broadcast helpers send local broadcasts with CATEGORY_DEFAULT, matching
     * the category the filters in onCreate use.
     */
    final void broadcastLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.extra.FROM_URI", key);
        intent.putExtra("com.mitedor.usraayi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(final String requestId, final String error)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mitedor.usraayi.extra.FILE", requestId);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.extra.FROM_URI", key);
        intent.putExtra("com.mitedor.usraayi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, for failures that have no text to report.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null id or with no pending set; both give false.
     */
    final boolean isPending(final String requestId)
    {
        return pendingDownloads != null && requestId != null && pendingDownloads.contains(requestId);
    }

    /**
     * When no map is registered for the name, an empty map is created, registered and filled by
     * starting the loader, and the old map is dropped without a merge. Otherwise the registered
     * map is adopted and, if requested, the old map is merged into it. Either way the name becomes
     * current at once, before the loader finishes.
     */
    final void loadCacheMap(final String filename, final boolean mergeWithUnlockedMap)
    {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);

        if (newCacheMap == null)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = itemListener;

            if (mergeWithUnlockedMap && cacheMap != null && newCacheMap != cacheMap)
            {
                newCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = newCacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Always saves the in-memory map, whichever filename is given.
     */
    final void saveCache(final String filename)
    {
        saveFile(filename, cacheMap);
    }

    /**
     * A repeated request for the file being loaded is ignored, and a null or empty name starts
     * nothing. The loader is started with plain startService, unlike the saver, which is started
     * as a foreground service.
     */
    final void loadFile(final String filename)
    {
        // A load of the file being saved waits for the save's result, which starts it
        if (filename != null && filename.equals(savingFilename))
        {
            pendingFilename = filename;
            return;
        }

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            final Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mitedor.usraayi.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(serviceIntent);

            // The deferred request is now running, so it is cleared to keep the saver receiver
            // from starting it again.
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Returns true when the request is handled: already pending, already cached, or started. It
     * returns false when offline, when there is no map, or when the source is empty. force only
     * decides whether the cached check is skipped; the downloader is sent OVERWRITE false in every
     * case.
     */
    public final boolean startDownload(final String from, final boolean force, final boolean
            autoplay, final PendingIntent autoplayIntent)
    {
        // A download already in flight is neither counted nor started twice.
        if (isPending(from))
        {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted before going foreground, so every early return below can release it with
        // releaseForeground.
        activeDownloads ++;
        // startForeground runs before the cache check and the network check. The already-cached,
        // offline and empty-source returns below start no download, so they release it again.
        this.startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && from != null && from.length() > 0)
        {
            // A cached item counts only if its file still exists; otherwise it falls through and
            // is downloaded again.
            if (!force && cacheMap.isCached(from))
            {
                final String path = cacheMap.getPath(from);
                final File file = new File(path);

                if (file.exists())
                {
                    cacheMap.setStatus(from, CacheItem.Status.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.mitedor.usraayi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mitedor.usraayi.extra.FROM_URI", from);
                    intent.putExtra("com.mitedor.usraayi.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    releaseForeground();
                    return true;
                }
            }

            if (!NetworkChecker.isAvailable())
            {
                releaseForeground();
                return false;
            }

            // The path is chosen and stored in the map before the download starts, so queries made
            // during the download already return it.
            cacheMap.setStatus(from, CacheItem.Status.QUEUED);
            final File directory = new File(cacheMap.getDirectory());
            directory.mkdirs();
            final String to = cacheMap.makePath(from);
            cacheMap.setPath(from, to);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mitedor.usraayi.extra.FROM_URI", from);
            intent.putExtra("com.mitedor.usraayi.extra.TO_PATH", cacheMap.getPath(from));
            intent.putExtra("com.mitedor.usraayi.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mitedor.usraayi.extra.AUTOPLAY", autoplay);
            // Results come back with this name, which the downloader receiver compares with
            // currentFilename to decide whether they belong to the current file.
            intent.putExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mitedor.usraayi.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
            {
                intent.putExtra("com.mitedor.usraayi.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            intent.putExtra("com.mitedor.usraayi.extra.OVERWRITE", false);
            // Accepts audio types but rejects HTML, so an error page served in place of the audio
            // is not saved as audio.
            final ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.mitedor.usraayi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // The id is recorded after the downloader has started, and its finish handlers then
            // remove it and release the count.
            addPending(from);

            return true;
        }

        releaseForeground();
        return false;
    }

    // Ends the foreground count taken for a request that started no download
    private void releaseForeground()
    {
        activeDownloads --;

        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Plain download: the cache check is kept and nothing autoplays.
     */
    public final boolean download(final String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Refuses when the network check reports no network, as well as for a missing map or an empty
     * id. It returns true for any cached id, even when the stored path is empty and nothing is
     * done.
     */
    public final boolean deleteItem(final String requestId)
    {
        if (cacheMap == null || requestId == null || requestId.length() <= 0 || !NetworkChecker
                .isAvailable())
        {
            return false;
        }

        if (cacheMap.isCached(requestId))
        {
            final String path = cacheMap.getPath(requestId);

            if (path != null && path.length() > 0)
            {
                final File file = new File(path);

                if (file.exists())
                {
                    // The map is held here, as onDestroy drops cacheMap before a late result
                    final AudioCacheMap map = cacheMap;
                    // The file is deleted in the background. On success the item is marked not
                    // downloaded and READY and DELETED is broadcast; on failure an ERROR with the
                    // path is broadcast.
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override public final void onFinished(boolean success)
                        {
                            if (success)
                            {
                                map.setDownloaded(requestId, false);
                                map.setStatus(requestId, CacheItem.Status.READY);
                                broadcastDeleted(requestId, path);
                            }
                            else
                            {
                                broadcastFileError(requestId, getString(R.string
                                        .unable_to_delete_file, path));
                            }
                        }
                    })
                            .execute(path);
                }
                else
                {
                    // The file is already gone, so only the map's record is reset.
                    cacheMap.setDownloaded(requestId, false);
                    cacheMap.setStatus(requestId, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Reports whether the current map knows the id, and false when there is no map.
     */
    public final boolean isDownloaded(String requestId)
    {
        return cacheMap != null && cacheMap.hasItem(requestId);
    }

    /**
     * Returns an empty path when there is no map.
     */
    public final String getItemPath(String requestId)
    {
        return cacheMap != null ? cacheMap.getPath(requestId) : "";
    }

    public final boolean isCached(final String requestId)
    {
        return cacheMap != null && cacheMap.isCached(requestId);
    }

    public final void setItemDownloaded(final String requestId, final boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(requestId, downloaded);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String requestId)
    {
        return cacheMap != null ? cacheMap.getItem(requestId) : CacheItem.empty();
    }

    public final void setItemStatus(String requestId, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(requestId, status);
        }
    }

    /**
     * Without a map the progress update is dropped.
     */
    public final void updateProgress(String requestId, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(requestId, progress);
        }
    }
}
