package com.cydevia.lagulinkinpark;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    int playMode;

    static void onPlaylistLoaded(Playlist playlist) {}
    static void onPlaylistExpanded(Playlist playlist) {}

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    Playlist getPlaylist() { return null; }
    void setPlaylist(Playlist playlist) {}
    void setResumePlayback(boolean resume) {}
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) {}
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    AudioItem getCurrentItem() { return null; }
    PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean isStreaming() { return false; }
    boolean isTrackLoaded() { return false; }
    int getDuration() { return -1; }
    int getCurrentPosition() { return -1; }
    void seekTo(int millis) {}
    String getNowPlayingText() { return ""; }
    String getPlayAction() { return "com.cydevia.lagulinkinpark.audio.action.PLAY"; }
    String getPauseAction() { return "com.cydevia.lagulinkinpark.audio.action.PAUSE"; }
    String getStopAction() { return "com.cydevia.lagulinkinpark.audio.action.STOP"; }
    String getNextAction() { return "com.cydevia.lagulinkinpark.audio.action.NEXT"; }
    String getPreviousAction() { return "com.cydevia.lagulinkinpark.audio.action.PREVIOUS"; }
}
