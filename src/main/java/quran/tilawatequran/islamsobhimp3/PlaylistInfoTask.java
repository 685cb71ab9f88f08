package quran.tilawatequran.islamsobhimp3;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from the status page its server keeps at /7.html:
 * one line, "current,status,peak,max,unique,bitrate,stream name", which may be wrapped in HTML
 * tags. Any failure gives TrackInfo.empty(); an InfoListener also hears why, through onError
 * with the stream URL and one of the codes below.
 */
public class PlaylistInfoTask extends InfoLoadTask<String> {
    /** The server has no status page. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or the read broke off. */
    public static final int ERROR_NETWORK = -2;
    /** The status page does not hold the statistics. */
    public static final int ERROR_BAD_STATUS_PAGE = -3;

    /**
     * The listener forms below are one thing: each is a FileInfoListener under another method name.
     */
    public interface Listener extends FileInfoListener {
        void onInfoLoaded(TrackInfo info);

        @Override
        default void onTrackInfoAvailable(TrackInfo info) {
            onInfoLoaded(info);
        }
    }

    public interface InfoListener extends FileInfoListener {
        void onError(String url, int code);

        void onInfo(TrackInfo info);

        @Override
        default void onTrackInfoAvailable(TrackInfo info) {
            onInfo(info);
        }
    }

    private String url;
    private int error;

    public PlaylistInfoTask(FileInfoListener listener) {
        super(listener);
    }

    public PlaylistInfoTask(Handler.Callback listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();

            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Such servers answer a player's request with the stream itself, a browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return TrackInfo.empty();
                }
                TrackInfo info = parse(read(connection.getInputStream()));

                if (info == null) {
                    error = ERROR_BAD_STATUS_PAGE;
                    return TrackInfo.empty();
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != 0 && listener instanceof InfoListener) {
            ((InfoListener) listener).onError(url, error);
        }
        super.onPostExecute(result);
    }

    static TrackInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();

        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamName = fields[6].trim();
        return info;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
