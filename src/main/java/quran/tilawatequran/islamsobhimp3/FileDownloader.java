/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras plus the source URI. onHandleIntent
 * reads the request and drops it if a stored cancel applies. Otherwise it calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock and hands the transfer to UrlDownloader with
 * a DownloadProgressListener. Cancel requests are handled earlier, in onStartCommand on the main
 * thread: they either flag the running download through the shared volatile fields and the
 * listener, or are kept in cancelRequests for a request still waiting. broadcastManager is set in
 * onCreate and must exist before any broadcast is sent.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files in a background thread and reports the state of each
 * download through local broadcasts.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "quran.tilawatequran.islamsobhimp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST_CANCELLED = "quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED = "quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "quran.tilawatequran.islamsobhimp3.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_ACCEPT_HEADER = "quran.tilawatequran.islamsobhimp3.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "quran.tilawatequran.islamsobhimp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "quran.tilawatequran.islamsobhimp3.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "quran.tilawatequran.islamsobhimp3.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "quran.tilawatequran.islamsobhimp3.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "quran.tilawatequran.islamsobhimp3.extra.TIMESTAMP";
    private static final String EXTRA_TOTAL_BYTES = "quran.tilawatequran.islamsobhimp3.extra.TOTAL_BYTES";
    private static final String EXTRA_TO_PATH = "quran.tilawatequran.islamsobhimp3.extra.TO_PATH";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "quran.tilawatequran.islamsobhimp3.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread;
     * onHandleIntent resets it for each request, so it describes only the current download.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the latest download; because it is replaced for every download, a cancel reaches
     * the transfer now running.
     */
    DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * URI of the request the worker is handling; onStartCommand compares a cancel's URI against
     * it.
     */
    private volatile String fromUri;
    /**
     * Timestamp of that request, 0 when none was sent; a 0 on either side makes the timestamp
     * check pass.
     */
    private volatile long timestamp;
    /**
     * Cancel requests for downloads still waiting in the queue: URI and the request's timestamp.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();

    /**
     * IntentService needs a public no-argument constructor; the name given here is used for its
     * worker thread.
     */
    @SuppressWarnings("WeakerAccess")
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already existing file, or null when an argument is null or the
     * transfer throws IOException; other exceptions, such as the IllegalArgumentException below,
     * reach the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI appended to it.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file counts as done without any DOWNLOADING broadcast; onHandleIntent still
        // reports it as downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi awake during the transfer; with reference counting off, a single
        // release frees it however often it was acquired.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Builder-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download goes on without the lock.
                    e.printStackTrace();
                }
            }

            // Report the resolved path, which includes any appended file name, rather than the
            // directory the caller passed.
            toPath = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }

            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // A fresh listener for each download, built on a copy of the request intent, so a
            // cancel flag from an earlier download never carries over.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            String message = e.getMessage();

            // A download cancelled meanwhile is reported as cancelled only, by onHandleIntent.
            if (!cancelled) {
                broadcastError(fromUri, message, originalIntent);
            }
        } finally {
            // Released only when held, since the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message may be null when the exception carried none.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download, if any, so the transfer can stop while the service shuts
        // down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand. It is queued only so that the service
        // stops once the queue is done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Clear the flag left by an earlier cancelled download before starting this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // The error is broadcast even though fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // remove consumes the stored cancel, so it is applied at most once. Example: a request
        // stamped 1000 with a stored cancel at 1200 is dropped; with a cancel at 900 it downloads,
        // and the stale cancel is discarded.
        Long cancelTimestamp = cancelRequests.remove(fromUri);
        if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer so that a cancel during it is reported as CANCELLED, even
        // when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file at this point means an error broadcast has already been sent.
        if (toFile != null) {
            broadcastFinished(fromUri, toFile, intent);
        }
    }

    private void broadcastFinished(String fromUri, File toFile, Intent originalIntent) {
        String toPath = toFile.getAbsolutePath();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
            // while a download is in progress instead of waiting its turn in the queue.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel request older than the current download does not apply to it.
                boolean recentEnough = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running, whatever its timestamp, while a matching
                // URI also needs a recent enough timestamp. Example: with the running request at
                // 1000, a cancel at 1200 stops it, but a cancel at 900 falls through and is stored
                // for a later request of that URI. An empty URI is ignored.
                if (uri == null || uri.length() > 0 && uri.equals(this.fromUri) && recentEnough) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Ending the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
                else if (uri.length() > 0) {
                    // Not running yet: the download is dropped when its turn comes.
                    cancelRequests.put(uri, timestamp);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to UrlDownloader, which reports the total size and progress through it; it also
     * carries the cancel flag back to the transfer.
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, so progress broadcasts sent before then report a
         * total of 0.
         */
        private long totalBytes;

        /**
         * Set from the main thread by onStartCommand and onDestroy.
         */
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with a floor of 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives
            // 0.5 MiB so 2 MiB is used, and a total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
