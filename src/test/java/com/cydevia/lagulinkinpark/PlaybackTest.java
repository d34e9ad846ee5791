/*
 * Drives the launcher screen through its views and menu items against the AudioService held by
 * AppRunner, then checks the service state and the text the screen shows. Each test starts the
 * screen and acts through the tap, click and menu helpers, which all call runner.run() after their
 * action. The advance helper moves the main looper's clock, so timed events such as a track's end,
 * a scheduled player error or the paused time's blink come due. JUnit builds a new instance for
 * each test, so runner and service start fresh every time. Some tests skip the screen and call
 * onStartCommand on the service directly with play and stop intents.
 */
package com.cydevia.lagulinkinpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playback from the screen, with the real AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Extra key for the track index that a play intent carries; the tests put it on intents built
     * from getPlayAction.
     */
    private static final String TRACK_INDEX = "com.cydevia.lagulinkinpark.extra.TRACK_INDEX";

    private AppRunner runner = new AppRunner();
    /**
     * Read once, when the instance is built, from the first runner; assigning a new runner later
     * does not change it.
     */
    private AudioService service = runner.audioService;
    private Audio498308 screen;

    @Test
    public void tappedTrackPlays() {
        screen = runner.start();
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone in C", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        // The seek bar's maximum is the track length in milliseconds: 2000 here, which the total
        // time shows as 0:02.
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The playing row gets a play-sign prefix, while the other rows keep their bare titles.
        assertEquals("\u25B6 Tone in C", rowText(1));
        assertEquals("Tone in A", rowText(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        screen = runner.start();
        tap(0);
        advance(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("\u23F8 Tone in A", rowText(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Once 600 ms have passed after the pause, the current time is found invisible; pressing
        // play makes it visible again.
        advance(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // 1000 ms had passed before the pause, so an answer of at least 1000 shows that play
        // resumed from there and not from zero.
        assertTrue(service.getCurrentPosition() >= 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        screen = runner.start();
        tap(0);
        click(R.id.next);
        assertEquals("Tone in C", text(R.id.track_title));
        assertEquals("\u25B6 Tone in C", rowText(1));
        click(R.id.prev);
        assertEquals("Tone in A", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopClearsTheTitle() {
        screen = runner.start();
        tap(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("Tone in A", rowText(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeks() {
        screen = runner.start();
        tap(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, the way a drag reports it. The position
        // then reaches at least 1500, and the current time reads 0:01 because whole seconds are
        // truncated (1500 ms gives 1 s).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        runner.run();
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() {
        screen = runner.start();
        // Repeat moves on by one step per click: the first click reports repeating the current
        // track and the second reaches ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        // The menu's ONE_TRACK is picked last and replaces ALL_TRACKS. The activity is then torn
        // down in lifecycle order before a second AppRunner starts, so the modes read afterwards
        // must have been kept from the first run.
        runner.controller.pause().stop().destroy();

        runner = new AppRunner();
        runner.start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audioService.getShuffleMode());
    }

    @Test
    public void sharesFromTheToolbarAndTheTrackMenu() {
        screen = runner.start();
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Tone in A", sharedText());

        // A long press on the third row opens the track menu as an AlertDialog. The loop clicks
        // whichever item is titled Share, so the order of the items does not matter. The share
        // then names that row's track (Tone in E), not the one playing (Tone in A).
        row(2).performLongClick();
        runner.run();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals("Share"))
                items.performItemClick(null, i, 0);
        }
        runner.run();
        assertEquals("Listening to Tone in E", sharedText());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // ONE_TRACK starts its track again from the beginning
        assertEquals(1, indexAfterEnd(Playlist.RepeatMode.ONE_TRACK, 1));
        // After ONE_TRACK replays track 1, the position is back under 1000 ms.
        assertTrue(service.getCurrentPosition() < 1000);
        // ALL_TRACKS wraps from the last index, 2, to 0. OFF moves from 0 to 1 but stops after 2,
        // which indexAfterEnd reports as -1, and the now-playing text is then empty.
        assertEquals(0, indexAfterEnd(Playlist.RepeatMode.ALL_TRACKS, 2));
        assertEquals(1, indexAfterEnd(Playlist.RepeatMode.OFF, 0));
        assertEquals(-1, indexAfterEnd(Playlist.RepeatMode.OFF, 2));
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void playerErrorStopsWithItsMessage() {
        // Every data source gets a 2000 ms track that raises MEDIA_ERROR_UNKNOWN at 500 ms, so
        // advancing 600 ms after the tap passes the error.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        screen = runner.start();
        tap(0);
        advance(600);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone in A", text(R.id.track_title));

        // a file that cannot be opened stops as well
        service.setPlaylist(list("list", "missing.wav"));
        // Bypasses the screen with a direct play start for index 0. Unlike the player error above,
        // this stop leaves the now-playing text empty.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 0), 0, 1);
        runner.run();
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void loadedPlaylistKeepsTheServiceTrack() {
        // The current index is 1, which is b.wav. A loaded list with another id, and an empty list
        // with the same id, both leave the service holding this same object.
        Playlist playing = list("list", "a.wav", "b.wav", "c.wav");
        playing.setCurrentIndex(1);
        service.setPlaylist(playing);
        AudioService.onPlaylistLoaded(list("other", "b.wav"));
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("list", "List").build());
        runner.run();
        assertSame(playing, service.getPlaylist());

        // The same id with the order changed replaces the service's playlist, and its current
        // index becomes 0. That is where b.wav now sits, so the track that was playing is kept.
        Playlist reloaded = list("list", "b.wav", "c.wav", "a.wav");
        AudioService.onPlaylistExpanded(reloaded);
        runner.run();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(0, reloaded.getCurrentIndex());
    }

    @Test
    public void timeIsShownAsMinutesAndSeconds() {
        // A negative value prints 0:00. 61999 ms truncates to 61 s, which is 1:01. 3661000 ms is 1
        // h 1 min 1 s, which adds an hour field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    // Plays a track of three bundled ones to its end; gives the index then playing, or -1
    private int indexAfterEnd(Playlist.RepeatMode mode, int track) {
        Playlist playlist = list("list", "track_01.wav", "track_02.wav", "track_03.wav");
        playlist.repeatMode = mode;
        // Stops first, so that every call within one test begins from a stopped service.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, track), 0, 1);
        // 2100 ms passes the end of a 2000 ms track but not the end of the track after it.
        advance(2100);
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    /**
     * Passes the same files array as the first three builder arguments and types every entry as
     * ASSET.
     */
    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistBuilder(id, "List").addEntries(files, files, files, types).build();
    }

    /**
     * Reads the RecyclerView child at that position, so only rows that are laid out can be
     * reached.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.item_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        row(position).performClick();
        runner.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runner.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runner.run();
    }

    private String sharedText() {
        // Takes the next activity the screen started, which removes it from the shadow's queue,
        // and reads its EXTRA_TEXT.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void advance(int millis) {
        // idleFor moves the main looper's clock forward and runs the work that comes due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.run();
    }
}
