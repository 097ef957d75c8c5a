package com.norretia.chrisbrown.popular;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, the "7.html" beside the stream (same scheme, host
 * and port). Its body holds "currentlisteners,status,peak,max,unique,bitrate,song title".
 */
public class LiveStreamInfoTask extends TrackInfoTask<String> {

    public LiveStreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // The absolute path replaces the stream's path and query but keeps its scheme, host
            // and port.
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTcast servers give the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return DownloadResult.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // The whole body is read before parsing; the page is one short line.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();

            // Without tags and entities; the title may itself hold commas.
            String[] fields = Html.fromHtml(body.toString("UTF-8")).toString().trim().split(",", 7);
            // A shorter body, such as an error page, counts as nothing found.
            if (fields.length < 7) {
                return DownloadResult.empty();
            }
            DownloadResult result = new DownloadResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (IOException | NumberFormatException e) {
            return DownloadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
