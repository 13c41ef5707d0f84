package com.mitedor.usraayi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The track-info fetch the screen keeps in currentTask. The listener hears the result on the main
 * thread; AsyncTask skips onPostExecute once cancel() is called, so a cancelled task hands back
 * nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo>
{
    private final GetExternalMetadataListener listener;

    protected MetadataTask(GetExternalMetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        // The listener must not be null. It hears info exactly as doInBackground returned it.
        listener.onGetExternalMetadata(this, info);
    }

    // The file's own title as the song title, or empty() when it carries none
    static ShoutcastInfo readTitle(final MediaMetadataRetriever retriever)
    {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // Only the title is filled; the six numeric fields are zero.
        return title == null || title.length() == 0 ? ShoutcastInfo.empty() : new ShoutcastInfo(0, 0, 0, 0, 0, 0, title);
    }

    static void release(final MediaMetadataRetriever retriever)
    {
        try
        {
            // release() can throw IOException. It is dropped here so callers can call this from a
            // finally block.
            retriever.release();
        }
        catch(IOException e)
        {
            // Nothing is left to free
        }
    }
}
