package com.mitedor.usraayi;

// Hears a MetadataTask's result, on the main thread
public interface GetExternalMetadataListener
{
    /**
     * The task is passed so the listener can tell its current fetch from an older one.
     */
    void onGetExternalMetadata(MetadataTask<?> task, ShoutcastInfo info);
}
