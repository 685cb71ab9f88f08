/*
 * Opens an HTTP connection and checks the status code and content type before any file is created.
 * Only then does it copy the body into the file in chunks the size of the listener's buffer,
 * reporting the running byte count after each chunk it writes. The listener first learns the total
 * length, then may stop the copy by returning true from onProgress. Whatever happens, the streams
 * are closed and the connection is disconnected, and a copy that did not reach the end of the
 * stream deletes its file.
 */
package quran.tilawatequran.islamsobhimp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP.
 */
public class UrlDownloader {

    /**
     * setTotalBytes is called once, before the first onProgress, and getBufferSize is read once
     * per download to size the only buffer.
     */
    public interface ProgressListener {
        int getBufferSize();

        /**
         * Called after each filled buffer. Returning true stops the download.
         */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    /**
     * A refused content type, an HTTP error or a network fault throws an IOException whose message
     * tells what went wrong. A download that fails or is stopped leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before this line
            // to take effect.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Only the part before any parameters is compared, trimmed and lower-cased, so
            // "text/html; charset=utf-8" is checked as "text/html"; a missing header is checked as
            // an empty type.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Not an audio file (" + mimeType + "): " + fromUri);
            }
            // An unknown length is told as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // A short read keeps filling the same buffer from its offset, so every chunk written
            // is a full buffer except the last. With a 2 MiB buffer and a 3 MiB body, progress is
            // reported at 2097152 and then at 3145728.
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                long bytesSoFar = 0;
                boolean stopped = false;
                int filled = 0;
                int count = 0;
                while (!stopped && count >= 0) {
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                        bytesSoFar += count;
                    }
                    // && binds tighter than ||: a full buffer is written, and at end of stream
                    // only a partly filled one is; an empty final buffer causes no extra write or
                    // report.
                    if (filled == buffer.length || count < 0 && filled > 0) {
                        out.write(buffer, 0, filled);
                        filled = 0;
                        stopped = listener.onProgress(bytesSoFar);
                    }
                }
                // Stays false if read, write or the listener throws, so the finally block below
                // also removes a half-written file in that case.
                complete = !stopped;
            }
            finally {
                // Both streams are closed before the delete.
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
