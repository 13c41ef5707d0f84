package com.mitedor.usraayi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the ringtone, notification sound or alarm (the RingtoneManager type in
 * RINGTONE_TYPE): copies it into the shared folder for that kind of sound, adds it to MediaStore
 * as that kind, sets it as the default and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The name only labels IntentService's worker thread.
     */
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra("com.mitedor.usraayi.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mitedor.usraayi.SetRingtoneService.AUDIO_FOLDER");
        // With no type given it's a ringtone; an unknown type goes to the ringtone folder but sets
        // none of the IS_ flags.
        final int type = intent.getIntExtra("com.mitedor.usraayi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // The track is opened first, so a missing one leaves nothing behind
        try(InputStream in = openTrack(item, folder))
        {
            final Uri uri = addSound(in, item, type);
            // A null Uri would clear the default sound instead of setting it
            if(uri != null)
            {
                // Needs the WRITE_SETTINGS grant; without it the SecurityException ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        }
        catch(IOException | SecurityException | IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        final String action = set ? "com.mitedor.usraayi.SetRingtoneService.RINGTONE_SET" : "com.mitedor.usraayi.SetRingtoneService.ERROR";
        final Intent result = new Intent(action);
        // The screen's filter has the default category
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivered only inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Puts the track in the shared folder for its kind of sound and in MediaStore as that kind.
     * Since Android 10 apps may not write that folder or name a file's path to MediaStore, so
     * there MediaStore makes the file and hands it back to write.
     */
    private Uri addSound(final InputStream in, final AudioItem item, final int type) throws IOException
    {
        final String directoryName = getDirectoryName(type);
        final String name = AudioItem.getFileName(item.uri);
        // The text after the last dot, e.g. "song.MP3" gives "mp3"; a name with no dot gives the
        // whole name.
        final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension puts a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For the three known types exactly one flag is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final ContentResolver resolver = getContentResolver();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The shared folder's name, e.g. Ringtones, places the file there on shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // With no row made nothing is written, and the null Uri leaves the default as it was.
            if(uri != null)
            {
                try(OutputStream out = resolver.openOutputStream(uri))
                {
                    copy(in, out);
                }
            }
            return uri;
        }
        final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // The shared folder may not be there yet
        directory.mkdirs();
        // A file of the same name is overwritten.
        final File file = new File(directory, name);
        try(OutputStream out = new FileOutputStream(file))
        {
            copy(in, out);
        }
        // Before Android 10 MediaStore is given the path of the file already written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException
    {
        final byte[] buffer = new byte[8192];
        int count;
        while((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    // An asset from the playlist's folder, else the cached file, else the remote file itself
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException
    {
        // An asset's uri is its path within the playlist's folder.
        if(item.isAsset())
        {
            // An empty or null folder means the file is at the root of the assets, as the screen has it
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        final String cachedPath = AudioService.getCachedPath(item);
        // A cached copy is read in place of the network.
        if(cachedPath != null)
            return new FileInputStream(cachedPath);
        return new URL(item.uri).openStream();
    }

    /**
     * The shared folder for a RingtoneManager type; unknown types get the ringtone folder.
     */
    private static String getDirectoryName(final int type)
    {
        switch(type)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }
}
