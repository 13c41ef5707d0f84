package com.mitedor.usraayi;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: uri -> CacheItem. The main thread and the saver, loader and updater worker
 * threads all use a map, so every access to the entries holds the map's lock. Listeners are called
 * outside the lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String requestId, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so that a listener set on one thread is seen by the others without taking the lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    /**
     * Insertion order is kept, so write() stores the entries in the order they were added and
     * read() restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * A copy of the entry, so a reader on another thread sees one consistent state; later changes
     * do not show in it. An unknown uri gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String uri)
    {
        final CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        final CacheItem item = items.get(uri);
        // An unknown uri gives NONE rather than null.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    // Cached means downloaded and with a file path; the file itself is not checked
    public synchronized boolean isCached(String uri)
    {
        final CacheItem item = items.get(uri);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        synchronized (this)
        {
            obtain(uri).status = status;
        }

        // Read once into a local, so a change on another thread cannot null it between the check
        // and the call. The call comes after the lock is released.
        final StatusListener listener = statusListener;

        if (listener != null)
        {
            listener.setItemStatus(uri, status);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        obtain(uri).downloaded = downloaded;
    }

    // The playback position in milliseconds
    public synchronized void setProgress(String uri, int progress)
    {
        obtain(uri).progress = progress;
    }

    public synchronized String getPath(String uri)
    {
        final CacheItem item = items.get(uri);
        // Never null: an unknown uri, or an entry with no file, gives "".
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setPath(String uri, String path)
    {
        obtain(uri).fileName = path;
    }

    /**
     * The cache folder in the app's files on external storage. The map has no context of its own,
     * so it takes the application context AudioCacheService handed to NetworkChecker.
     */
    public String getDirectory()
    {
        final Context context = NetworkChecker.getContext();
        // getExternalFilesDir gives null when external storage is not available. That case, and a
        // missing context, fall back to audio_cache under the external storage root.
        final File base = context != null ? context.getExternalFilesDir(null) : null;
        return new File(base != null ? base : Environment.getExternalStorageDirectory(), "audio_cache")
                .getAbsolutePath();
    }

    public String makePath(String uri)
    {
        return getDirectory() + "/" + AudioItem.getFileName(uri);
    }

    /**
     * Carries the other map's entries into this one; on the same uri the other map's entry wins.
     * An entry there that holds no file (only a playback mark or position) keeps this map's file,
     * so a mark set while this map was loading does not undo a download.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        final Map<String, CacheItem> carried = new LinkedHashMap<>();

        // Copied under the other map's lock only, so two maps' locks are never held together
        synchronized (other)
        {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                carried.put(entry.getKey(), copy(entry.getValue()));
            }
        }

        synchronized (this)
        {
            for (final Map.Entry<String, CacheItem> entry : carried.entrySet())
            {
                final CacheItem item = entry.getValue();
                final CacheItem kept = items.get(entry.getKey());

                // Example: here u is downloaded at path p, and the other map has u with no file,
                // status NONE and progress 5000. u keeps p, its download flag and its status, and
                // takes progress 5000.
                if (kept != null && (item.fileName == null || item.fileName.length() == 0))
                {
                    // NONE means no status was set in the other map, so it does not overwrite the
                    // one kept here.
                    if (item.status != CacheItem.Status.NONE)
                    {
                        kept.status = item.status;
                    }

                    kept.progress = item.progress;
                }
                else
                {
                    // A new uri, or an entry that names a file, replaces this map's entry whole,
                    // including the downloaded flag.
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    // Writes the map to the app's private file, from a snapshot so the lock is not held during the write
    void write(Context context, String filename) throws IOException
    {
        final Map<String, CacheItem> snapshot = new LinkedHashMap<>();

        synchronized (this)
        {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                snapshot.put(entry.getKey(), copy(entry.getValue()));
            }
        }

        // Layout: the entry count, then for each entry the uri, status name, downloaded, file
        // name, progress and progressive. read() must take the fields in exactly this order.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(context.getFileStreamPath(filename))));

        try
        {
            out.writeInt(snapshot.size());

            for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet())
            {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                // writeUTF cannot take null, so a missing path is stored as "" and reads back as
                // "". A string over 65535 encoded bytes makes writeUTF throw.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeInt(item.progress);
                out.writeBoolean(item.progressive);
            }
        }
        finally
        {
            out.close();
        }
    }

    // Reads a map written by write(); FileNotFoundException when the file is missing
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(filename))));

        try
        {
            final AudioCacheMap map = new AudioCacheMap(null);

            // A zero or negative count gives an empty map.
            for (int count = in.readInt(); count > 0; count--)
            {
                final String uri = in.readUTF();
                final CacheItem item = new CacheItem();

                try
                {
                    // Statuses are stored by enum name, so renaming a CacheItem.Status value makes
                    // existing files fail to load with this IOException.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException e)
                {
                    throw new IOException("Unknown cache status in " + filename, e);
                }

                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.progressive = in.readBoolean();
                map.items.put(uri, item);
            }

            return map;
        }
        finally
        {
            in.close();
        }
    }

    // The entry for the uri, made when there is none: every setter adds the uri to the map
    private CacheItem obtain(String uri)
    {
        // Callers already hold the map's lock; this touches items without taking it.
        CacheItem item = items.get(uri);

        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    private static CacheItem copy(CacheItem item)
    {
        // A fresh object, so later changes to the stored entry do not show in the copy.
        final CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        copy.progressive = item.progressive;
        return copy;
    }
}
