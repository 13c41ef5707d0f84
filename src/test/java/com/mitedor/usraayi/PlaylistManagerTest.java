/*
 * Runs Audio454292_PlaylistManager one intent at a time under Robolectric and logs its local
 * broadcasts as NAME or NAME:STATUS. Playlists are saved through Playlist.Storage into the app's
 * private FILE, so LOAD reads back what save() or an EXPAND with saving wrote. The tests cover
 * loading a missing file and a stale one, and expanding from the track string arrays with saving,
 * including the hand-off to an AudioService play that waits for that playlist. They also cover
 * CANCEL failing the requests that follow it.
 */
package com.mitedor.usraayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts share this prefix, while extras use EXTRA, which has no Audio454292
     * segment.
     */
    private static final String PREFIX = "com.mitedor.usraayi.Audio454292.PlaylistManager.";
    private static final String EXTRA = "com.mitedor.usraayi.PlaylistManager.extra.";
    private static final String FILE = "Audio454292_playlist.json";
    private static final String FOLDER = "Audio454292/playlist_880886_367906_454292";

    private final Application app = RuntimeEnvironment.getApplication();
    // Each broadcast as "NAME" or "NAME:STATUS"
    private final List<String> log = new ArrayList<>();

    @Before
    public void listen()
    {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                log.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private void run(Intent intent)
    {
        // Each intent gets a full create, handle and destroy lifecycle, and idling the looper then
        // delivers the broadcasts.
        Robolectric.buildIntentService(Audio454292_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent loadIntent(long maxAgeMillis)
    {
        final Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio454292_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private void save(Playlist playlist, long ageMillis) throws Exception
    {
        final Playlist.Storage storage = new Playlist.Storage(playlist);
        // Backdates the saved timestamp, so for example an age of two days is checked against a
        // limit of one day.
        storage.timestamp -= ageMillis;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE)))
        {
            storage.write(out);
        }
    }

    private Intent expandIntent()
    {
        final Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio454292_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio454292_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio454292_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio454292_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio454292_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        // Asks the manager to write FILE after expanding, which adds the PLAYLIST_SAVED broadcast.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private Playlist builtPlaylist()
    {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = FOLDER;
        // Only the folder is set, so the playlist has no tracks.
        return builder.build();
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded()
    {
        // No file was ever written, so the load reports NOT_FOUND.
        run(Audio454292_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), log);
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndLoadGivesItBack()
    {
        // The screen's playlist before expanding: no tracks yet, a place and modes to keep
        final Playlist old = builtPlaylist();
        // Index, position and repeat mode are set here so the test can show that expanding keeps
        // them.
        old.currentIndex = 1;
        old.currentPosition = 500;
        old.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio454292_PlaylistManager.setCurrentPlaylist(old);
        // A play that waits for this playlist, as a download-and-play sends it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service is created without a start intent, and the play is sent straight to
        // onStartCommand. It names the playlist by id with no load intent, so the service waits
        // until the manager supplies it.
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        final Intent play = new Intent("com.mitedor.usraayi.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.mitedor.usraayi.extra.PLAYLIST_ID", old.id);
        play.putExtra("com.mitedor.usraayi.extra.TRACK_INDEX", 1);
        player.onStartCommand(play, 0, 1);

        run(expandIntent());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        final Playlist expanded = Audio454292_PlaylistManager.getCurrentPlaylist();
        // Four tracks come from the resource arrays, and the fourth of them, at index 3, is a live
        // stream.
        assertEquals(4, expanded.size());
        // The index of 1 is carried over, so the current item is "Tone E".
        assertEquals("Tone E", expanded.getCurrentItem().title);
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(3).type);
        assertTrue(expanded.isSamePlaylist(old));
        assertEquals(FOLDER, expanded.folder);
        assertTrue(app.getFileStreamPath(FILE).exists());
        // The waiting play starts on the expanded tracks
        assertSame(expanded, player.getPlaylist());
        assertEquals("Tone E", player.getNowPlayingText());
        // Destroyed here so the service's player does not outlive this part of the test.
        player.onDestroy();

        log.clear();
        // Clearing the held playlist forces LOAD to read FILE rather than reuse the expanded
        // instance.
        Audio454292_PlaylistManager.setCurrentPlaylist(null);
        run(Audio454292_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(List.of("PLAYLIST_LOADED"), log);
        final Playlist loaded = Audio454292_PlaylistManager.getCurrentPlaylist();
        // A new instance with equal items, whose id is the folder, and whose index, position and
        // mode survived the save and load.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertEquals(FOLDER, loaded.id);
        assertEquals(1, loaded.currentIndex);
        assertEquals(500, loaded.currentPosition);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStale() throws Exception
    {
        save(builtPlaylist(), 2 * 86400000L);

        // The limit is one day, half the age given to the saved file above.
        run(loadIntent(86400000L));

        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), log);
    }

    @Test
    public void cancelFailsTheRequestsThatFollow() throws Exception
    {
        save(builtPlaylist(), 0);
        final Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio454292_PlaylistManager.class);
        final IntentServiceController<Audio454292_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio454292_PlaylistManager.class, loadIntent(0)).create();
        // CANCEL arrives through onStartCommand, as startService delivers it
        controller.get().onStartCommand(cancel, 0, 1);

        // Handles the LOAD that the controller was built with, and it now ends as cancelled.
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ERROR:CANCELLED_LOADING"), log);

        // An expand is failed once, as cancelled
        log.clear();
        Audio454292_PlaylistManager.setCurrentPlaylist(builtPlaylist());
        // The expand is sent straight to onHandleIntent on the same instance, and only the one
        // error CANCELLED_EXPANDING is expected.
        controller.get().onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), log);
    }
}
