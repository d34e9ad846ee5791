package com.cydevia.lagulinkinpark;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screen binds it to read its state and
 * starts it with the play, pause, stop, next and previous actions; every change goes out as a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // The constant names are stored and broadcast, so they must stay as they are
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.cydevia.lagulinkinpark.audio.action.";
    private static final String BROADCAST_PREFIX = "com.cydevia.lagulinkinpark.broadcast.";
    private static final String EXTRA_PREFIX = "com.cydevia.lagulinkinpark.extra.";

    // The running service, for the playlist manager's hand-over; set and read on the main thread
    private static AudioService instance;

    int playMode;

    private Playlist playlist;
    private MediaPlayer player;
    // The item loaded into the player, null when nothing is
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean resumePlayback;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Gives a fresh copy of the list the service plays to the service, on the main thread. */
    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist.size() == 0)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || !newPlaylist.matches(service.getPlaylist()))
                    return;
                // The track the service holds stays the current one in the new list
                AudioItem item = service.currentItem != null ? service.currentItem
                        : service.getPlaylist().getCurrentItem();
                for (int index = 0; item != null && index < newPlaylist.size(); index++) {
                    if (AudioItem.sameItem(item, newPlaylist.getItem(index))) {
                        newPlaylist.setCurrentIndex(index);
                        break;
                    }
                }
                newPlaylist.playerState = service.state;
                service.setPlaylist(newPlaylist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null)
                playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null)
                playTrack(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /** Resumes the paused track when it is the one asked for; otherwise starts the track. */
    private void play(int trackIndex) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            trackIndex = playlist.next(Playlist.AdvanceReason.MANUAL);
        if (state == PlaybackState.Paused && AudioItem.sameItem(playlist.getItem(trackIndex), currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playTrack(trackIndex);
    }

    /** Loads and starts the track at the index, or stops where the list gave no track (-1). */
    private void playTrack(int trackIndex) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ONE_TRACK gives the same index again; OFF gives -1 after the last track
        playTrack(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        currentItem = null;
        // Stopped goes first: the screen blanks the title on Stopped, then shows the message
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.playback_error, title)));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    /** Local broadcast with the DEFAULT category that the screen's filters ask for. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() { return playlist; }

    void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    void setResumePlayback(boolean resume) { resumePlayback = resume; }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() { return currentItem; }

    PlaybackState getPlaybackState() { return state; }

    boolean isPlaying() { return state == PlaybackState.Playing; }

    boolean isPaused() { return state == PlaybackState.Paused; }

    boolean isStopped() { return state == PlaybackState.Stopped; }

    boolean isStreaming() { return currentItem != null && currentItem.isRemote(); }

    /** True once the player is prepared: duration and position can be read. */
    boolean isTrackLoaded() { return state == PlaybackState.Playing || state == PlaybackState.Paused; }

    int getDuration() { return isTrackLoaded() ? player.getDuration() : -1; }

    int getCurrentPosition() { return isTrackLoaded() ? player.getCurrentPosition() : -1; }

    void seekTo(int millis) {
        if (!isTrackLoaded())
            return;
        player.seekTo(millis);
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
    }

    String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    String getStopAction() { return ACTION_PREFIX + "STOP"; }

    String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }
}
