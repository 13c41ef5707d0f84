/*
 * Drives the audio screen end to end under Robolectric. Each test taps a row, a button, an
 * options-menu item or a row context-menu entry, then calls host.runStarted() so the services that
 * tap started have done their work before the test checks AudioService, AudioCacheService, saved
 * preferences and the views. setUp fixes every track as a one-minute item that is prepared at
 * once, binds both services, builds the activity, and only then runs the started work, so the
 * playlist manager can expand and save the playlist. Tests that need network content get it from
 * an in-process HTTP server on a loopback port. tearDown clears the static playlist and cache-map
 * state so nothing carries into the next test.
 */
package com.mitedor.usraayi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

// The audio screen as the app runs it, at phone size: its services bound, their started intents run
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Audio454292Test
{
    /**
     * Used by every helper. It binds the services in setUp, runs started work after clicks, and is
     * closed in tearDown.
     */
    private final AppHost host = new AppHost();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio454292> controller;
    /**
     * Null until the first serve call, so tearDown checks it before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // Every track lasts a minute and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both services are bound before setup() builds the activity, so they already exist when
        // the activity's lifecycle runs.
        audioService = host.bind(AudioService.class, "com.mitedor.usraayi.audio.action.START");
        cacheService = host.bind(AudioCacheService.class, "com.mitedor.usraayi.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio454292.class).setup();
        // No playlist is saved yet, so the manager expands it from the track arrays
        host.runStarted();
    }

    @After
    public void tearDown()
    {
        // The activity's lifecycle is ended before the host is closed.
        controller.pause().stop().destroy();
        host.close();
        // The playlist manager and the cache registry keep static state. Clearing both stops one
        // test's playlist or cache map from showing up in the next test.
        Audio454292_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // A delay of 0 stops the server without waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }

    private Audio454292 activity()
    {
        return controller.get();
    }

    private String text(int id)
    {
        return text(activity().getWindow().getDecorView(), id);
    }

    private String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View row(int position)
    {
        // Idling first lets the RecyclerView lay out. findViewHolderForAdapterPosition returns
        // null for a position that has not been laid out, and the next dereference would then
        // throw.
        AppHost.idle();
        final RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private Playlist shownPlaylist()
    {
        // This is the adapter's own Playlist object. Changing an item's uri here changes what the
        // row's menu actions use.
        return ((AudioListAdapter) ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void click(int id) throws Exception
    {
        // Running the started work after the click means later assertions see the service side as
        // well as the views.
        activity().findViewById(id).performClick();
        host.runStarted();
    }

    // Long-presses the row: its context menu, as the dialog lists it
    private AlertDialog rowMenu(int position)
    {
        // The menu comes from a long press. Each call opens a new dialog, so the entries match the
        // current playback state.
        row(position).performLongClick();
        AppHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> entries(int position)
    {
        // Each item's toString is the title the dialog shows for that entry.
        final ListAdapter items = rowMenu(position).getListView().getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItem(i).toString());
        return titles;
    }

    // Picks the entry of the row's context menu, as a user does
    private void choose(int position, int title)
    {
        // The title is matched against the string resolved from the resource id, and the first
        // matching entry is clicked.
        final AlertDialog menu = rowMenu(position);
        final ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItem(i).toString().equals(activity().getString(title)))
            {
                shadowOf(menu).clickOnItem(i);
                AppHost.idle();
                return;
            }
        }
        // Fails the test and names the missing title, instead of silently doing nothing.
        throw new AssertionError(activity().getString(title) + " is not in the menu");
    }

    private String serve(String path, String type, byte[] body) throws Exception
    {
        // Port 0 lets the system pick a free port. The server starts once, and later calls only
        // add contexts, so each path can be served only once per test, because createContext
        // rejects a path that already exists.
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", type);
            // Giving the exact body length sets Content-Length, so the whole body is sent in one
            // fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Points the remote track's row at a 3000-byte file served here
    private String serveTheRemoteTrack() throws Exception
    {
        final String uri = serve("/walk.mp3", "audio/mpeg", new byte[3000]);
        // Row 2 is the remote track. Pointing its uri at the local server makes download, delete
        // and play requests reach the 3000-byte body.
        shownPlaylist().getItem(2).uri = uri;
        return uri;
    }

    @Test
    public void listsTheTracksOfTheArrays()
    {
        final String[] titles = activity().getResources().getStringArray(R.array.Audio454292_track_titles);
        final String[] descriptions = activity().getResources().getStringArray(R.array.Audio454292_track_descriptions);
        // The playlist has one entry per title in the resource array, and row i shows title i and
        // description i.
        assertEquals(titles.length, shownPlaylist().size());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], text(row(i), R.id.title));
            assertEquals(descriptions[i], text(row(i), R.id.description));
        }
        // The expanded playlist is saved for the next start
        assertTrue(activity().getFileStreamPath("Audio454292_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitleAndPause() throws Exception
    {
        // Row 1 is "Tone E" in the expanded order, and row 0 is "Tone A".
        row(1).performClick();
        host.runStarted();

        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", audioService.getNowPlayingText());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity().findViewById(R.id.play).getVisibility());
        // The row menu offers pause and stop for the track playing, play for the others
        assertTrue(entries(1).containsAll(List.of("Pause", "Stop")));
        assertFalse(entries(1).contains("Play"));
        assertTrue(entries(0).contains("Play"));
        // Paused, the track's row menu offers play, which resumes that same track
        click(R.id.pause);
        assertTrue(entries(1).contains("Play"));
        // After pause, choosing "Play" on row 1 resumes Tone E instead of starting the first
        // track.
        choose(1, R.string.audio_context_menu_play);
        host.runStarted();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone E", audioService.getNowPlayingText());
        // A live stream is never downloaded
        assertFalse(entries(3).contains("Download"));
    }

    @Test
    public void playPauseNextPreviousAndSeek() throws Exception
    {
        // Play with no row tapped starts the first track, Tone A.
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());

        // Next moves from Tone A to Tone E, and previous moves back. Playback is playing again
        // afterwards, even though pause came before.
        click(R.id.next);
        assertEquals("Tone E", audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", audioService.getNowPlayingText());
        assertTrue(audioService.isPlaying());

        final SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
        // The 60000 ms maximum is the duration the media info provider gives in setUp.
        assertEquals(60000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it. 5000 ms is
        // shown as "0:05": zero minutes and five seconds, padded to two digits.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        AppHost.idle();
        assertEquals(5000, audioService.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception
    {
        // The modes are kept in this preferences file under PLAYLIST_MODE and REPEAT_MODE.
        final SharedPreferences prefs = activity().getSharedPreferences("com.mitedor.usraayi.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The shuffle order holds four entries, one for each track in the expanded playlist.
        assertEquals(4, audioService.getPlaylist().shuffleOrder.size());
        // Two taps on the repeat indicator step the mode to ONE_TRACK and then to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        // The menu items set a mode directly instead of stepping through the modes as the
        // indicator does.
        shadowOf(activity()).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity()).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());

        // A playlist loaded later takes the kept modes, not those in its file
        shadowOf(activity()).clickMenuItem(R.id.repeat_mode_single);
        // recreate() builds a new activity, which loads the playlist again, and its repeat mode
        // must come from the preferences.
        controller.recreate();
        host.runStarted();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shownPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAndRedrawsTheList() throws Exception
    {
        // Kept so the test can show that refresh replaces the Playlist object instead of editing
        // it.
        final Playlist before = shownPlaylist();

        shadowOf(activity()).clickMenuItem(R.id.refresh);
        host.runStarted();

        assertNotSame(before, shownPlaylist());
        // The adapter and the manager must hold the same new Playlist object, and the manager must
        // report it as saved.
        assertSame(Audio454292_PlaylistManager.getCurrentPlaylist(), shownPlaylist());
        assertEquals("Tone A", text(row(0), R.id.title));
        assertEquals(PlaylistStatus.SAVED, Audio454292_PlaylistManager.getStatus(activity()));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception
    {
        // The options-menu share names the current track, Tone A, with no link. A row share,
        // below, adds the row's uri after the title.
        shadowOf(activity()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

        choose(2, R.string.audio_context_menu_share);
        sent = shadowOf(activity()).getNextStartedActivity();
        assertEquals("Listening to Evening Walk https://media.example.com/audio/evening-walk.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception
    {
        // The page is one comma-separated line. Traced through the assertions below, field 1 (12)
        // is the listener count, field 5 (10) is the unique listener count, field 6 (128) is the
        // bitrate, and field 7 is the song shown under the station name.
        serve("/7.html", "text/html", "<html><body>12,1,40,500,10,128,Ann - Song</body></html>".getBytes());
        // Row 3 is the live stream. Its uri points at the local server, so the track info shown
        // for it comes from that server.
        shownPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

        choose(3, R.string.audio_context_menu_track_info);
        // The track info view appears only after an asynchronous fetch, so the test polls until it
        // exists.
        AppHost.waitFor(() -> activity().showingTrackInfo && activity().trackInfoView != null);

        final View info = activity().trackInfoView;
        assertEquals("Example Radio" + System.lineSeparator() + System.lineSeparator() + "Ann - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (10 unique)"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        // The artist heading is hidden for a stream whose info comes from a status page.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void setsATrackAsTheNotificationSound() throws Exception
    {
        // Mounted external storage and the write permission are set up before the menu entry is
        // chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(0, R.string.audio_context_menu_notification_sound);
        host.runStarted();

        // After the entry is chosen, the system's default notification ringtone URI must be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity(), RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheRowMenu() throws Exception
    {
        final String uri = serveTheRemoteTrack();

        choose(2, R.string.audio_context_menu_download);
        host.runStarted();
        // The file lives at the path the cache service gives for the uri, and its length must
        // equal the 3000 bytes served.
        final File file = new File(cacheService.getItemPath(uri));
        assertTrue(cacheService.isCached(uri));
        assertEquals(3000, file.length());

        choose(2, R.string.audio_context_menu_delete);
        // Deletion is reported asynchronously, so the test polls before checking that the file is
        // gone.
        AppHost.waitFor(() -> !cacheService.isCached(uri));
        assertFalse(file.exists());

        // A download cancelled while queued never lands
        choose(2, R.string.audio_context_menu_download);
        choose(2, R.string.audio_context_menu_cancel_download);
        // The two started intents come back in order: the download first, then the cancel.
        final Intent download = shadowOf(activity().getApplication()).getNextStartedService();
        final Intent cancel = shadowOf(activity().getApplication()).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel reaches onStartCommand before onHandleIntent handles the download. This
        // matches a cancel that arrives while the download is still waiting in the queue, so the
        // download ends as CANCELLED and writes no file.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        AppHost.idle();
        assertEquals(CacheItem.Status.CANCELLED, cacheService.cacheMap.getStatus(uri));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception
    {
        final String uri = serveTheRemoteTrack();

        choose(2, R.string.audio_context_menu_download_and_play);
        host.runStarted();

        assertTrue(cacheService.isCached(uri));
        assertTrue(audioService.isPlaying());
        assertEquals("Evening Walk", audioService.getNowPlayingText());
        // Not streaming means the cached local file is what is playing.
        assertFalse(audioService.isStreaming());
    }

    @Test
    public void aCachedFileRemovedOutsideTheAppIsMarkedWhenTheScreenComesBack() throws Exception
    {
        final String uri = serveTheRemoteTrack();
        choose(2, R.string.audio_context_menu_download);
        host.runStarted();
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.cacheMap.getStatus(uri));

        // The file is removed behind the cache's back, while the cache map still records it as
        // DOWNLOADED.
        new File(cacheService.getItemPath(uri)).delete();
        // Pause, stop, restart and resume bring the screen back without recreating it, which makes
        // the screen check the cache again.
        controller.pause().stop().restart().resume();
        host.runStarted();

        AppHost.waitFor(() -> cacheService.cacheMap.getStatus(uri) == CacheItem.Status.NONE);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception
    {
        row(0).performClick();
        host.runStarted();
        choose(0, R.string.audio_context_menu_track_info);
        // The track info dialog is opened for the track that is playing, Tone A.
        AppHost.waitFor(() -> activity().showingTrackInfo && activity().trackInfoView != null);

        controller.recreate();
        host.runStarted();
        // Android shows a managed dialog again after a rotation; Robolectric's activity keeps its
        // dialogs apart, so that step is taken here
        activity().showDialog(2);

        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(activity().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone A", text(activity().trackInfoView, R.id.title_text));
        // The description comes from the first entry of the track description array.
        assertEquals("A one-second tone at 440 Hz.", text(activity().trackInfoView, R.id.description_text));
    }
}
