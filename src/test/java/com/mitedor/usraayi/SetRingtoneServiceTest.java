/*
 * Starts SetRingtoneService with an AudioItem, its folder and a ringtone type, then checks the
 * local broadcast it sends, the system setting and the MediaStore row it inserts. setSound runs
 * the service's worker looper and then the main looper, so the copy has finished and the broadcast
 * has arrived before any check. The tests cover an asset file for each kind of sound, a track
 * served over HTTP, and a file that does not exist.
 */
package com.mitedor.usraayi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String FOLDER = "Audio454292/playlist_880886_367906_454292";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen()
    {
        final IntentFilter filter = new IntentFilter("com.mitedor.usraayi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mitedor.usraayi.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The 39 characters removed are "com.mitedor.usraayi.SetRingtoneService.", which
                // leaves "RINGTONE_SET" or "ERROR".
                actions.add(intent.getAction().substring(39));
            }
        }, filter);
    }

    // Starts the service as the screen does and waits for its worker and its broadcast
    private void setSound(String uri, int type)
    {
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mitedor.usraayi.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.Type.FILE))
                .putExtra("com.mitedor.usraayi.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.mitedor.usraayi.SetRingtoneService.RINGTONE_TYPE", type);
        // The start command is delivered during build, and the work is then done on the service's
        // own looper.
        final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        // The worker looper is read from the service's mServiceLooper field through reflection and
        // idled first, so the copy has run before the main looper delivers the broadcast.
        shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
    }

    // The file MediaStore holds under the default sound's Uri
    private byte[] defaultSound(String setting) throws Exception
    {
        final String uri = Settings.System.getString(app.getContentResolver(), setting);
        // The setting must point to a row under the external audio content URI. The Uri itself
        // serves as the failure message.
        assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try(InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri)))
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsEachKindFromAnAsset() throws Exception
    {
        // These are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values, and
        // they line up by index with the settings, folders and flags arrays below.
        final int[] types = {1, 2, 4};
        final String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        final byte[] tone;
        try(InputStream in = app.getAssets().open(FOLDER + "/tone_660.wav"))
        {
            tone = in.readAllBytes();
        }
        for (int i = 0; i < 3; i++)
        {
            setSound("tone_660.wav", types[i]);
            assertEquals("RINGTONE_SET", actions.get(i));
            assertArrayEquals(tone, defaultSound(settings[i]));
            // Each pass inserts one row, so insert i belongs to type i.
            final ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(i).getContentValues();
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // Only the flag for the kind being set is true. For example, when i is 1 only
            // IS_NOTIFICATION is set.
            for (int j = 0; j < 3; j++)
                assertEquals(i == j, values.getAsBoolean(flags[j]));
        }
    }

    @Test
    public void remoteTrackIsCopied() throws Exception
    {
        final byte[] bytes = {1, 2, 3, 4};
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves four known bytes, so the copy can be compared byte for byte.
        server.createContext("/ring.mp3", exchange ->
        {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try
        {
            setSound("http://127.0.0.1:" + server.getAddress().getPort() + "/ring.mp3", 4);
        }
        finally
        {
            // setSound has already run the worker to completion, so the server can be stopped
            // before the checks.
            server.stop(0);
        }
        assertEquals("RINGTONE_SET", actions.get(0));
        assertArrayEquals(bytes, defaultSound(Settings.System.ALARM_ALERT));
    }

    @Test
    public void missingFileIsAnError()
    {
        setSound("missing.wav", 1);
        assertEquals("ERROR", actions.get(0));
        // A failed copy leaves the ringtone setting unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
