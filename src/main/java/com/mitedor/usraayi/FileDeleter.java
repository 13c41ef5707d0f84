package com.mitedor.usraayi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The callback runs on the main thread with true only when
 * every path was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;

        for (final String path : paths)
        {
            // &= keeps going after a failure so every path is tried; one false makes the result
            // false. With no paths the result is true.
            success &= new File(path).delete();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.onFinished(success);
        }
    }
}
