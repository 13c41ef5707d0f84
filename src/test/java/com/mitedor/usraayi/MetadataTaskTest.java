/*
 * Tests the metadata tasks and PageFetcher against a JDK HttpServer on a free local port, and
 * against metadata registered with Robolectric's ShadowMediaMetadataRetriever. The stream task and
 * the fetcher read a status page served at /7.html, whose body is a comma-separated list. The
 * asset and remote tasks read a title from the retriever. run() executes a task, blocks until its
 * background work ends, idles the main looper so the listener fires, and requires exactly one
 * result.
 */
package com.mitedor.usraayi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
    private HttpServer server;
    private String base;
    private final List<ShoutcastInfo> heard = new ArrayList<>();
    private final GetExternalMetadataListener listener = (task, info) -> heard.add(info);

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private void serveStatusPage(String body)
    {
        // Tests pass base + "/stream" as the stream URL but serve only /7.html, so the status page
        // is found at that path on the stream's host. Until this is called, every path gets no
        // page.
        server.createContext("/7.html", exchange ->
        {
            // Only the body text differs between tests, and it is wrapped in minimal HTML around
            // it.
            final byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    // Runs the task as the screen does and returns what the listener heard on the main thread
    @SafeVarargs
    private <T> ShoutcastInfo run(MetadataTask<T> task, T... params) throws Exception
    {
        heard.clear();
        // get() waits for the background result only. The listener runs on the main thread, which
        // is why the looper is idled next.
        task.execute(params).get();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private String failure(String streamUrl)
    {
        // A one-element array lets the anonymous listener store a value. It is read as soon as
        // fetch returns, so it stays null unless onFailed was called before then.
        final String[] failed = {null};
        PageFetcher.fetch(streamUrl, new PageFetcher.Listener()
        {
            public void onFetched(ShoutcastInfo result)
            {
            }

            public void onFailed(String text, int code)
            {
                // Text and code are joined, for example a URL followed by " -1".
                failed[0] = text + " " + code;
            }
        });
        return failed[0];
    }

    @Test
    public void streamStatusPageIsParsed() throws Exception
    {
        // Six numbers fill current, status, peak, max, unique and bitrate in that order. The rest,
        // including its own comma, is the song title.
        serveStatusPage("12,1,40,500,10,128,Artist - Song, Live");
        final ShoutcastInfo info = run(new StreamMetadataTask(listener), base + "/stream");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void missingOrOtherPageGivesEmpty() throws Exception
    {
        final String stream = base + "/stream";
        // With no page served yet, the fetch fails with code -1. With a page that is not the comma
        // list, it fails with -3.
        assertEquals(stream + " -1", failure(stream));
        serveStatusPage("Server is busy, try later");
        assertEquals(stream + " -3", failure(stream));
        // After such a failure the task hands back the shared empty instance itself, not a copy.
        assertSame(ShoutcastInfo.empty(), run(new StreamMetadataTask(listener), stream));
    }

    @Test
    public void cancelledTaskHandsBackNothing() throws Exception
    {
        serveStatusPage("1,1,1,1,1,1,Song");
        final StreamMetadataTask task = new StreamMetadataTask(listener);
        // The background work has already finished, but its result still waits on the main looper
        // when the cancel is made.
        task.execute(base + "/stream").get();
        task.cancel(true);
        shadowOf(getMainLooper()).idle();
        // Since the cancel came before the looper was idled, the listener is never called.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void assetTitleIsRead() throws Exception
    {
        final AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio454292/playlist_880886_367906_454292/tone_440.wav");
        // Metadata is keyed by the same descriptor, offset and length that the task is given, so
        // the retriever finds the title.
        ShadowMediaMetadataRetriever.addMetadata(
                toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), METADATA_KEY_TITLE, "Tone A");
        assertEquals("Tone A", run(new AssetMetadataTask(listener), fd).getSongTitle());
    }

    @Test
    public void remoteTitleIsReadElseEmpty() throws Exception
    {
        final String url = base + "/song.mp3";
        // Remote sources are keyed by URL with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(toDataSource(url, new HashMap<>()), METADATA_KEY_TITLE, "Song");
        assertEquals("Song", run(new RemoteMetadataTask(listener), url).getSongTitle());
        // No title, and a file that can't be read
        assertSame(ShoutcastInfo.empty(), run(new RemoteMetadataTask(listener), base + "/untitled.mp3"));
        final String broken = base + "/broken.mp3";
        // Registering an exception makes setting this source fail, which the task turns into the
        // empty result.
        ShadowMediaMetadataRetriever.addException(toDataSource(broken, new HashMap<>()), new IllegalArgumentException());
        assertSame(ShoutcastInfo.empty(), run(new RemoteMetadataTask(listener), broken));
    }
}
