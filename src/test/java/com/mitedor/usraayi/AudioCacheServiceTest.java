/*
 * Tests AudioCacheService and its worker services the way the screen uses them. The service is
 * created and bound directly. Each IntentService it starts (loader, saver, updater or downloader)
 * is taken from the application's started-service queue and run by hand. A local HTTP server
 * offers a normal track, an HTML page that claims to be a track, and a track that stops halfway
 * until the test releases it. A receiver records the cache's local broadcasts so tests can read
 * their extras. AsyncTasks run inline, and the main looper is idled after each service so the
 * posted results arrive before assertions.
 */
package com.mitedor.usraayi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The cache as the screen drives it: AudioCacheService bound, its services run from their intents
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String FILE = "audio_cache.dat";
    /**
     * The older cache file name, which a merge folds into FILE and then deletes.
     */
    private static final String OLD_FILE = "Audio454292_cache.dat";
    /**
     * 40000 zero bytes. The slow handler sends the first 20000 bytes, then waits before sending
     * the other 20000.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Released by the slow handler once the first half is flushed, so a test can act in the middle
     * of a download.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Released by the test, or by tearDown, to let the slow handler send the rest.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Every broadcast in arrival order. received() returns the first one whose action matches.
     */
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            seen.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer use chunked encoding, so this response has no
            // Content-Length. Only its HTML Content-Type matters to the test.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>Sign in</html>".getBytes());
            exchange.close();
        });
        // Half the track, then a wait for the test before the rest
        server.createContext("/slow.mp3", exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(SONG, 0, SONG.length / 2);
            out.flush();
            halfSent.countDown();
            try
            {
                // The wait is capped at 10 seconds, so a test that never releases the latch cannot
                // block the handler for longer than that.
                resume.await(10, TimeUnit.SECONDS);
                // If the downloader has closed the connection, this write throws, and the catch
                // below ends the exchange quietly.
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            }
            catch (Exception e)
            {
                // The downloader hung up
            }
            exchange.close();
        });
        server.start();

        // Clears the static registry for both file names, so neither map is reused from an earlier
        // test.
        AudioCacheService.registerCacheMap(FILE, null);
        AudioCacheService.registerCacheMap(OLD_FILE, null);
        // Runnable::run makes each AsyncTask run on the calling thread, so its work is finished
        // when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED"})
        {
            filter.addAction("com.mitedor.usraayi.AudioCache.broadcast." + action);
        }
        // LocalBroadcastManager delivers an intent only if every category it carries is in the
        // filter, so broadcasts sent with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a LocalBinder, and its service field gives the same service instance the
        // controller created.
        cache = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).service.get();
    }

    @After
    public void tearDown()
    {
        // The slow handler is released before the server stops, so no handler thread is left
        // waiting.
        resume.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void downloadedTrackIsSavedAndLoadedBack() throws Exception
    {
        final String uri = url("/song.mp3");
        // Loading only starts AudioCacheLoader. The map is filled when run() executes that loader.
        cache.loadCacheMap(FILE, false);
        run(AudioCacheLoader.class);
        assertTrue(cache.download(uri));
        // The download returns true at once. The file exists only after the started FileDownloader
        // runs.
        run(FileDownloader.class);

        final String path = cache.getItemPath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.cacheMap.getStatus(uri));
        assertEquals(path, received("DOWNLOADED").getStringExtra("com.mitedor.usraayi.extra.TO_PATH"));

        run(AudioCacheSaver.class);
        assertEquals(FILE, received("SAVED").getStringExtra("com.mitedor.usraayi.extra.FILENAME"));

        // The screen's unload, then a load from the file
        AudioCacheService.registerCacheMap(FILE, null);
        cache.loadCacheMap(FILE, false);
        assertFalse(cache.isCached(uri));
        run(AudioCacheLoader.class);
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getItemPath(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInItsFile() throws Exception
    {
        final String uri = url("/song.mp3");
        cache.loadCacheMap(FILE, false);
        run(AudioCacheLoader.class);
        assertTrue(cache.download(uri));
        // The request is kept but not run yet, to stand for a download still waiting in the queue.
        final Intent request = nextStarted(FileDownloader.class);

        // The screen switches to another cache file while the download waits
        AudioCacheService.registerCacheMap(FILE, null);
        cache.loadCacheMap("other.dat", false);
        run(AudioCacheLoader.class);
        // The downloader finishes while other.dat is current, so the result is not in the current
        // map. AudioCacheUpdater then records it in FILE, the file it was requested for.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        idle();
        assertFalse(cache.isCached(uri));
        run(AudioCacheUpdater.class);
        assertEquals(uri, received("DOWNLOADED").getStringExtra("com.mitedor.usraayi.extra.FROM_URI"));
        // The last download's end saves the current file (not run here)
        nextStarted(AudioCacheSaver.class);

        // Switching back to FILE shows the download that the updater recorded there.
        cache.loadCacheMap(FILE, false);
        run(AudioCacheLoader.class);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception
    {
        final String uri = url("/page.mp3");
        // The request is accepted. The refusal happens inside the downloader when it sees the HTML
        // Content-Type.
        assertTrue(cache.download(uri));
        run(FileDownloader.class);

        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        // The error broadcast's FILE extra names the refused content type.
        assertTrue(received("ERROR").getStringExtra("com.mitedor.usraayi.extra.FILE").contains("text/html"));
    }

    @Test
    public void runningDownloadIsCancelled() throws Exception
    {
        final String uri = url("/slow.mp3");
        assertTrue(cache.download(uri));
        final Intent request = nextStarted(FileDownloader.class);
        // The downloader is built here, instead of through run(), so the same instance can receive
        // the cancel while its handler is blocked on another thread.
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        final Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for the first half ensures the cancel arrives during the transfer, not before
        // it.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));

        // As the screen's "cancel download" sends it
        final Intent cancel = new Intent("com.mitedor.usraayi.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class);
        cancel.putExtra("com.mitedor.usraayi.extra.FROM_URI", uri);
        cancel.putExtra("com.mitedor.usraayi.extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
        // startId 2 stands for a second start command delivered while the first intent is still
        // being handled.
        downloader.onStartCommand(cancel, 0, 2);
        resume.countDown();
        worker.join(10000);
        idle();

        final String path = cache.getItemPath(uri);
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(uri));
        assertFalse(new File(path).exists());
        // Neither the finished file nor the partial .part file may remain after the cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void cachedFileIsDeleted() throws Exception
    {
        final String uri = url("/song.mp3");
        final File file = new File(cache.cacheMap.makePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        cache.cacheMap.setPath(uri, file.getPath());
        // The file is written and marked downloaded by hand, so no download service is involved.
        cache.setItemDownloaded(uri, true);

        // Asked for again, it is answered from the cache, and so is a request with no source:
        // neither leaves the service in the foreground
        assertTrue(cache.download(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(app).peekNextStartedService());

        // deleteItem returns true even when deletion later fails. The outcome arrives as a DELETED
        // or ERROR broadcast after the looper idles.
        assertTrue(cache.deleteItem(uri));
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(file.getPath(), received("DELETED").getStringExtra("com.mitedor.usraayi.extra.TO_PATH"));

        // A path that cannot be deleted (a folder with a file in it) stays cached and reports why
        final String folderUri = url("/folder");
        final File folder = new File(file.getParentFile(), "folder");
        // File.delete fails on a folder that is not empty, which is the failure the next
        // assertions depend on.
        new File(folder, "inside").mkdirs();
        cache.cacheMap.setPath(folderUri, folder.getPath());
        cache.setItemDownloaded(folderUri, true);
        assertTrue(cache.deleteItem(folderUri));
        idle();
        assertTrue(cache.isCached(folderUri));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                received("ERROR").getStringExtra("com.mitedor.usraayi.extra.ERROR_MESSAGE"));
    }

    @Test
    public void loadCacheSwitchesToTheFileOnceAnySaveOfItIsDone() throws Exception
    {
        final String uri = url("/song.mp3");
        final AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(uri, "/sd/song.mp3");
        saved.setDownloaded(uri, true);
        // Writes a map, in which the uri is downloaded to /sd/song.mp3, into FILE for the first
        // load to read.
        saved.write(app, FILE);
        final Intent load = new Intent("com.mitedor.usraayi.AudioCache.action.LOAD_CACHE");
        load.putExtra("com.mitedor.usraayi.extra.FILENAME", FILE);

        // The first load, with no current file yet
        cache.onStartCommand(load, 0, 1);
        run(AudioCacheLoader.class);
        assertEquals(FILE, cache.currentFilename);
        assertTrue(cache.isCached(uri));

        // While a save of the file runs, a change is made and the file is asked for again
        cache.saveCache(FILE);
        final Intent save = nextStarted(AudioCacheSaver.class);
        // The short sleep puts the change after the save request in clock time.
        Thread.sleep(5);
        cache.setItemStatus(uri, CacheItem.Status.PLAYING);
        // While a save of FILE is still running, asking to load it starts nothing.
        cache.onStartCommand(load, 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());

        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        idle();
        // Once the save has finished, the pending load is started.
        nextStarted(AudioCacheLoader.class);
        // The change is still to be saved
        final Intent saveIfChanged = new Intent("com.mitedor.usraayi.AudioCache.action.SAVE_CACHE");
        saveIfChanged.putExtra("com.mitedor.usraayi.extra.ONLY_IF_CHANGED", true);
        // ONLY_IF_CHANGED still starts a saver, because the PLAYING mark was made after the
        // earlier save.
        cache.onStartCommand(saveIfChanged, 0, 1);
        nextStarted(AudioCacheSaver.class);
    }

    @Test
    public void missingCacheFileIsReported() throws Exception
    {
        cache.loadCacheMap(FILE, false);
        run(AudioCacheLoader.class);
        // Loading a file that does not exist broadcasts ERROR.
        assertEquals("", received("ERROR").getStringExtra("com.mitedor.usraayi.extra.FILE"));

        // A missing old file to merge is only marked, so the screen does not ask again
        seen.clear();
        startMerge();
        // The missing old file is only marked as not found, and no broadcast is sent.
        assertTrue(AudioCacheService.isNotFound(cache, OLD_FILE));
        assertTrue(seen.isEmpty());
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception
    {
        final String marked = url("/song.mp3");
        final String current = url("/current.mp3");
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(marked, "/sd/song.mp3");
        old.setDownloaded(marked, true);
        // In the old map, the current uri has a path but is not marked downloaded.
        old.setPath(current, "/sd/old.mp3");
        old.write(app, OLD_FILE);

        cache.loadCacheMap(FILE, false);
        run(AudioCacheLoader.class);
        // Unsaved changes in the current map: a playback mark, and a file of its own
        cache.setItemStatus(marked, CacheItem.Status.PLAYING);
        cache.cacheMap.setPath(current, "/sd/current.mp3");
        cache.setItemDownloaded(current, true);
        startMerge();

        assertEquals(OLD_FILE, received("LOADED").getStringExtra("com.mitedor.usraayi.extra.FILENAME"));
        assertTrue(cache.isCached(marked));
        assertEquals("/sd/song.mp3", cache.getItemPath(marked));
        // The marked uri gains the old file's path, and its in-memory PLAYING status is kept.
        assertEquals(CacheItem.Status.PLAYING, cache.cacheMap.getStatus(marked));
        assertEquals("/sd/current.mp3", cache.getItemPath(current));
        // The merge changes the registered map in place: FILE still maps to the same object, and
        // OLD_FILE is unregistered, deleted from storage and marked as not found.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap(FILE));
        assertNull(AudioCacheService.getCacheMap(OLD_FILE));
        assertFalse(app.getFileStreamPath(OLD_FILE).exists());
        assertTrue(AudioCacheService.isNotFound(cache, OLD_FILE));
    }

    // As the screen starts it when the cache service connects
    private void startMerge()
    {
        // The intent is sent through the service's own startService, so it lands on the
        // application's started-service queue, where run() picks it up.
        final Intent intent = new Intent(cache, AudioCacheLoader.class);
        intent.putExtra("com.mitedor.usraayi.extra.FILENAME", OLD_FILE);
        intent.putExtra("com.mitedor.usraayi.extra.MERGE_AND_DELETE", true);
        cache.startService(intent);
        run(AudioCacheLoader.class);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent nextStarted(Class<?> serviceClass)
    {
        // Fails if the next started service is not of the expected class, which also checks the
        // order in which services were started.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // Runs the next started service, which must be of this class, then its broadcasts
    private void run(Class<? extends IntentService> serviceClass)
    {
        // The service is created with the started intent and handles it synchronously. Idling
        // afterwards delivers the broadcasts it posted.
        Robolectric.buildIntentService(serviceClass, nextStarted(serviceClass)).create().handleIntent();
        idle();
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent received(String action)
    {
        for (final Intent intent : seen)
        {
            // Only the suffix after ".broadcast." is compared, so callers pass the short name,
            // such as "ERROR".
            if (intent.getAction().endsWith(".broadcast." + action))
            {
                return intent;
            }
        }
        throw new AssertionError("No " + action + " broadcast");
    }
}
