package quran.tilawatequran.islamsobhimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the podcast screens: the feed and its episode files come from a local
 * HTTP server that the JVM proxy routes http:// URLs to; the services the screens start and bind
 * run as Android runs them (one instance each); storage is mounted; every medium lasts a minute.
 */
class Podcast35125Host {
    static final String Q = "quran.tilawatequran.islamsobhimp3.";
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final HttpServer server;
    /** Requests seen, by path. */
    final Map<String, Integer> hits = new HashMap<>();
    /** An episode file is this many bytes. */
    volatile int episodeSize = 40000;
    /** While set, an episode file stops after its first half until this opens. */
    volatile CountDownLatch hold;
    /** While set, the feed lists this item first. */
    volatile String firstItem;
    private int startId;

    Podcast35125Host() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (hits) {
                hits.merge(path, 1, Integer::sum);
            }
            byte[] body;
            if (path.endsWith(".xml")) {
                try (InputStream in = getClass().getResourceAsStream("/feed.xml")) {
                    body = in.readAllBytes();
                }
                if (firstItem != null) {
                    body = new String(body, "UTF-8").replaceFirst("<item>", firstItem + "<item>")
                            .getBytes("UTF-8");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            } else {
                body = new byte[episodeSize];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch latch = hold;
                if (latch != null && !path.endsWith(".xml")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    latch.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The app's services keep class-level state; a new device starts without it.
        AudioService.setPlaylist(null);
        Podcast35125_PlaylistManager.setCurrentPlaylist(null);
        for (Field field : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        bindable(AudioService.class, Q + "audio.action.START");
        bindable(AudioCacheService.class, Q + "AudioCache.action.START");
    }

    int hits(String path) {
        synchronized (hits) {
            return hits.getOrDefault(path, 0);
        }
    }

    void stop() {
        // A service left running keeps its receivers and class-level flags for the tests after.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create()).get();
    }

    /** Binding with this action reaches the one running instance of the service. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Hands each started service its intent, as Android does, and runs the main thread. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 10 s");
            }
            step();
        }
        step();
    }

    /** Runs until nothing has happened for half a second. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            start(intent);
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            service(type);
            services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
