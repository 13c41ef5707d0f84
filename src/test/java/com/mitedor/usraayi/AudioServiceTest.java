/*
 * Drives AudioService through start-command intents under Robolectric and checks its local
 * broadcasts, its state and the MediaPlayer shadows it creates. setUp makes every media source
 * last one second, records each new player, logs every service broadcast as text, creates the
 * service and reaches it through its binder. It then builds a three-track playlist whose third
 * entry is an HTTP URL. Every command is delivered with startCommand and followed by idling the
 * main looper, so posted callbacks and broadcasts have run before any assertion. The tests cover
 * pause and resume, what happens at a track's end under each repeat mode, a stream that keeps
 * failing, and a play that must wait for the playlist manager to load its playlist.
 */
package com.mitedor.usraayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Action names are formed by appending to this prefix, so ACTION + "PLAY" is the play action
     * the service receives.
     */
    private static final String ACTION = "com.mitedor.usraayi.audio.action.";
    private static final String STREAM = "http://127.0.0.1:9/walk.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grows by one for every MediaPlayer the service creates, so tests compare its size to tell
     * whether a player was reused or a new one was prepared.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    // Each broadcast as "NAME" or "NAME:its extra"
    private final List<String> log = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every track lasts a second and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Lets tests reach the shadow of the player the service is using, such as the newest one
        // at players.size() - 1.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.mitedor.usraayi.broadcast." + name);
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String extra = null;
                // The four extras are checked in this order, so if a broadcast carried several of
                // them, the last one found is the one logged.
                for (String name : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
                    if (intent.hasExtra("com.mitedor.usraayi.extra." + name))
                        extra = String.valueOf(intent.getExtras().get("com.mitedor.usraayi.extra." + name));
                // Strips the broadcast prefix, so STATE_CHANGED with a STATE extra of Playing is
                // logged as "STATE_CHANGED:Playing" and TRACK_CHANGED with no extra as just
                // "TRACK_CHANGED".
                log.add(intent.getAction().substring("com.mitedor.usraayi.broadcast.".length()) + (extra != null ? ":" + extra : ""));
            }
        }, filter);

        final Intent start = new Intent(ACTION + "START", null, app, AudioService.class);
        // Only create runs here, and each test sends its own commands through command().
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Unwraps the binder returned for the start intent to get the live service, so tests can
        // call setPlaylist, seekTo and the getters on it directly.
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).service.get();

        final Playlist.Builder builder = new Playlist.Builder(app);
        // This is the asset folder that holds tone_440.wav and tone_660.wav.
        builder.path = "Audio454292/playlist_880886_367906_454292";
        // The four arrays are parallel: files, titles, descriptions and types. Index 2 is the
        // STREAM URL even though its type is FILE.
        builder.setTracks(new String[] {"tone_440.wav", "tone_660.wav", STREAM}, new String[] {"Tone A", "Tone E", "Walk"},
                new String[] {"", "", ""}, new String[] {"FILE", "FILE", "FILE"});
        playlist = builder.build();
    }

    private void command(Intent intent)
    {
        // Delivers the intent with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs what the service posted, such as the preparation callbacks and broadcasts, before
        // control returns to the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the action together with a track index, for example PLAY with 2 to start the stream.
     */
    private void command(String action, int index)
    {
        final Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        intent.putExtra("com.mitedor.usraayi.extra.TRACK_INDEX", index);
        command(intent);
    }

    @Test
    public void playsAnAssetPausesAndResumes()
    {
        service.setPlaylist(playlist);

        command("PLAY", 0);

        // Playing an asset moves through Preparing to Playing, and the title and track change are
        // announced in between.
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone A", "TRACK_CHANGED", "STATE_CHANGED:Playing"), log);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        service.seekTo(300);
        // Idled so the seek has completed before PAUSE arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that only the broadcasts from the pause and resume are compared below.
        log.clear();

        command("PAUSE", 0);
        assertEquals(AudioService.State.Paused, playlist.playerState);
        command("PLAY", 0);

        assertEquals(List.of("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), log);
        // A single player means the resume reused the paused player, which is why the position of
        // 300 ms is still there.
        assertEquals(1, players.size());
        assertEquals(300, service.getCurrentPosition());
    }

    /**
     * Plays from a given track and lets it run its full second, then checks the state, the index
     * reached, and that a new player exists only when playback went on. For example, OFF from 0
     * goes on to 1, ONE_TRACK from 1 stays on 1, ALL_TRACKS from 2 wraps to 0, and OFF from 2
     * stops on 2.
     */
    private void endTrack(Playlist.RepeatMode mode, int from, AudioService.State state, int index)
    {
        // Stopping first means every call starts from the same stopped state, whatever the
        // previous call left.
        command("STOP", 0);
        playlist.repeatMode = mode;
        command("PLAY", from);
        final int created = players.size();

        // Advances the clock by the one-second duration set in setUp, so the completion of the
        // track fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(mode.name(), state, service.getState());
        assertEquals(mode.name(), index, playlist.getCurrentIndex());
        // The mode name serves as the failure message, so a failing assertion shows which repeat
        // mode went wrong.
        assertEquals(mode.name(), state == AudioService.State.Playing ? created + 1 : created, players.size());
    }

    @Test
    public void atATracksEndMovesOnByTheRepeatMode()
    {
        service.setPlaylist(playlist);

        endTrack(Playlist.RepeatMode.OFF, 0, AudioService.State.Playing, 1);
        endTrack(Playlist.RepeatMode.ONE_TRACK, 1, AudioService.State.Playing, 1);
        endTrack(Playlist.RepeatMode.ALL_TRACKS, 2, AudioService.State.Playing, 0);
        log.clear();
        endTrack(Playlist.RepeatMode.OFF, 2, AudioService.State.Stopped, 2);
        assertEquals("STATE_CHANGED:Stopped", log.get(log.size() - 1));
    }

    @Test
    public void aStreamThatKeepsFailingIsRetriedThenReported()
    {
        service.setPlaylist(playlist);
        command("PLAY", 2);
        assertTrue(service.isStreaming());
        // Checks that the URL itself is given to the player as its data source.
        assertEquals(DataSource.toDataSource(STREAM), players.get(0).getDataSource());

        // Each pass fails the newest player. The expected count of 4 is the first player plus
        // three more, after which the service stops and reports an error.
        for (int i = 0; i < 4; i++)
            players.get(players.size() - 1).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, players.size());
        assertTrue(service.isStopped());
        assertEquals("ERROR:Unable to play Walk.", log.get(log.size() - 1));
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItThenPlays() throws Exception
    {
        // Writes the playlist under the file name that createLoadIntent is given below, so the
        // manager reads back this same playlist.
        final Playlist.Storage storage = new Playlist.Storage(playlist);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio454292_playlist.json", Context.MODE_PRIVATE)))
        {
            storage.write(out);
        }
        final Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra("com.mitedor.usraayi.extra.TRACK_INDEX", 1);
        play.putExtra("com.mitedor.usraayi.extra.PLAYLIST_ID", playlist.id);
        // The PendingIntent wraps the manager's load intent, which the service can fire when it
        // does not hold the playlist with PLAYLIST_ID.
        play.putExtra("com.mitedor.usraayi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio454292_PlaylistManager.createLoadIntent(app, "Audio454292_playlist.json"), PendingIntent.FLAG_IMMUTABLE));

        command(play);

        // While the playlist is being loaded, the service stays stopped.
        assertTrue(service.isStopped());
        // This is the load intent the service started, captured by the application's shadow.
        final Intent load = shadowOf(app).getNextStartedService();
        // Started services do not run on their own here, so the manager is run by hand for its
        // whole lifecycle, then the looper is idled to deliver its result.
        Robolectric.buildIntentService(Audio454292_PlaylistManager.class, load).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        // The service plays the manager's own instance, and track 1 gives "Tone E".
        assertSame(Audio454292_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Tone E", service.getNowPlayingText());
    }
}
