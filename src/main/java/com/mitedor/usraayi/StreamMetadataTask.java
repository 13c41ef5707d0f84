package com.mitedor.usraayi;

// A live stream's status page, by its URL; empty() when the page can't be had or isn't one
public class StreamMetadataTask extends MetadataTask<String>
{
    public StreamMetadataTask(GetExternalMetadataListener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        // An array so the anonymous listener can set it; fetch blocks and calls back on this
        // thread before it returns.
        final ShoutcastInfo[] result = {ShoutcastInfo.empty()};
        PageFetcher.fetch(urls[0], new PageFetcher.Listener()
        {
            @Override
            public void onFetched(ShoutcastInfo info)
            {
                result[0] = info;
            }

            @Override
            public void onFailed(String text, int code)
            {
                // The screen then shows the playlist's title alone
            }
        });
        return result[0];
    }
}
