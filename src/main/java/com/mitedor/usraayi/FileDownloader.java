/*
 * Downloads one file per request on the IntentService worker thread, writing the HTTP body to a
 * ".part" file that is renamed onto the target path only once it is complete. Results go out as
 * local broadcasts built by createBroadcast, which copy the request's identifying extras so
 * receivers can match them: DOWNLOADING and PROGRESS along the way, then DOWNLOADED, CANCELLED or
 * ERROR. A CANCEL is recorded in cancelTimes from onStartCommand on the main thread, and the
 * worker reads it before starting, after each read and after the copy loop. Comparing timestamps
 * lets a cancel stop only the requests made at or before it.
 */
package com.mitedor.usraayi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on the IntentService worker thread. CANCEL
 * goes through onStartCommand on the main thread and is read by the worker between reads.
 */
public class FileDownloader extends IntentService
{
    // A progress broadcast at most this often, so the notification is not flooded
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest CANCEL for each source and cache file. A request made at or before
     * that time is cancelled; a later request for the same source runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Created in onCreate, before any request reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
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
        // Handled here instead of in onHandleIntent because the worker is busy with the very
        // download being cancelled; the queue would only reach the CANCEL after that download
        // finished.
        if (intent != null && "com.mitedor.usraayi.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Without TIMESTAMP the cancel is stamped now, which covers every request for the key
            // stamped up to this moment, queued ones included.
            cancelTimes.put(getCancelKey(intent), intent.getLongExtra("com.mitedor.usraayi.extra.TIMESTAMP",
                    System.currentTimeMillis()));
        }

        // The CANCEL is still queued; onHandleIntent drops it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || "com.mitedor.usraayi.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        final String from = intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");
        final String to = intent.getStringExtra("com.mitedor.usraayi.extra.TO_PATH");

