/*
 * Fetches the status page of a SHOUTcast server on a background thread and turns its
 * comma-separated figures into a TrackMetadata. Each failure the code handles (an HTTP status
 * other than OK, an I/O error, a short or non-numeric page) returns TrackMetadata.empty() instead
 * of throwing.
 */
package com.dalvito.simonandgarfunkel;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, the SHOUTcast
 * 7.html form: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title (which may hold commas).
 */
public class HtmlMetadataRetriever extends TrackInfoTask<String>
{
    private static final int TIMEOUT_MILLISECS = 5000;
    
    public HtmlMetadataRetriever(TrackInfoTaskCallbacks callbacks)
    {
        super(callbacks);
    }
    
    @Override
    protected TrackMetadata doInBackground(String... streamUrls)
    {
        HttpURLConnection connection = null;
        
        try
        {
            URL streamUrl = new URL(streamUrls[0]);
            // The status page uses the stream's protocol, host and port with its path replaced: a
            // URL ending in ":8000/live" gives ":8000/7.html"; with no port in the URL, getPort()
            // is -1 and the default port is used.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            // Five seconds each for connecting and reading.
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // a SHOUTcast server sends its status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return TrackMetadata.empty();
            }
            
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            
            // A cancelled task stops reading, and the page read so far is still parsed.
            while ((count = in.read(buffer)) != -1 && !isCancelled())
            {
                page.write(buffer, 0, count);
            }
            
            in.close();
            return parse(page.toString("UTF-8"));
        }
        catch (IOException e)
        {
            return TrackMetadata.empty();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    static TrackMetadata parse(String html)
    {
        // fromHtml drops the markup; the limit of 7 keeps any commas inside the last field, the
        // title.
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        
        if (fields.length < 7)
        {
            return TrackMetadata.empty();
        }
        
        try
        {
            // "12,1,40,100,9,128,Song, Part 2" gives current 12, status 1, peak 40, max 100,
            // unique 9, bitrate 128 and the title "Song, Part 2".
            int currentListeners = Integer.parseInt(fields[0].trim());
            int streamStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // TrackMetadata takes the figures in a different order from the page's.
            return new TrackMetadata(fields[6].trim(), streamStatus, currentListeners, uniqueListeners,
                    peakListeners, maxListeners, bitrate);
        }
        catch (NumberFormatException e)
        {
            return TrackMetadata.empty();
        }
    }
}
