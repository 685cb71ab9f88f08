package quran.tilawatequran.islamsobhimp3;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file: the ID3v2 tag from the start of the file, and when
 * there is none, the ID3v1 tag from its last 128 bytes. The result is null when the file has no
 * tags or cannot be read.
 */
public class RemoteInfoTask extends InfoLoadTask<String> {

    public RemoteInfoTask(MetadataListener listener) {
        super(listener);
    }

    public RemoteInfoTask(FileInfoListener listener) {
        super(listener);
    }

    public RemoteInfoTask(Handler.Callback listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            TrackMetadata tags;
            HttpURLConnection connection = open(urls[0]);

            try {
                // Only the tag is read; closing the connection drops the rest of the file.
                tags = readId3v2(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            if (tags == null && !isCancelled()) {
                connection = open(urls[0]);
                connection.setRequestProperty("Range", "bytes=-128");
                try {
                    // A server without ranges sends the whole file, whose tail is read all the same.
                    tags = readId3v1(readTail(connection.getInputStream(), 128));
                } finally {
                    connection.disconnect();
                }
            }
            return tags;
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }
}
