package com.mitedor.usraayi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// An asset's own title, read from the descriptor the screen opened; the task closes it
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(GetExternalMetadataListener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... fds)
    {
        // Only the first descriptor is read.
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length mark where the asset's bytes sit inside the file the
            // descriptor opens.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTitle(retriever);
        }
        catch(RuntimeException e)
        {
            // The retriever can't read this file
            return ShoutcastInfo.empty();
        }
        finally
        {
            // Runs on every path, failure included, so neither the retriever nor the descriptor is
            // left open.
            release(retriever);
            try
            {
                fd.close();
            }
            catch(IOException e)
            {
                // Nothing more is done with it
            }
        }
    }
}
