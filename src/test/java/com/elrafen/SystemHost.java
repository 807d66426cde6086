package com.elrafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the system's part under Robolectric, for the tests and the start command: external
 * storage is mounted, AudioCacheService is there to bind, and each service that the app starts
 * is run as the system would run it (an AsyncTask's background work runs at once).
 */
final class SystemHost {

    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cache;

    SystemHost() {
        // Set before the cache service is created below, so the storage already reads as mounted
        // in its onCreate.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each AsyncTask's background work runs on the calling thread. Its result is still posted
        // to the main looper and runs when run() idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // bindService to AudioCacheService is answered with the binder of this one instance, so
        // bound callers and run() reach the same service.
        this.cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(this.application).setComponentNameAndServiceForBindService(
            new ComponentName(this.application, AudioCacheService.class),
            this.cache.get().onBind(null));
    }

    /** Records the local broadcasts of the actions, as they are delivered. */
    static List<Intent> record(String... actions) {
        // Delivery is posted to the main looper, so entries appear only once it is idled, as run()
        // does.
        final List<Intent> broadcasts = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // IntentFilter.match rejects an intent carrying a category the filter lacks, so this lets
        // intents with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        return broadcasts;
    }

    /** Runs the started services and delivers the broadcasts until all is quiet. */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        for (;;) {
            // Idle first: posted broadcasts and AsyncTask results may start more services. The
            // loop ends only when idling left none started.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(this.application).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Started intents must name a component. An implicit one throws here.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                // The cache service keeps its one long-lived instance between commands. Each
                // command gets startId 1.
                this.cache.withIntent(intent).startCommand(0, 1);
            } else {
                // Every other service gets a fresh instance, which is created, handed the intent
                // and destroyed.
                Robolectric.buildIntentService((Class<IntentService>) service, intent)
                    .create().handleIntent().destroy();
            }
        }
    }

    /**
     * Serves the remote files on 127.0.0.1: /stream* a stream with in-band metadata every 4
     * bytes, /page* an HTML page, and any other path an audio file holding its path, refused
     * with 406 unless audio is accepted.
     */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = "audio/mpeg";
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            int status = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"))
                ? 200 : 406;
            if (path.startsWith("/stream")) {
                exchange.getResponseHeaders().add("icy-metaint", "4");
                // Four audio bytes, then length byte 2 (2 × 16 = 32 metadata bytes), then the
                // title padded with zeros to 32: 4 + 1 + 32 = 37 bytes.
                body = Arrays.copyOf("abcd\2StreamTitle='Now playing';"
                    .getBytes(StandardCharsets.UTF_8), 4 + 1 + 32);
                // Streams and pages ignore the Accept header.
                status = 200;
            } else if (path.startsWith("/page")) {
                type = "text/html; charset=utf-8";
                body = PAGE.getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // A 406 still carries the path as its body.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static final String PAGE = "<html><body>Not a stream</body></html>";

    /**
     * Builds the address of a path on the port the server picked.
     */
    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the main screen as the launcher would. */
    ActivityController<Audio543118> launch() throws ClassNotFoundException {
        // setup() takes the screen through create, start, resume and visible. run() then performs
        // what it started.
        ActivityController<Audio543118> controller = Robolectric.buildActivity(
            Audio543118.class, this.application.getPackageManager()
                .getLaunchIntentForPackage(this.application.getPackageName())).setup();
        this.run();
        return controller;
    }
}
