package com.mitedor.usraayi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// A remote file's own title, read from its URL
public class RemoteMetadataTask extends MetadataTask<String>
{
    public RemoteMetadataTask(GetExternalMetadataListener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An empty header map; this form of setDataSource takes an http or https URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTitle(retriever);
        }
        catch(RuntimeException e)
        {
            // The file can't be had or read
            return ShoutcastInfo.empty();
        }
        finally
        {
            release(retriever);
        }
    }
}