        // A request cancelled while it waited in the queue never opens a connection.
        if (isCancelled(intent))
        {
            broadcast("com.mitedor.usraayi.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        final File file = new File(to);

        // Without OVERWRITE a file already at the path is kept and counts as the download
        if (file.exists() && !intent.getBooleanExtra("com.mitedor.usraayi.extra.OVERWRITE", false))
        {
            broadcast("com.mitedor.usraayi.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        // Sent only for a real transfer; the kept-file case above goes straight to DOWNLOADED.
        broadcast("com.mitedor.usraayi.FileDownloader.broadcast.DOWNLOADING", intent);

        // The body goes to a partial file that replaces the path only when complete, so a cancel
        // or an error never leaves a truncated track where the cache expects a whole one.
        final File partial = new File(to + ".part");
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // A stalled connect or read throws after 30 seconds, and the IOException handler turns
            // that into ERROR.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.mitedor.usraayi.extra.ACCEPT_HEADER");

            // An empty ACCEPT_HEADER sets no header.
            if (accept != null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();

            // Anything outside 2xx fails: a 404 gives the download_failed message with "HTTP 404",
            // and the partial file is never created.
            if (code < 200 || code >= 300)
            {
                broadcastError(intent, getString(R.string.download_failed, from, "HTTP " + code));
                return;
            }

            // A server that answers with a page (an error or login page) instead of the track is
            // refused, so the page is not cached as audio.
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.mitedor.usraayi.extra.UNACCEPTABLE_MIME_TYPES");

            if (type != null && unacceptable != null)
            {
                // Parameters after ";" are cut and case is ignored: "Text/HTML; charset=utf-8"
                // becomes "text/html".
                final String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);

                for (final String refused : unacceptable)
                {
                    if (mimeType.equals(refused.toLowerCase(Locale.ROOT)))
                    {
                        broadcastError(intent, getString(R.string.download_refused_type, from, mimeType));
                        return;
                    }
                }
            }

            // -1 when the server sends no length; it is passed on to PROGRESS unchanged.
            final long total = connection.getContentLengthLong();
            long received = 0;
            // Starting at 0 makes the first chunk send a progress broadcast, since the elapsed
            // time then far exceeds the interval.
            long lastProgressTime = 0;
            final InputStream in = connection.getInputStream();

            try
            {
                // Opening the stream truncates any ".part" left at that path by an earlier
                // attempt.
                final OutputStream out = new FileOutputStream(partial);

                try
                {
                    final byte[] buffer = new byte[16384];
                    int count;

                    while ((count = in.read(buffer)) != -1)
                    {
                        // Checked before writing, so the chunk read when the cancel is seen is
                        // dropped.
                        if (isCancelled(intent))
                        {
                            break;
                        }

                        out.write(buffer, 0, count);
                        received += count;
                        final long now = System.currentTimeMillis();

                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                        {
                            lastProgressTime = now;
                            broadcastProgress(intent, received, total);
                        }
                    }
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }

            // Checked again because the loop may have ended by the break, or a cancel may have
            // arrived after the last read.
            if (isCancelled(intent))
            {
                partial.delete();
                broadcast("com.mitedor.usraayi.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }

            // With OVERWRITE the old file stays in place until this rename; a failed rename goes
            // to the IOException handler, which deletes the partial file.
            if (!partial.renameTo(file))
            {
                throw new IOException("Unable to rename " + partial + " to " + file);
            }

            // A closing progress broadcast reports the full count, which the interval may have
            // skipped.
            broadcastProgress(intent, received, total);
            broadcast("com.mitedor.usraayi.FileDownloader.broadcast.DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // Only the partial file is removed; a file already at the target path is left as it
            // was.
            partial.delete();
            // String.valueOf turns an exception without a message into the text "null" rather than
            // failing.
            broadcastError(intent, getString(R.string.download_failed, from, String.valueOf(e.getLocalizedMessage())));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request)
    {
        final Long cancelTime = cancelTimes.get(getCancelKey(request));
        // A request with no TIMESTAMP counts as 0, so any cancel ever recorded for its key cancels
        // it. Example: a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped
        // 1001.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.mitedor.usraayi.extra.TIMESTAMP", 0);
    }

    private static String getCancelKey(Intent intent)
    {
        // Cache file name and source joined by a newline, so a cancel for one pair does not reach
        // another pair that shares either part.
        return intent.getStringExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME") + "\n"
                + intent.getStringExtra("com.mitedor.usraayi.extra.FROM_URI");
    }

    private void broadcastProgress(Intent request, long received, long total)
    {
        final Intent intent = createBroadcast("com.mitedor.usraayi.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.mitedor.usraayi.extra.PROGRESS_BYTES", received);
        intent.putExtra("com.mitedor.usraayi.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message)
    {
        final Intent intent = createBroadcast("com.mitedor.usraayi.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.mitedor.usraayi.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request)
    {
        broadcastManager.sendBroadcast(createBroadcast(action, request));
    }

    /**
     * Every result names the request: its source, path and cache file, and hands back the autoplay
     * flag and intent for whoever finishes the download.
     */
    private static Intent createBroadcast(String action, Intent request)
    {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.extra.FROM_URI",
                request.getStringExtra("com.mitedor.usraayi.extra.FROM_URI"));
        intent.putExtra("com.mitedor.usraayi.extra.TO_PATH",
                request.getStringExtra("com.mitedor.usraayi.extra.TO_PATH"));
        intent.putExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.mitedor.usraayi.extra.AUTOPLAY",
                request.getBooleanExtra("com.mitedor.usraayi.extra.AUTOPLAY", false));
        // Copied only when present, so receivers can tell a missing autoplay intent from a null
        // one.
        final PendingIntent autoplayIntent = request.getParcelableExtra("com.mitedor.usraayi.extra.AUTOPLAY_INTENT");

        if (autoplayIntent != null)
        {
            intent.putExtra("com.mitedor.usraayi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        return intent;
    }
}
