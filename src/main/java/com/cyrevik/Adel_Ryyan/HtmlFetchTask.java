package com.cyrevik.Adel_Ryyan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, <stream base>/7.html, and parses its figures.
 * Executed with the stream URL; "http://host:8000/live" reads "http://host:8000/7.html".
 */
public class HtmlFetchTask extends TrackInfoTask<String> {
    HtmlFetchTask(HtmlFetchCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTcast answers with the page, not the stream, only to a browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) body.write(buffer, 0, count);
            return TrackMetadata.parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
