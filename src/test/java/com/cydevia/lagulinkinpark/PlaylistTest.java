/*
 * Tests the playlist manager service and the Playlist model. The playlist helper builds lists of
 * remote-file entries with the given titles, and shownTitles reads which titles the screen's
 * adapter holds. Manager intents go through runner.deliver, followed by runner.run before the
 * screen is checked, and readStatus returns the last LoadStatus the manager recorded. The final
 * test walks next and previous over a three-entry list under each repeat and shuffle mode.
 */
package com.cydevia.lagulinkinpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Every save and load in these tests uses this one file name. PREFIX builds the manager's
     * action strings, such as action.SAVE.
     */
    private static final String FILE = "Audio498308_playlist.json";
    private static final String PREFIX = "com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.";

    private static Playlist playlist(String... titles) {
        // Uses the screen's class name as the playlist id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio498308.class.getName(), "Tracks");
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // example.invalid is a reserved domain, so these addresses never resolve.
            files[i] = "http://example.invalid/" + i + ".mp3";
            types[i] = "REMOTE_FILE";
        }
        return builder.addEntries(files, titles, titles, types).build();
    }

    private static List<String> shownTitles(Audio498308 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    private static Intent load(AppRunner runner, long maxAgeMillis) {
        // The age limit is given in milliseconds, in EXTRA_MAX_AGE_MILLISECS.
        Intent intent = Audio498308_PlaylistManager.buildLoadIntent(runner.app, FILE);
        return intent.putExtra(Audio498308_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    @Test
    public void screenShowsTheShippedTracksAtStart() {
        Audio498308 screen = new AppRunner().start();
        assertEquals(List.of("Tone in A", "Tone in C", "Tone in E"), shownTitles(screen));
    }

    @Test
    public void freshSavedPlaylistIsLoadedIntoTheScreen() throws Exception {
        AppRunner runner = new AppRunner();
        Audio498308 screen = runner.start();
        new Playlist.PlaylistFile(playlist("Saved one", "Saved two")).save(runner.app, FILE);

        // The file was saved just now, so it is within the 60000 ms limit; its two titles replace
        // the three shipped ones.
        runner.deliver(load(runner, 60000));
        runner.run();

        assertEquals(List.of("Saved one", "Saved two"), shownTitles(screen));
        assertEquals(LoadStatus.SAVED, Audio498308_PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void missingOrStalePlaylistIsRemadeAndSaved() throws Exception {
        AppRunner runner = new AppRunner();
        Audio498308 screen = runner.start();
        // With the current playlist cleared and no saved file, the status already reads NOT_FOUND
        // right after delivery. After run, a three-track list is remade, shown and saved.
        Audio498308_PlaylistManager.setCurrentPlaylist(null);

        runner.deliver(load(runner, 60000));
        assertEquals(LoadStatus.NOT_FOUND, Audio498308_PlaylistManager.readStatus(runner.app));
        runner.run();

        assertEquals(LoadStatus.SAVED, Audio498308_PlaylistManager.readStatus(runner.app));
        assertEquals(3, shownTitles(screen).size());
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(runner.app, FILE);
        assertEquals(3, new Playlist(saved, runner.app).size());

        // Sleeping 20 ms makes the saved file older than the 10 ms limit of the next load, which
        // then reports STALE.
        Thread.sleep(20);
        runner.deliver(load(runner, 10));
        assertEquals(LoadStatus.STALE, Audio498308_PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void refreshRemakesTheListThroughTheManager() {
        AppRunner runner = new AppRunner();
        Audio498308 screen = runner.start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));

        // The refresh item only starts the manager with the EXPAND action. The test takes that
        // start and delivers it itself.
        Intent expand = shadowOf(runner.app).getNextStartedService();
        assertEquals(PREFIX + "action.EXPAND", expand.getAction());
        runner.deliver(expand);
        runner.run();

        assertEquals(LoadStatus.SAVED, Audio498308_PlaylistManager.readStatus(runner.app));
        assertEquals(3, Audio498308_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        AppRunner runner = new AppRunner();
        // Nothing is started here; the save needs only the static current playlist and the file
        // name extra.
        Audio498308_PlaylistManager.setCurrentPlaylist(playlist("Kept"));

        runner.deliver(new Intent(PREFIX + "action.SAVE", null, runner.app, Audio498308_PlaylistManager.class)
                .putExtra(Audio498308_PlaylistManager.EXTRA_FILENAME, FILE));

        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(runner.app, FILE);
        assertEquals("Kept", new Playlist(saved, runner.app).getItem(0).title);
    }

    @Test
    public void cancelDuringALoadEndsInCancelledLoading() throws Exception {
        AppRunner runner = new AppRunner();
        new Playlist.PlaylistFile(playlist("Saved")).save(runner.app, FILE);
        IntentServiceController<Audio498308_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio498308_PlaylistManager.class, load(runner, 0)).create();

        // The CANCEL start reaches the service, as start id 2, before handleIntent runs the queued
        // load, so that load ends as CANCELLED_LOADING.
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL", null, runner.app,
                Audio498308_PlaylistManager.class), 0, 2);
        manager.handleIntent();

        assertEquals(LoadStatus.CANCELLED_LOADING, Audio498308_PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist list = playlist("a", "b", "c");
        list.setCurrentIndex(2);
        // With repeat OFF, next from the last index and previous from the first both return -1.
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        list.setCurrentIndex(0);
        assertEquals(-1, list.previous());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when the track has ended; a MANUAL next still moves from 0 to 1.
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps forward from 2 to 0. next also moves the current index, so previous
        // from 0 wraps back to 2.
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.previous());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting at the first shuffled index, two track ends reach all three indices. With
        // repeat OFF, a third track end returns -1 and the current index stays on the last
        // shuffled one. getItem past the end returns null.
        list.shuffle();
        list.setCurrentIndex(list.shuffleOrder.get(0));
        HashSet<Integer> played = new HashSet<>(List.of(list.getCurrentIndex()));
        for (int step = 0; step < 2; step++) played.add(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, played.size());
        assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertNull(list.getItem(3));
        assertTrue(list.isCurrentIndex(list.shuffleOrder.get(2)));
    }
}
