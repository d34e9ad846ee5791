/*
 * Exercises the audio cache from outside: AppRunner hands service starts to the real services, a
 * local HTTP server plays the remote side, and a receiver collects the cache's broadcasts by their
 * last name part. The server answers three paths: a 3000-byte audio/mpeg body, a 100-byte
 * text/html body, and a slow audio stream of 500 one-kilobyte chunks sent 20 ms apart. Tests send
 * actions built by cacheAction, let the runner deliver the starts that follow, then check cache
 * items, files, saved index files and broadcasts. Static state is reset before and after each
 * test.
 */
package com.cydevia.lagulinkinpark;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache: AudioCacheService with the downloader, loader, saver and updater it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions are this prefix plus "action." and a name; broadcasts are this prefix plus
     * "broadcast." and a name.
     */
    private static final String CACHE = "com.cydevia.lagulinkinpark.AudioCache.";
    private static final String EXTRA = "com.cydevia.lagulinkinpark.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's AudioCache broadcasts, by last name part: DOWNLOADED, DELETED, ... */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Released by the first chunk of /slow.mp3, so the cancel is only sent once the download is
     * under way.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", new byte[3000]));
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", new byte[100]));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length for the
            // client to check.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // About 10 s in all (500 x 20 ms), far longer than the cancel takes to arrive.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    streaming.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Reset before the receiver below registers, so it sits in the fresh broadcast manager the
        // services will also use.
        forgetStatics();
        // FileDeleteTask runs at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        IntentFilter filter = new IntentFilter();
        for (String action : asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR")) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // An intent filter matches only if it holds every category of the intent, so broadcasts
        // carrying CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, CACHE + "broadcast.DELETED" is recorded as "DELETED".
                broadcasts.add(intent.getAction().substring((CACHE + "broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        forgetStatics();
    }

    /**
     * The broadcast manager and the map registry are static: without this, services of other
     * tests would hear this test's broadcasts and share its maps.
     */
    private static void forgetStatics() throws Exception {
        // Clearing the private static instance makes the next getInstance() create a new manager
        // with no receivers.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These are all the cache file names the tests use; a test using another name must add it
        // here, or its map outlives the test.
        for (String name : asList("audio_cache.dat", "Audio498308_cache.dat", "one.dat", "two.dat")) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // /page.mp3 differs from /song.mp3 only in this type and its body size, yet it must end in
        // ERROR.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * For example, cacheAction("DELETE", u) targets AudioCacheService with action CACHE +
     * "action.DELETE", u as FROM_URI and no data.
     */
    private Intent cacheAction(String action, String uri) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadsDeletesAndKeepsTheIndexMergedOnBind() throws Exception {
        // the screen's own index of an earlier version, folded into the shared one on bind
        AudioCacheMap old = new AudioCacheMap(0, null);
        old.setSavedPosition("old-track", 1234);
        old.save(app, "Audio498308_cache.dat");
        AppRunner runner = new AppRunner();
        runner.start();
        AudioCacheService service = runner.cacheService;
        // After the bind, the service uses the shared file, the old track's saved position is in
        // it, and the old file is deleted and marked not found.
        assertEquals("audio_cache.dat", service.currentFile);
        assertEquals(1234, service.getCacheItem("old-track").savedPosition);
        assertFalse(app.getFileStreamPath("Audio498308_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio498308_cache.dat"));

        String uri = base + "/song.mp3";
        runner.deliver(cacheAction("DOWNLOAD", uri));
        // run() delivers the downloader start that DOWNLOAD caused, and what that start causes in
        // turn, until none is left.
        runner.run();
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(3000, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isItemCached(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The shared index on disk records the download as well, not only the map in memory.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat", 0).isCached(uri));

        // A second DOWNLOAD of a cached uri fetches nothing.
        runner.deliver(cacheAction("DOWNLOAD", uri));
        runner.run();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        // nothing was fetched, so the service does not stay in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());

        // saved, then forgotten in memory, then loaded back from the file
        runner.deliver(cacheAction("SAVE_CACHE", null));
        runner.run();
        // Both the service's map and the registry entry are dropped, so LOAD_CACHE can get the
        // item back only from audio_cache.dat.
        service.cacheMap = new AudioCacheMap(1024, null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        runner.deliver(cacheAction("LOAD_CACHE", null));
        runner.run();
        assertTrue(service.isItemCached(uri));
        assertEquals(file.getPath(), service.getItemPath(uri));
        assertEquals(1234, service.getCacheItem("old-track").savedPosition);

        runner.deliver(cacheAction("DELETE", uri));
        runner.run();
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        // Deleting returns the item to READY rather than removing it.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void htmlAnswerAndCancelledDownloadEndWithoutAFile() throws Exception {
        AppRunner runner = new AppRunner();
        AudioCacheService service = runner.cacheService;

        String page = base + "/page.mp3";
        runner.deliver(cacheAction("DOWNLOAD", page));
        runner.run();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(service.getItemPath(page)).exists());

        // CANCEL, as the screen's menu sends it, reaches the download under way
        String slow = base + "/slow.mp3";
        runner.deliver(cacheAction("DOWNLOAD", slow));
        // Taking the downloader start off the queue keeps runner.run() from delivering it, since
        // this test runs it by hand.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks for the whole download, so it runs on its own thread while this
        // thread sends the cancel.
        Thread download = new Thread(() -> downloader.onHandleIntent(request));
        download.start();
        assertTrue(streaming.await(10, TimeUnit.SECONDS));
        // A separate start carrying the same FROM_URI, received while onHandleIntent is busy;
        // start id 2 follows the request's own start.
        downloader.onStartCommand(new Intent("com.cydevia.lagulinkinpark.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", slow)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        download.join(10000);
        assertFalse(download.isAlive());
        // Delivers what the cancelled download started, so the cache service records CANCELLED.
        runner.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        String path = service.getItemPath(slow);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may remain.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void flaggingPastTheSizeLimitDeletesTheOldestDownloads() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A 1 MB limit; the listener records each deletion as "uri success".
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app.getFilesDir(), "track" + i);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                out.write(new byte[400 * 1024]);
            }
            map.setPath("track" + i, files[i].getPath());
            map.setFlag("track" + i, true);
            // Keeps the three flag times apart so that the oldest download is unambiguous.
            Thread.sleep(5);
        }
        // two of 400 KB fit in 1 MB; the third pushes out the first
        assertEquals(asList("track0 true"), deleted);
        assertFalse(files[0].exists());
        assertFalse(map.isCached("track0"));
        assertTrue(files[1].exists() && files[2].exists());
        assertTrue(map.isCached("track1") && map.isCached("track2"));

        // one file over the limit on its own is kept
        map.setFlag("track1", false);
        map.setFlag("track2", false);
        // 1100 KB is over the 1024 KB limit on its own, and track1 is the only flagged file when
        // it is flagged again.
        try (FileOutputStream out = new FileOutputStream(files[1])) {
            out.write(new byte[1100 * 1024]);
        }
        map.setFlag("track1", true);
        assertTrue(files[1].exists() && map.isCached("track1"));
    }

    @Test
    public void downloadEndingAfterASwitchUpdatesItsOwnCacheFile() throws Exception {
        AppRunner runner = new AppRunner();
        AudioCacheService service = runner.cacheService;
        // The download starts while one.dat is the current file.
        service.switchCacheFile("one.dat", false);
        runner.run();

        String uri = base + "/song.mp3";
        runner.deliver(cacheAction("DOWNLOAD", uri));
        // The downloader's start is held back until the switch to two.dat is done.
        Intent request = shadowOf(app).getNextStartedService();
        service.switchCacheFile("two.dat", false);
        runner.run();
        runner.deliver(request);
        runner.run();

        // The finished download lands in one.dat, where it began, not in the map now in memory.
        assertFalse(service.isItemLoaded(uri));
        assertTrue(AudioCacheMap.load(app, "one.dat", 0).isCached(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }
}
