package com.mitedor.usraayi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a stream server's status page, 7.html at the stream's host and port, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public final class PageFetcher
{
    /**
     * fetch calls these on the thread that called it, before it returns.
     */
    public interface Listener
    {
        void onFetched(ShoutcastInfo result);

        // text is the stream's URL, which the screen keeps so it doesn't ask that stream again
        void onFailed(String text, int code);
    }

    // The page could not be had
    static final int ERROR_NO_PAGE = -1;
    // The page is not a status page
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * DOTALL lets the body run over lines; the greedy group goes from the first <body> to the last
     * </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private PageFetcher()
    {
    }

    // Blocks: called from a task's background thread
    static void fetch(final String streamUrl, final Listener listener)
    {
        final String page;
        try
        {
            page = read(streamUrl);
        }
        catch(IOException e)
        {
            // A malformed URL lands here too, since MalformedURLException is an IOException.
            listener.onFailed(streamUrl, ERROR_NO_PAGE);
            return;
        }
        final ShoutcastInfo info = parse(page);
        if(info != null)
            listener.onFetched(info);
        else
            listener.onFailed(streamUrl, ERROR_NOT_STATUS_PAGE);
    }

    private static String read(final String streamUrl) throws IOException
    {
        final URL stream = new URL(streamUrl);
        // Only scheme, host and port are kept from the stream URL; a port of -1 means the
        // protocol's default.
        final URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection)statusPage.openConnection();
        try
        {
            // Shoutcast servers hand the page only to browsers, and the stream to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each connect and each read is bounded at 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 counts as no page.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The whole body is held in memory before parsing.
            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    // Null when the page isn't the list of six numbers and a title
    private static ShoutcastInfo parse(final String page)
    {
        final Matcher matcher = BODY.matcher(page);
        if(!matcher.find())
            return null;
        // The title comes last and may itself hold commas
        final String[] fields = matcher.group(1).split(",", 7);
        // A body without the full list fails here, e.g. "12,1,30" gives three fields.
        if(fields.length < 7)
            return null;
        try
        {
            // The six numbers are trimmed, but the title is kept as it came, spaces included.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch(NumberFormatException e)
        {
            return null;
        }
    }
}
