/*
 * Robolectric tests open the "Track info" entry of a track's menu and check the dialog that ends
 * up shown. The static helpers find the entry by title, give the screen a playlist through the
 * playlist-loaded broadcast, and wait for the background fetch and whatever it posts back.
 * startServer runs a local HTTP server whose /7.html answers as a status page. The holdPage flag
 * and the release latch let a test keep that answer back until the test lets it go.
 */
package com.cydevia.lagulinkinpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cydevia.lagulinkinpark.AudioItem.TrackType.LIVE_STREAM;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/** "Track info" in the track menu: the progress dialog, the metadata fetch and the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * One latch per test instance. It is counted down in the cancel test and again in tearDown, so
     * a held handler thread never outlives its test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile boolean holdPage;
    private HttpServer server;

    @After
    public void tearDown() {
        // Releases a held handler before the server stops; counting down a latch already at zero
        // does nothing.
        release.countDown();
        // Null when the test started no server; stop(0) waits for no open exchange.
        if (server != null) server.stop(0);
    }

    /** The entry of a track's menu that the screen offers under that title. */
    static MenuItem entry(Audio498308 screen, int track, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills a fresh menu through the screen's own hook for that track; matching on the shown
        // title finds the entry whatever its id or position.
        screen.onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) return menu.getItem(i);
        }
        throw new AssertionError("no entry " + screen.getString(titleId));
    }

    /** Gives the screen a playlist of tracks "Radio" of one type, as the playlist manager hands it over. */
    static Audio498308 load(Audio498308 screen, AudioItem.TrackType type, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("remote", "Remote");
        // The builder's list has to exist before items are added to it.
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.file = uri;
            item.title = "Radio";
            item.description = "Heard on air";
            item.type = type;
            builder.items.add(item.build());
        }
        Audio498308_PlaylistManager.setCurrentPlaylist(builder.build());
        // Local broadcasts reach receivers through the main looper, so the screen sees the new
        // playlist only after the idle() below.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static String stream(int port) {
        // The server has no handler for /stream; its only context is /7.html on the same port.
        return "http://127.0.0.1:" + port + "/stream";
    }

    /** Runs the background fetch to its end and what it posts to the main thread. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 50 ms, at most 200 times (about 10 s), until the AsyncTask pool has no
        // active thread and an empty queue; a fetch taking 120 ms ends the loop after three
        // sleeps.
        for (int i = 0; i < 200 && pool.getActiveCount() + pool.getQueue().size() > 0; i++) Thread.sleep(50);
        // Runs on the main thread what the finished task posted, such as swapping the progress
        // dialog for the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView infoText(int id) throws InterruptedException {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the info dialog, not the progress dialog. Later calls in one
        // test find the pool idle and return at once.
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /** A Shoutcast-like server: 7.html answers only a browser, and only while not held. */
    private int startServer(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Blocks this handler thread until the latch is released; an interrupt is ignored
                // and the answer still goes out.
                if (holdPage) release.await();
            } catch (InterruptedException ignored) {
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only an agent starting with "Mozilla/" gets the page; any other gets the short
            // banner. The status given applies to both.
            byte[] body = (agent != null && agent.startsWith("Mozilla/") ? page : "SHOUTcast D.N.A.S. 1.9").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() throws Exception {
        Audio498308 screen = new AppRunner().start();
        screen.onContextItemSelected(entry(screen, 0, R.string.audio_context_menu_track_info));
        assertEquals("Tone in A", infoText(R.id.title_text).getText().toString());
        assertEquals("A two-second test tone at 440 Hz.", infoText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        // Against the expected text, 3 becomes the listeners, 2 the unique count, 5 the peak, 100
        // the maximum and 128 the bitrate. The song keeps its comma after the sixth field, and
        // &amp; is shown as &.
        int port = startServer(200, "<html><body>3,1,5,100,2,128,Artist &amp; Band - Song, Live</body></html>");
        Audio498308 screen = load(new AppRunner().start(), LIVE_STREAM, stream(port));
        screen.onContextItemSelected(entry(screen, 0, R.string.audio_context_menu_track_info));
        // The title is the track's own title, a blank line, then the song the server reports.
        assertEquals("Radio\n\nArtist & Band - Song, Live", infoText(R.id.title_text).getText().toString());
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 100\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text).getText().toString());
    }

    @Test
    public void remoteFileShowsItsTagsAndNoStatus() throws Exception {
        // The tags come from the shadow retriever, which is keyed by this URL, so nothing listens
        // on port 1.
        String url = "http://127.0.0.1:1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "B");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "C");
        Audio498308 screen = load(new AppRunner().start(), AudioItem.TrackType.REMOTE_FILE, url);
        screen.onContextItemSelected(entry(screen, 0, R.string.audio_context_menu_track_info));
        // The playlist title "Radio" is shown, not the tag title "Song"; the description also
        // comes from the playlist.
        assertEquals("Radio", infoText(R.id.title_text).getText().toString());
        assertEquals("A", infoText(R.id.artist_text).getText().toString());
        assertEquals("B", infoText(R.id.album_text).getText().toString());
        assertEquals("C", infoText(R.id.year_text).getText().toString());
        assertEquals("Heard on air", infoText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void statusPageThatCannotBeHadShowsTitleAlone() throws Exception {
        int missing = startServer(404, "<html><body>Not found</body></html>");
        // Binds a free port and closes it at once, so a connection to that port is expected to be
        // refused.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int refused = closed.getAddress().getPort();
        closed.stop(0);
        Audio498308 screen = load(new AppRunner().start(), LIVE_STREAM, stream(missing), stream(refused));
        for (int track = 0; track < 2; track++) {
            screen.onContextItemSelected(entry(screen, track, R.string.audio_context_menu_track_info));
            assertEquals("Radio", infoText(R.id.title_text).getText().toString());
            assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
            // Dismissing means the next pass reads its own dialog and not this one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void cancelledFetchShowsNoInfo() throws Exception {
        // Set before the fetch starts, so the status page cannot answer until the latch is
        // released.
        holdPage = true;
        Audio498308 screen = load(new AppRunner().start(), LIVE_STREAM, stream(startServer(200, "1,1,1,1,1,64,Song")));
        screen.onContextItemSelected(entry(screen, 0, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        // The cancel happens while the server still holds the answer; only after it is the page
        // let go.
        progress.cancel();
        release.countDown();
        settle();
        // No info dialog follows the cancel: the latest dialog is still the progress dialog, now
        // closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
