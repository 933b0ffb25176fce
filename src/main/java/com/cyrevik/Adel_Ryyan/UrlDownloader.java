package com.cyrevik.Adel_Ryyan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection.
 */
public final class UrlDownloader {
    public interface ProgressCallback {
        /**
         * @return Bytes to write between two onProgress calls
         */
        int getProgressInterval();

        /**
         * @param totalBytes The length the server announced, or -1 when unknown
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called after each interval and once at the end.
         *
         * @return true to stop the download
         */
        boolean onProgress(long bytesWritten);
    }

    private UrlDownloader() {
    }

    /**
     * The data goes to a temporary file beside toFile that is renamed once complete, so a
     * stopped or failed download leaves no file behind.
     *
     * @throws IOException when the request fails or the response has an unacceptable content type
     */
    public static void download(String from, File toFile, String accept,
                                Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(from).openConnection();
        File tmp = new File(toFile.getPath() + ".part");
        boolean stopped = false;
        try {
            if (accept != null)
                conn.setRequestProperty("Accept", accept);

            String type = conn.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
            }

            cb.setTotalBytes(conn.getContentLength());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                long reported = -1;
                long next = cb.getProgressInterval();
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (written >= next) {
                        stopped = cb.onProgress(written);
                        reported = written;
                        next = written + cb.getProgressInterval();
                    }
                }
                if (!stopped && written != reported)
                    stopped = cb.onProgress(written);
            } finally {
                out.close();
                in.close();
            }

            if (!stopped && !tmp.renameTo(toFile))
                throw new IOException("Unable to rename " + tmp + " to " + toFile);
        } finally {
            conn.disconnect();
            tmp.delete();
        }
    }
}
