/*
 * Robolectric tests of AudioCacheService with its downloader, loader, saver and updater services.
 * setUp clears static caches, sends AsyncTasks to a paused executor and starts a local server
 * reached through the HTTP proxy properties, whose path picks the behaviour: /busy waits for the
 * gate then answers 503, /slow sends headers then waits before the body, .html returns a page,
 * anything else returns 3 MiB of audio. A receiver records the cache's local broadcasts, and the
 * cache is opened. Tests call the service's methods, then settle or waitFor pump started services,
 * IntentService loopers, queued tasks and the main looper until expected broadcasts arrive.
 * tearDown opens the gate so no server thread stays blocked.
 */
package quran.tilawatequran.islamsobhimp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import quran.tilawatequran.islamsobhimp3.CacheItem.CacheStatus;

/**
 * The download cache as the podcast screens use it: AudioCacheService with its downloader,
 * loader, saver and updater services, fetching from a local server reached through the JVM's
 * HTTP proxy. Services the app starts are started here the way Android would start them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String Q = "quran.tilawatequran.islamsobhimp3.";
    /**
     * 3 MiB of zeros: with the downloader's 2 MiB buffer this gives exactly two progress reports.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because server threads add paths while the test thread reads; heard() also
     * copies the list before iterating.
     */
    private final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One latch holds back /slow and /busy responses until a test, or tearDown, opens it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * One instance per service class: later intents go to the running instance, as Android does.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every cache service opened, so tearDown destroys each once.
     */
    private final List<Service> caches = new ArrayList<>();
    /** The app's AsyncTasks (file deletes) run in settle and waitFor, so no check races them. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    /**
     * The Accept header of the last request, checked after a download.
     */
    private String acceptHeader;
    /**
     * Increases with each start, so each intent has its own start id.
     */
    private int startId;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A new process starts with no cache maps in memory and no broadcast manager: a service an
        // earlier test left registered there would take this test's loads and downloads.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Dropping the broadcast manager singleton removes receivers an earlier test left in it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks now run only when tasks.runAll is called, in the test thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            if (path.startsWith("/busy")) {
                // A server that answers only once the gate opens, and then with an error.
                try {
                    gate.await();
                }
                catch (InterruptedException e) {
                }
                // 503 with no body, sent only after the gate opens.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            boolean page = path.endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            // The HTML page carries a charset parameter, so the refused-type check must ignore
            // parameters to match text/html.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Headers with the full length are already sent; the body waits on the gate, and a
                // downloader that hung up meanwhile makes the write throw.
                if (path.startsWith("/slow")) {
                    gate.await();
                }
                out.write(body);
            }
            catch (Exception e) {
                // The downloader hung up.
            }
        });
        // A thread pool so a request blocked on the gate does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            filter.addAction(Q + action);
        }
        // A filter matches only intents whose categories it all lists; adding DEFAULT lets
        // broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = openCache();
    }

    @After
    public void tearDown() {
        gate.countDown();
        // The broadcast manager outlives the test: nothing of this test may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : caches) {
            service.onDestroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        server.stop(0);
        tasks.shutdown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A screen's start: the cache service comes up and opens the shared cache file. */
    private AudioCacheService openCache() throws InterruptedException {
        // Built with the START action and started once, as a screen starts it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                new Intent(Q + "AudioCache.action.START")).create().startCommand(0, 0).get();
        caches.add(service);
        service.setCurrentFileName("audio_cache.dat");
        settle();
        return service;
    }

    /** Starts what the app asked to start; a running service gets the new intent. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            // The first intent for a class builds and creates the service; later ones reuse it.
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs every queued job of the app's services and delivers what they broadcast. */
    private void settle() throws InterruptedException {
        do {
            startServices();
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // An IntentService runs its jobs on its own looper; idling that looper runs
                    // them in the test thread.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null || tasks.hasQueuedTasks());
        // Time goes on, as it does between a user's steps: the cache tells a change from a save
        // by their times in milliseconds.
        Thread.sleep(2);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives real downloads up to 20 seconds, checking every 5 ms and pumping services, tasks
        // and the main looper between checks.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            startServices();
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> heard(String action, String url) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(heard)) {
            // A null url matches broadcasts for any URL.
            if (intent.getAction().equals(Q + action) && (url == null || url.equals(intent.getStringExtra(Q + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private void download(String url) throws InterruptedException {
        // downloadFile returns true when the download is accepted.
        assertTrue(cache.downloadFile(url, false, false, null));
        waitFor(() -> !heard("AudioCache.broadcast.DOWNLOADED", url).isEmpty());
        settle();
    }

    @Test
    public void downloadsAFileWithProgressAndServesItAgainFromTheCache() throws Exception {
        String url = "http://example.org/episode1.mp3";
        download(url);

        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.hasFile(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertEquals("audio/*", acceptHeader);
        List<Long> progress = new ArrayList<>();
        for (Intent intent : heard("FileDownloader.broadcast.PROGRESS", url)) {
            assertEquals(AUDIO.length, intent.getLongExtra(Q + "extra.TOTAL_BYTES", 0));
            progress.add(intent.getLongExtra(Q + "extra.PROGRESS_BYTES", 0));
        }
        // One report per 2 MiB buffer.
        assertEquals(List.of(2097152L, 3145728L), progress);
        // Once the download ends, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the file comes from the cache, and the download notification goes.
        assertTrue(cache.downloadFile(url, false, false, null));
        settle();
        assertEquals(1, heard("AudioCache.broadcast.ALREADY_IN_CACHE", url).size());
        // Only the first call reached the server.
        assertEquals(1, requested.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        String url = "http://example.org/episode1.mp3";
        download(url);
        File file = new File(cache.getFilePath(url));

        assertTrue(cache.deleteFile(url));
        waitFor(() -> !heard("AudioCache.broadcast.DELETED", url).isEmpty());

        assertFalse(file.exists());
        assertFalse(cache.hasFile(url));
        assertEquals(CacheStatus.READY, cache.getStatus(url));
    }

    @Test
    public void aRefusedPageOrNoStorageGivesAnErrorTheScreensShow() throws Exception {
        String url = "http://example.org/episode.html";
        assertTrue(cache.downloadFile(url, false, false, null));
        waitFor(() -> !heard("AudioCache.broadcast.ERROR", url).isEmpty());

        String message = heard("AudioCache.broadcast.ERROR", url).get(0).getStringExtra(Q + "extra.ERROR_MESSAGE");
        // The error message names the refused type, so the screens can show it.
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(url));
        assertFalse(cache.hasFile(url));
        assertFalse(new File(cache.getFilePath(url)).exists());

        // With storage removed the download is refused at once and the service leaves the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadFile("http://example.org/episode2.mp3", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsTheRunningAndAQueuedDownloadAndGoesOnWithTheNext() throws Exception {
        String running = "http://example.org/slow.mp3";
        String queued = "http://example.org/queued.mp3";
        String next = "http://example.org/next.mp3";
        cache.downloadFile(running, false, false, null);
        cache.downloadFile(queued, false, false, null);
        cache.downloadFile(next, false, false, null);
        // Cancelled while still queued; the server never sees it, as checked below.
        cache.cancelDownload(queued);
        // The running download is now blocked on the gate inside the server.
        waitFor(() -> cache.getStatus(running) == CacheStatus.DOWNLOADING);

        cache.cancelDownload(running);
        // Delivers the intents the cancel started before the gate opens, so the downloader sees
        // the cancel when the body arrives.
        startServices();
        gate.countDown();
        waitFor(() -> !heard("AudioCache.broadcast.DOWNLOADED", next).isEmpty());
        settle();

        assertEquals(1, heard("FileDownloader.broadcast.CANCELLED", running).size());
        assertEquals(1, heard("AudioCache.broadcast.CANCELLED", running).size());
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(running));
        assertFalse(new File(cache.getFilePath(running)).exists());
        assertEquals(1, heard("AudioCache.broadcast.CANCELLED", queued).size());
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(queued));
        assertFalse(requested.contains("/queued.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(next));
        // A null url checks that no error was broadcast for any download.
        assertEquals(0, heard("FileDownloader.broadcast.ERROR", null).size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadCancelledWhileItsServerFailsEndsCancelledOnly() throws Exception {
        String url = "http://example.org/busy.mp3";
        cache.downloadFile(url, false, false, null);
        waitFor(() -> cache.getStatus(url) == CacheStatus.DOWNLOADING);

        // After this cancel the server answers 503; only a cancel is broadcast, no error.
        cache.cancelDownload(url);
        startServices();
        gate.countDown();
        waitFor(() -> !heard("FileDownloader.broadcast.CANCELLED", url).isEmpty());
        settle();

        assertEquals(0, heard("FileDownloader.broadcast.ERROR", url).size());
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneIsKept() throws Exception {
        String url = "http://example.org/episode1.mp3";
        download(url);
        File file = new File(cache.getFilePath(url));

        assertTrue(cache.deleteFile(url));
        // The screen closes, and the service goes before the file is deleted.
        caches.remove(cache);
        cache.onDestroy();
        settle();

        assertFalse(file.exists());
        // The static cache map outlives the service and reflects the finished delete.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").hasFile(url));
        assertEquals(1, heard("AudioCache.broadcast.DELETED", url).size());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        String url = "http://example.org/episode1.mp3";
        cache.setStatus(url, CacheStatus.PAUSED);
        AudioCacheService.requestSaveIfChanged(app, cache);
        startServices();
        // The saver has written the file; the user stops before its result arrives.
        shadowOf((Looper) ReflectionHelpers.getField(services.get(AudioCacheSaver.class.getName()), "mServiceLooper")).idle();
        // Moves the clock on so the next change has a later time than the save.
        Thread.sleep(2);
        cache.setStatus(url, CacheStatus.STOPPED);
        settle();

        AudioCacheService.requestSaveIfChanged(app, cache);
        settle();
        // Reads the file on disk directly, not the map in memory.
        assertEquals(CacheStatus.STOPPED, AudioCacheLoader.read(app, "audio_cache.dat").getStatus(url));
    }

    @Test
    public void aCacheFileLoadedAgainIsReadAgain() throws Exception {
        String url = "http://example.org/episode1.mp3";
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setStatus(url, CacheStatus.PAUSED);
        AudioCacheSaver.write(app, "other_cache.dat", other);
        Intent load = new Intent(Q + "AudioCache.action.LOAD_CACHE").putExtra(Q + "extra.FILENAME", "other_cache.dat");
        // A load with a name already loaded must read the file again, not reuse the map.
        cache.onStartCommand(load, 0, 1);
        settle();

        other.setStatus(url, CacheStatus.STOPPED);
        AudioCacheSaver.write(app, "other_cache.dat", other);
        cache.onStartCommand(load, 0, 2);
        settle();
        assertEquals(CacheStatus.STOPPED, AudioCacheService.getCacheMap("other_cache.dat").getStatus(url));
    }

    @Test
    public void savesTheCacheAndMergesAScreensOwnFileIntoIt() throws Exception {
        String shared = "http://example.org/episode1.mp3";
        String own = "http://example.org/episode2.mp3";
        // Stores a position of 5000 together with the paused status.
        cache.setProgressWithStatus(shared, 5000, CacheStatus.PAUSED);
        AudioCacheService.requestSaveIfChanged(app, cache);
        settle();
        // A screen's own cache file, left from an earlier version of the app.
        cache.setCurrentFileName("Podcast35125_cache.dat");
        settle();
        cache.setStatus(own, CacheStatus.STOPPED);
        AudioCacheService.requestSaveIfChanged(app, cache);
        settle();
        caches.remove(cache);
        cache.onDestroy();
        // Registering null removes the maps from memory, as a new process would start, so the next
        // open reads from disk.
        AudioCacheService.registerCacheMap("Podcast35125_cache.dat", null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        // The next start: the shared file is opened, then the screen's file is merged and deleted.
        AudioCacheService next = openCache();
        // Merges the screen's own file into the shared map, then deletes that file.
        next.openFile("Podcast35125_cache.dat");
        settle();
        assertEquals(5000, next.getProgress(shared));
        assertEquals(CacheStatus.PAUSED, next.getStatus(shared));
        assertEquals(CacheStatus.STOPPED, next.getStatus(own));
        assertFalse(app.getFileStreamPath("Podcast35125_cache.dat").exists());

        AudioCacheService.requestSaveIfChanged(app, next);
        settle();
        // Clears memory again so the next open proves the merged map was written to the shared
        // file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService last = openCache();
        assertEquals(CacheStatus.STOPPED, last.getStatus(own));
        assertEquals(5000, last.getProgress(shared));
    }
}
