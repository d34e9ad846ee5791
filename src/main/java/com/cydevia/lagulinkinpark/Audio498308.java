/*
 * Runs the audio-list screen: a scrolling list of tracks with a play, pause, previous, next,
 * shuffle and repeat control strip, a context menu for each track and a track-info dialog. The
 * playlist is either built directly from string-array resources in onCreate or, when expandable,
 * loaded, expanded and saved by Audio498308_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and
 * registers three local receivers; onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters them. When the audio service connects, the activity and the service agree on one
 * playlist, and AudioServiceReceiver then keeps the seek bar, times, title and buttons in step
 * with the service. Shuffle and repeat modes are stored in a named preference file and take
 * priority over the modes carried by any playlist.
 */
package com.cydevia.lagulinkinpark;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every control-strip button and is passed to
 * PlaylistAdapter twice, as item click listener and as context-menu listener, in
 * refreshPlaylistView().
 */
public class Audio498308
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    // IDs for context menu item groups
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu item carries one of these values as its group id and the track index as
     * its item id, so onContextItemSelected() picks the action from the group and the track from
     * the item id.
     */
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ITEM_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_GROUP_GET_METADATA = 6;
    private static final int CONTEXT_MENU_ITEM_GROUP_CACHE_DOWNLOAD_AND_PLAY_FILE = 11;
    private static final int CONTEXT_MENU_ITEM_GROUP_CACHE_DOWNLOAD_FILE = 12;
    private static final int CONTEXT_MENU_ITEM_GROUP_CACHE_CANCEL_DOWNLOAD_FILE = 13;
    private static final int CONTEXT_MENU_ITEM_GROUP_PLAY_FILE = 14;
    private static final int CONTEXT_MENU_ITEM_GROUP_PLAY_CACHED_FILE = 15;
    private static final int CONTEXT_MENU_ITEM_GROUP_PAUSE_FILE = 16;
    private static final int CONTEXT_MENU_ITEM_GROUP_STOP_FILE = 17;
    private static final int CONTEXT_MENU_ITEM_GROUP_RESTART_FILE = 18;
    private static final int CONTEXT_MENU_ITEM_GROUP_REMOVE_FROM_CACHE = 19;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Passed to showDialog() and removeDialog(): the progress dialog stays up while a metadata
     * task runs, then showTrackInfo() removes it and shows the track info dialog in its place.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request codes
    private static final int PERMISSIONS_REQUEST_RINGTONE_SET = 1;
    /**
     * Codes 1 to 3 serve both as the runtime-permission request code and as the selector in
     * setAsSoundWithPermission() and onRequestPermissionsResult(); 50 is used only with
     * startActivityForResult() for the write-settings screen, so onActivityResult() can recognize
     * that return on its own.
     */
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND_SET = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SET = 3;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // If the AutoPlayTrack extra is -1 but auto-play was requested, track 0 is played
    private static final int AUTOPLAY_TRACK_DEFAULT = 0;

    // The maximum age (one day) of the saved playlist before it is reloaded
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Used for the analytics activity type
    private static final String PODCAST_EVENT_PREFIX = "Audio";

    private static boolean firstLaunch = true;

    // Used by isParentReachable()
    private static AndromoActivity.ActivityNavigationHelper navigationHelper = new AndromoActivity.ActivityNavigationHelper();

    // Used by setTrackTitle()
    private String statusText;

    /**
     * Remember a set-as-sound request while a permission dialog or the system settings screen is
     * open, since those results arrive later without the track; -1 in either means nothing is
     * pending, and every end path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Screen rotation at creation time
    private int displayRotation = -1;

    // Track to play as soon as the service and the playlist are ready (-1 for none)
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart() runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so a new message takes over the one on screen
     * instead of waiting in line behind it.
     */
    private Toast toast = null;

    // The Playlist shown by this activity
    private Playlist playlist;

    /**
     * Assigned together with cacheSyncTask when the cache service connects; this field is cleared
     * on disconnect, while cacheSyncTask is the reference onStop() cancels.
     */
    private CacheSyncTask cacheTask;

    /**
     * toolbarColor comes from onToolbarSwatchReady(); activeColor and inactiveColor hold a fixed
     * starting value until applyControlColors() replaces them, and the indicator methods tint with
     * whatever they hold at that moment.
     */
    private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * -1 until onCreate() asks AudioDefaults for it; used to build the fallback share text when no
     * track description is available.
     */
    int defaultTitleId = -1;

    /**
     * Set in onCreate(); playTrack(), refreshPlaybackUi(), onServiceConnected() and the receivers
     * call recyclerView.getAdapter() without a null check, so they rely on onCreate() having run
     * first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // For showing track metadata
    private View trackInfoView;
    /**
     * Filled by fillTrackInfo(), read by onPrepareDialog() and written to and read from the
     * instance state, so the info dialog can be rebuilt with the same text after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Cached play/pause/seekbar controls (avoids repeated findViewById() calls)
    private ImageButton playButton;
    /**
     * These start null and are looked up on first use; onStop() nulls trackTitleView and seekBar,
     * and playTrack() nulls trackTitleView so the next refreshPlaybackUi() rewrites the title.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * True from showTrackInfo() until the info dialog's OK or cancel; onPrepareDialog() fills the
     * dialog only while it is true, and onCreate() passes a zero max age to loadPlaylist() when it
     * was true.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a stream URI by differsFromLastBadHtml(); a matching URI makes
     * onPrepareDialog() skip the stream metadata fetch and show empty metadata. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The item whose metadata is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and
     * saved as a Parcelable, so a recreated activity reopens the progress step for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy() can cancel
     * it; showTrackInfo() clears it when a result arrives.
     */
    MetadataTask metadataTask;

    /**
     * Set from Playlist.isExpandable(); when true the playlist goes through the playlist manager
     * (load, expand, save, reload in onRestart), and when false onCreate() builds it from
     * resources and nothing is saved.
     */
    private boolean playlistExpandable;

    // true if the first track should be played once the service and the playlist are ready
    private boolean shouldAutoPlay;

    // Set by onRetainCustomNonConfigurationInstance(), cleared by onPause()
    private boolean retainingInstance;

    /**
     * Obtained in onCreate(), before onStart() registers the three local receivers with it and
     * onStop() unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A named preference file holding REPEAT_MODE and PLAYLIST_MODE; it is kept apart from the
     * activity's own getPreferences() file, which saveListState() uses for scroll and player
     * state.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.cydevia.lagulinkinpark.AudioActivity", Context.MODE_PRIVATE); }

    // Return the repeat mode we should be using; one of the following, in priority order:
    //    1. From preferences - via loadSavedRepeatMode()
    //    2. From the activity's playlist - via playlist.repeatMode
    //    3. From AudioService - via audioService.getRepeatMode()
    //    4. RepeatMode.OFF
    private Playlist.RepeatMode resolveRepeatMode() {
        // loadSavedRepeatMode() falls back to OFF's name when the key is missing, so it returns
        // null only when getPrefs() returns null; the playlist, service and OFF fallbacks below
        // are reached only in that case.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Return the shuffle mode we should be using; one of the following, in priority order:
    //    1. From preferences - via loadSavedShuffleMode()
    //    2. From the activity's playlist - via playlist.shuffleMode
    //    3. From AudioService - via audioService.getShuffleMode()
    //    4. ShuffleMode.SEQUENTIAL
    private Playlist.ShuffleMode resolveShuffleMode() {
        // As with repeat mode, loadSavedShuffleMode() defaults to SEQUENTIAL's name, so the
        // playlist and service fallbacks apply only when getPrefs() returns null.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Does nothing when the control strip lacks the shuffle button; SHUFFLE only retints with the
     * active color, while SEQUENTIAL and any other value reset the drawable and tint it with the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only in tint (inactive versus
     * active); ONE_TRACK switches to the repeat-one drawable with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Handles the details of setting the shuffle mode for all UI-relevant places that need to change
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity playlist is updated and, when shuffling, reshuffled first, so its
        // shuffleOrder exists for the service playlist to copy below.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // The order is copied only when the activity's order covers the service playlist:
                // for example 10 order entries against a 10-item or empty service playlist are
                // copied, but against 12 items the service playlist calls shuffle() and gets its
                // own order.
                if (this.playlist != null && this.playlist.shuffleOrder != null &&
                        ((audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0) || (this.playlist.shuffleOrder.size() == audioServicePlaylist.items.size()))) {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored so that resolveShuffleMode() returns this mode from now on, ahead of any
        // playlist's own mode; commit() writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options-menu callers pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service, the activity playlist, the indicator and the preference file
     * in that order; a null service or playlist is skipped and the remaining steps still run.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf() throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name, so only name() values may ever be written under this key.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as for repeat mode: a stored value that is not a ShuffleMode name makes
            // valueOf() throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    // Called by onPause() and before refreshing the playlist
    private void saveListState() {
        if (layoutManager != null) {
            // Position of the first completely visible item (0 if there is none)
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // Uses the activity's own preference file, not getPrefs(); listIndex is read back by
            // restoreListScroll(), and playerState and currentTrack are stored only while a
            // playlist exists.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Called by refreshPlaylistView()
    private void restoreListScroll() {
        // With no saved value the list scrolls to position 0; a saved index past the end of a
        // shorter list is passed to scrollToPosition() as it stands.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks the chosen track in the playlist first, so both the adapter and the service see the
     * new selection, then starts AudioService with its play action and the index; if the adapter
     * has no item at that index nothing is started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            // The service is given this playlist object itself, with play mode 0 and
            // resume-playback turned off, before the play intent is sent.
            audioService.setPlaylist(playlist);
            audioService.playMode = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.cydevia.lagulinkinpark.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached view makes the condition in refreshPlaybackUi() true, so the
            // title is replaced with the service's now-playing text for the new track.
            trackTitleView = null;

            // When not yet bound, binding uses the same intent and returns; onServiceConnected()
            // then calls refreshPlaybackUi(), so the UI is not refreshed here against a missing
            // service.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays; the result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the refresh animation
     * started at the end.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio498308_PlaylistManager.class);

        // set the Playlist that the playlist manager will use
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio498308/playlist_934531_804629_498308";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();

        // The playlist description travels through a static setter rather than in the intent;
        // PlaylistManagerReceiver later reads the outcome through getCurrentPlaylist().
        Audio498308_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids rather than the strings; the four arrays are the same
        // ones onCreate() reads when it builds the playlist directly.
        refreshIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498308_track_files);
        refreshIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498308_track_titles);
        refreshIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498308_track_descriptions);
        refreshIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498308_track_types);
        refreshIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.FILENAME", "Audio498308_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist() itself.
        refreshIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        // If the options menu does not exist yet, this only sets startProgressWhenReady and the
        // animation starts from onCreateOptionsMenu().
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file; success arrives as PLAYLIST_LOADED, and
     * PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist().
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.action.LOAD", null, this,
                Audio498308_PlaylistManager.class);
        loadIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.FILENAME", "Audio498308_playlist.json");
        // onCreate() passes 0 here while the track info dialog is being restored and
        // PLAYLIST_MAX_AGE_MILLISECS otherwise; onRestart() always passes the one-day value.
        loadIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.action.SAVE", null, this,
                Audio498308_PlaylistManager.class);
        saveIntent.putExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.FILENAME", "Audio498308_playlist.json");
        // The playlist to write is handed over statically just before the intent, the same way
        // expandPlaylist() passes its description.
        Audio498308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The activity is passed as context, click listener and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            // An explicit AutoPlayTrack extra takes precedence over shouldAutoPlay; for example
            // extra 3 with the service stopped plays track 3, and the extra is then reset to -1 so
            // later refreshes do not replay it.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts a track that is already playing.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(AUTOPLAY_TRACK_DEFAULT);
            }
            // Reached only when both the playlist and the service exist; otherwise the pending
            // auto-play stays set and onServiceConnected() performs it instead.
            shouldAutoPlay = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is handed over as it is; otherwise the activity's
        // current playlist is first compared field by field with the service's, and only a
        // difference leads to the index search below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean isSame = true;
                if (current != servicePlaylist) {
                    // instanceof is false only when current is null, so a missing activity
                    // playlist counts as different from the service's.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.path, current.path)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            isSame = false;
                        }
                    } else {
                        isSame = false;
                    }
                }
                if (!isSame) {
                    // When the service is playing a playlist that does not match the new one, it
                    // keeps its own and this method returns without touching it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item at that index is still the current
                    // item; otherwise the current item is searched for in the new list.
                    if ((trackIndex == -1) ||
                            (!AudioItem.sameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem trackInfo = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (trackInfo != null) {
                            // First look for an equal item
                            if (newPlaylist.items != null) {
                                int listSize = newPlaylist.items.size();
                                for (int index = 0; index < listSize; index++) {
                                    if (trackInfo.equals(newPlaylist.items.get(index))) {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }

                            // Then look for an item with the same URI
                            if (trackIndex == -1) {
                                // Fallback when no equal item exists: a case-insensitive URI
                                // match, so an entry whose other fields changed but whose URI
                                // reads "a.mp3" against "A.MP3" is found at its new index.
                                String lookup = trackInfo.uri;
                                if ((newPlaylist.items != null) && (lookup != null)) {
                                    int listSize = newPlaylist.items.size();
                                    for (int index = 0; index < listSize; index++) {
                                        if (lookup.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            trackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only set trackIndex if it is a valid value
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The playback state is copied whenever the service already had a playlist,
                // whether or not the index search ran.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // playMode is reset to 0 each time the service receives a playlist from this activity.
            audioService.setPlaylist(newPlaylist);
            audioService.playMode = 0;
        }
    }

    private AudioService audioService;
    /**
     * Connects to AudioService; on connection the activity and the service settle on one playlist,
     * auto-play runs if requested, and the indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist exchange below, so it reflects whichever playlist the
            // service held when it connected.
            refreshPlaybackUi();

            // If this playlist is paused, make the time blink
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing happens here until the activity has a playlist; when the playlist arrives
            // later, the receivers call syncServicePlaylist() instead.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // If the service's non-empty playlist matches, the activity adopts the service's
                // object so index changes made by the service show directly in the adapter; a
                // non-matching playlist is left alone, and an empty or missing one is replaced by
                // the activity's.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playMode = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playMode = 0;
                    audioService.setResumePlayback(false);
                }
                // Unlike refreshPlaylistView(), auto-play here does not check whether the service
                // is stopped or paused before calling playTrack().
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    playTrack(AUTOPLAY_TRACK_DEFAULT);
                    shouldAutoPlay = false;
                }
            }

            // Update the repeat/shuffle indicators to reflect the current state of the Playlist
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy() sets it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connects to AudioCacheService: makes the shared cache file current, queues a merge of this
     * activity's own cache file, then starts a CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load the default file cache
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    // Switching from another non-empty file first stores that file's map with
                    // putCacheMap() and saves it to disk, so its entries are kept before the
                    // default file takes over; with no current file the switch is called with true
                    // instead.
                    if (!filename.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchCacheFile(filename, true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.switchCacheFile(filename, false);
                        }
                    }
                }
                else {
                    // With no cache map loaded yet, the switch happens without saving anything
                    // first.
                    audioCacheService.switchCacheFile(filename, false);
                }
            }
            // Merge the activity-specific file cache into it
            filename = "Audio498308_cache.dat";
            // The merge is skipped when the activity's file is already marked not found or is
            // itself the current file; AudioCacheLoader is started with the merge-and-delete flag
            // set.
            if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, filename)
                    && !filename.equals(audioCacheService.currentFile)) {
                Intent cacheIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                cacheIntent.putExtra("com.cydevia.lagulinkinpark.extra.FILENAME", filename);
                cacheIntent.putExtra("com.cydevia.lagulinkinpark.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(cacheIntent);
            }
            // Brings the playlist's cache states in line with the files and the player
            cacheSyncTask = cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio498308.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Synchronizes the cache states of the playlist's tracks with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
        Audio498308 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Only sync already-downloaded files if storage is mounted
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because files are only checked for existence
                // here.
                boolean hasStorage = (Environment.MEDIA_MOUNTED.equals(externalStorageState))
                        || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));

                // Only start files queued for download if downloading is allowed now
                boolean hasConnection = ConnectionPolicy.canDownload();

                if (owner.audioService != null) {

                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so the comparison below finds no current track.
                    boolean isPlayingCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentTrackInfo = (isPlayingCurrentPlaylist)
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Walk through the playlist, updating differences from the cache map
                    int playlistSize = owner.playlist.size();
                    // isCancelled() is checked on each pass, so the cancel(true) issued in
                    // onStop() stops the walk between items.
                    for (int index = 0; (index < playlistSize) && (!isCancelled()); index++) {
                        AudioItem trackInfo = owner.playlist.getItem(index);
                        if (trackInfo != null) {
                            String fromUri = trackInfo.uri;

                            // Is this the track the player is on?
                            boolean isCurrentTrack = false;
                            // Both URIs are normalized and compared case-insensitively to decide
                            // which list entry is the player's current track.
                            if ((currentTrackInfo != null) &&
                                    (trackInfo.uri != null) && (currentTrackInfo.uri != null)) {
                                isCurrentTrack = ((AudioItem.normalizeUri(trackInfo.uri)).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentTrackInfo.uri)));
                            }

                            // Only update status for items already in the cache
                            if (owner.audioCacheService.isItemLoaded(fromUri)) {

                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                // A downloaded flag is cleared when the file is missing or storage
                                // is unavailable; an entry in the DOWNLOADED state without the
                                // flag gets the flag if its file exists and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(hasStorage && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Either outcome counts as a change, whichever branch is
                                    // taken.
                                    if (hasStorage && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start download for queued items
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only while ConnectionPolicy
                                // allows it, and only if cacheable and not live streams; starting
                                // a download is not counted as a change.
                                if (hasConnection && status == CacheItem.CacheState.QUEUED) {
                                    if (trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(trackInfo.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // player's current track, for example after playback moved on,
                                    // is reset to STOPPED.
                                    owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The state of the current track follows the player
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                // The current track's state follows the player even when the track
                                // has no cache entry; a stopped player leaves its state as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Walk through the playlist, updating differences from the cache map
                    int playlistSize = owner.playlist.size();
                    // Without the audio service only the downloaded flags are reconciled; play
                    // states are not touched.
                    for (int index = 0; (index < playlistSize) && (!isCancelled()); index++) {
                        AudioItem trackInfo = owner.playlist.getItem(index);
                        if (trackInfo != null) {
                            String fromUri = trackInfo.uri;

                            // Only reset status for items already in the cache
                            if (owner.audioCacheService.isItemLoaded(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                // A downloaded entry whose file still exists is skipped with
                                // continue, so it does not count as a change.
                                if (cacheItem.downloaded) {
                                    if (hasStorage && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    // Entries neither flagged downloaded nor in the DOWNLOADED
                                    // state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasStorage && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result and unboxed again in onPostExecute().
            return changed;
        }

        /**
         * AsyncTask calls this instead of onPostExecute() after a cancel, so a cancelled sync
         * never redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        // When work is complete, update the UI
        @Override
        protected void onPostExecute(Object result) {
            Boolean update = (Boolean) result;

            // The list is redrawn only when the walk changed something and the activity still has
            // its RecyclerView.
            if ((!isCancelled()) && (update) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread; results from the
     * metadata tasks are posted through it so dialog work runs on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved inside the service's cache directory.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null URI counts as not different, so onPrepareDialog() shows empty metadata rather than
     * fetching for it.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Fills the track info fields from the item and the stream metadata
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // Artist, album and year are always blanked here, so onPrepareDialog() hides those three
        // sections and shows only the title, the stream status and the description.
        String shoutcast;
        // The empty metadata is detected by reference comparison with TrackMetadata.empty(), not
        // by contents.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is appended after a blank line; for example item title
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // Builds five lines in a fixed order: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // The task and pending item are cleared right away, on the calling thread, so a cancel
        // arriving after this point has no task left to cancel.
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // Can be called from a metadata task's listener, so the dialog work is posted to the
            // main handler.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, metadata);
                    // Scroll is reset and showingTrackInfo set before showDialog(), because
                    // onPrepareDialog() fills the views only while that flag is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    // Builds the "listening to" text for the given item
    private String describeNowPlaying(AudioItem audioItem) {
        // Builds the share text for an item: for example title "Song", album "A" and artist "B"
        // give "Song (A, B)"; a remote item gets a space and its URI appended; an item with no
        // title uses its URI alone.
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of album, artist or year is
                // present, with ", " between the parts in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    String comma = ", ";
                    title = title.concat(" (");

                    if (hasAlbum) {
                        title = title.concat(album);
                        if (hasArtist)
                            title = title.concat(comma.concat(artist));
                        if (hasYear)
                            title = title.concat(comma.concat(year));
                    } else if (hasArtist) {
                        title = title.concat(artist);
                        if (hasYear)
                            title = title.concat(comma.concat(year));
                    } else if (hasYear) {
                        title = title.concat(year);
                    }
                    title = title.concat(")");
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title = title.concat(" ");
                    title = title + audioItem.uri;
                }
                result = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                result = audioItem.uri;
            }
        }
        // An empty result stays empty, so that callers fall back to the default title.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    // Used in the onProgressChanged() event handler
    private void setCurrentTimeText(String text) {
        // Looked up lazily; when the control strip has no such view the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, because other code compares it
        // with the no-track text and it is saved in the instance state.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Show a Toast with the provided message (replacing the one that is currently showing, if any)
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused after that; null or empty messages are
            // ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and its playlist matches this one; if
        // the service plays another playlist, the play button stays visible. Exactly one of the
        // two buttons is visible after this.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Applies the active color (and the inactive color derived from it) to the music controls
    private void applyControlColors(int color) {
        // -1 means take the active color from the toolbar theme; if no toolbar theme is set, the
        // current activeColor is kept.
        if (color == -1) {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttributes.getActiveColor(ThemeAttributes.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // The inactive color defaults to the active one and is derived from it by the toolbar
        // theme when one exists.
        inactiveColor = activeColor;
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, themeId), activeColor);
        }
        // Playback buttons and time texts get the active color; the shuffle and repeat indicators
        // below get the inactive one until updateShuffleIndicator() and updateRepeatIndicator()
        // retint them for their mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Lower-cases the fixed prefix and adds "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return PODCAST_EVENT_PREFIX;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio498308_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return (navigationHelper.canNavigateUp(this, "material")); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagulinkinpark.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cydevia.lagulinkinpark.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives the results of loading, expanding and saving the playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's broadcasts for this activity; loaded and expanded playlists
            // replace the activity's playlist and are passed on to the service when it was playing
            // the previous one.
            String action = intent.getAction();
            if ("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if it is playing this activity's playlist
                boolean isPlayingCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Resolved before the new playlist is assigned, so the saved preference modes
                // override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The result arrives through the manager's static getter; a null playlist leaves
                // everything unchanged.
                Playlist newPlaylist = Audio498308_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshPlaylistView(), so auto-play in that method sees the
                    // service already holding the synced playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Save the playlist after all changes have been made to it
                    savePlaylist();

                    // This flag was computed against the previous playlist, including the case
                    // where the service had no playlist yet.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playMode = 0;
                    }

                    // Pause blinking restarts when the service is paused on this playlist.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, it is rebuilt by expanding instead.
                expandPlaylist();
            } else if ("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Hand the new playlist to the service only if it is playing this activity's playlist
                boolean isPlayingCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio498308_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // No save follows here, because expandPlaylist() asked the manager to save
                    // after expanding.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playMode = 0;
                    }
                }
                // Stops the animation whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cydevia.lagulinkinpark.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf() throws if the status text is not a LoadStatus name; only
                    // ERROR_EXPANDING stops the refresh animation, other errors change nothing.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Refreshes the seek bar, times, title and buttons from the audio service's state
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop() clears the field; with no seek bar in the layout
        // nothing at all is refreshed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service is on this playlist; otherwise the
            // branch after this block shows the idle state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The seek bar's range equals the track duration, so progress values are the
                    // same positions passed to seekTo().
                    seekBar.setMax(audioService.getDuration());
                    // Don't overwrite text provided by the audio service unless no track is shown
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 is shown as 0:00 with the bar at 0.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    String totalTimeString = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(totalTimeString);

                    // Progress polling starts only while playing; progressUpdater keeps posting
                    // itself every second for as long as that lasts.
                    if (audioService.isPlaying()) {
                        final int UPDATE_FREQUENCY = 1000;
                        seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                    }
                }
                else
                    seekBar.setProgress(0);

                // A fresh listener is set on each refresh; only user drags seek, only while the
                // service is on this playlist, and the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled, times read 0:00, the title shows the no-track text,
            // blinking stops and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears progress and the current-time text, looking up the seek bar if onStop() cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Flipped on each run of blinkAction; since it starts false, the first run hides the time.
     */
    private boolean blinkVisible = false;

    // Toggles the visibility of the current time while playback is paused
    private DelayedAction blinkAction = new DelayedAction(new Runnable() {
        @Override
        public void run() {
            // Runs only after currentTimeView has been looked up; until then nothing toggles.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkAction != null) {
            DelayedAction action = blinkAction;
            // The started flag keeps repeated calls, for example repeated Paused broadcasts, from
            // posting the runnable more than once.
            if (!action.started) {
                action.handler.postDelayed(action.runnable, action.delayMillis);
                action.started = true;
            }
        }
    }

    private void stopBlinking() {
        // The cancel happens only when the time view exists, and the time is left visible so a
        // stop never leaves it hidden.
        if ((blinkAction != null) && (currentTimeView != null)) {
            blinkAction.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops as soon as it is not; a
     * position of -1 is passed to the seek bar as it is, while the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Use this, not audioService.isPlaying(), to decide if the controls belong to this playlist
    private boolean isPlayingCurrentPlaylist() {
        // The service may be playing another screen's playlist, so the controls belong to this one
        // only when its playlist matches this activity's.
        return ((audioService != null) &&
                (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false, and that hides the ringtone item and blocks setting a ringtone.
        hasTelephony = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Unlike CacheSyncTask, a read-only mount counts as not mounted here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBindRequested is set as soon as bindService() is called, so onStart() and playTrack()
     * do not bind twice before the connection arrives; onStop() unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags are checked both when the context menu is built and again when an item is
     * chosen; shareActionEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private SetRingtoneReceiver setRingtoneReceiver;

    // Updates the UI from the audio service's broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are ignored while the service is on another playlist, so this
            // screen's controls never show another playlist's playback.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.cydevia.lagulinkinpark.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.STATE");
                intent.getIntExtra("com.cydevia.lagulinkinpark.extra.PLAYER_TYPE", 0);
                // valueOf() throws if the state extra is not a PlaybackState name, and a missing
                // extra makes it throw as well.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // A full refresh sets the duration, restarts progress polling and
                        // reapplies the seek listener for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Any state change redraws the list so each row can show its new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.cydevia.lagulinkinpark.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is taken as 0.
                    int currentTime = intent.getIntExtra("com.cydevia.lagulinkinpark.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.cydevia.lagulinkinpark.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string; while the service is stopped and a
                // title is still showing, new text blanks the title instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.cydevia.lagulinkinpark.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cydevia.lagulinkinpark.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cydevia.lagulinkinpark.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now held and a request is
        // pending, the flow continues with the storage-permission step; otherwise the pending
        // request is dropped.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code picks the sound type, and the track comes from pendingTrackIndex
        // because permission results do not carry it; an empty grantResults array, as after a
        // cancelled request, means nothing is set.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE_SET:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every path, granted or not, including codes passed to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The options menu's refresh item, or null while the menu does not exist or has no refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; it is saved in the instance
     * state so a recreated activity restarts the animation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu() keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Expanding the item's action view is what shows the animation; without the item the request
     * is deferred to onCreateOptionsMenu().
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared too, so a menu created later does not start an animation that
     * was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Below Android M no special write-settings access exists, so this always returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private String getSoundTypeName(final int soundType) {
        String soundName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    // Requests the storage permission if needed; returns true if it is already granted
    private boolean hasStoragePermission(final int requestCode) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits behind a confirm dialog and uses
            // pendingRequestCode, which setAsSoundWithPermission() has already set to the same
            // code; Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio498308.this,
                                        new String[]{permission},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
            // False means a request is in flight; the outcome arrives later in
            // onRequestPermissionsResult().
            return false;
        }
        return true;
    }

    private void setAsSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored before the check, so the asynchronous permission result can resume with the same
        // track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (hasStoragePermission(requestCode))
        {
            switch (requestCode)
            {
                case PERMISSIONS_REQUEST_RINGTONE_SET:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND_SET:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SET:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared only when the sound was handled right away; a pending permission request
            // keeps the values for onRequestPermissionsResult().
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen; OK sends the
     * user there, and the return comes through onActivityResult() with
     * PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this app's own package, so the settings screen opens
                        // on this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cydevia.lagulinkinpark"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener and are told apart by the which value; the back
        // key or a touch outside calls the cancel listener instead.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Checks run in a fixed order, each ending with a toast: storage mounted, playlist present,
     * valid index, not a live stream, and telephony for ringtones; only when all pass is
     * SetRingtoneService started.
     */
    private void setRingtoneFromItem(final int trackIndex, final int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service sets the file as the sound and reports the result asynchronously
                    Intent intent = new Intent(Audio498308.this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the ringtone type,
                    // and reports back through SetRingtoneReceiver's two actions.
                    intent.putExtra("com.cydevia.lagulinkinpark.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cydevia.lagulinkinpark.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cydevia.lagulinkinpark.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Tracker.trackEvent("Audio", "Play", "Audio498308");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for an invalid index; an index with a null item gets the generic header
        // and no track-info item, and the ringtone item also needs telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_ITEM_GROUP_GET_METADATA, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play resends the playlist's current index, or 0 without a playlist, so playback
                // resumes on the selected track.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playMode = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cydevia.lagulinkinpark.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cydevia.lagulinkinpark.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Tracker.trackEvent("Audio", "Play", "Audio498308");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn, and without a
                // playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, so the saved
                // preference decides which way the toggle goes.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (resolveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a track index, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog() then
        // starts the matching metadata task.
        if (groupId == CONTEXT_MENU_ITEM_GROUP_GET_METADATA) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the user is first sent to the settings screen;
                    // with it the flow goes straight to the storage-permission check.
                    if (canWriteSettings())
                        setAsSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE_SET, itemId);
                    else
                        requestWriteSettingsAccess(PERMISSIONS_REQUEST_RINGTONE_SET, itemId);
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND_SET, itemId);
                    else
                        requestWriteSettingsAccess(PERMISSIONS_REQUEST_NOTIFICATION_SOUND_SET, itemId);
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(PERMISSIONS_REQUEST_ALARM_SET, itemId);
                    else
                        requestWriteSettingsAccess(PERMISSIONS_REQUEST_ALARM_SET, itemId);
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeNowPlaying(audioItem);
                            // An item with no title and no URI gives an empty description, so the
                            // default title is shared instead.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, AudioDefaults.getDefaultTitle(this, defaultTitleId))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a PendingIntent that tells AudioService to play this track of this playlist
            // once the download finishes, including a nested PendingIntent that reloads the saved
            // playlist file, then requests the download with autoplay.
            case CONTEXT_MENU_ITEM_GROUP_CACHE_DOWNLOAD_AND_PLAY_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodeGenerator, so the
                        // play and load PendingIntents are not matched to each other or to earlier
                        // ones.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.cydevia.lagulinkinpark.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cydevia.lagulinkinpark.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cydevia.lagulinkinpark.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cydevia.lagulinkinpark.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cydevia.lagulinkinpark.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio498308_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cydevia.lagulinkinpark.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio498308_PlaylistManager.buildLoadIntent(this, "Audio498308_playlist.json");
                        playIntent.putExtra("com.cydevia.lagulinkinpark.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent carrying the autoplay
                            // flag and intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cydevia.lagulinkinpark.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Tracker.trackEvent("Audio", "Play", "Audio498308");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_CACHE_DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a bound service the download is requested by intent with
                        // autoplay off; with one it is queued directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.cydevia.lagulinkinpark.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.cydevia.lagulinkinpark.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_CACHE_CANCEL_DOWNLOAD_FILE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String fromUri = audioItem.uri;
                        if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getState(fromUri);
                            // Only QUEUED or DOWNLOADING entries are cancelled; the request
                            // carries the current time and the cache file name so FileDownloader
                            // knows which cache it belongs to.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.cydevia.lagulinkinpark.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.cydevia.lagulinkinpark.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.cydevia.lagulinkinpark.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both play groups start the track the same way, through playTrack().
            case CONTEXT_MENU_ITEM_GROUP_PLAY_FILE:
            case CONTEXT_MENU_ITEM_GROUP_PLAY_CACHED_FILE:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Tracker.trackEvent("Audio", "Play", "Audio498308");
                break;
            // Pause and stop act only when the chosen item is the service's current track on this
            // playlist; other rows are ignored.
            case CONTEXT_MENU_ITEM_GROUP_PAUSE_FILE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playMode = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_STOP_FILE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playMode = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_RESTART_FILE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing track the service seeks to 0 and the saved position is
                    // cleared; for any other track only the saved position is cleared, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playMode = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // The list is redrawn only if a position was actually reset.
                        audioCacheService.setSavedPosition(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through the bound service when available and otherwise through a
            // DELETE intent to AudioCacheService.
            case CONTEXT_MENU_ITEM_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.cydevia.lagulinkinpark.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cydevia.lagulinkinpark.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control strip, wires the buttons, restores the saved state, reads the
        // auto-play extra and then either starts loading through the manager or builds the
        // playlist from resources.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio498308_activity_title);
        // The control strip is inflated from a ViewStub; NO_ID as inflated id leaves the inflated
        // root with its own layout id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = AudioDefaults.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true if the info dialog was showing or a metadata fetch was
        // pending, which later makes loadPlaylist() get a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState(); a mismatch silently
            // restores null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, so the strip does not flash the no-track text
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; otherwise refreshPlaylistView() or
            // onServiceConnected() plays that index once both playlist and service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = false;
        // If the manager is already loading, for example after recreation during a load, no second
        // load starts; the result reaches the receiver registered in onStart().
        if (!Audio498308_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists come from the manager and arrive later by broadcast; the
                // other branch builds the playlist now.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio498308/playlist_934531_804629_498308";
                builder.loadState = Playlist.PlaylistBuilder.LoadState.LOADING;
                Resources resources = getResources();
                // All four arrays are indexed in parallel: entry n of files, titles, descriptions
                // and types forms one track.
                String[] files = resources.getStringArray(R.array.Audio498308_track_files);
                String[] titles = resources.getStringArray(R.array.Audio498308_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio498308_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio498308_track_types);
                builder.items = null;
                builder.loadState = Playlist.PlaylistBuilder.LoadState.LOADING;
                loadItems: {
                    // Items are built only when all four arrays exist and have equal lengths; for
                    // example 5 files with 4 titles leaves items null, though the playlist is
                    // still built and marked LOADED.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int index = 0; index < length; index++) {
                            if (builder.loadState == Playlist.PlaylistBuilder.LoadState.CANCELLED) {
                                break loadItems;
                            }
                            String file = files[index];
                            // valueOf() throws if a types entry is not a TrackType name.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[index]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.file = file;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = trackType;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.loadState = Playlist.PlaylistBuilder.LoadState.LOADED;
                }
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                // The class name is used as playlist id, the same id expandPlaylist() gives its
                // builder, so both paths describe the same playlist.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch recomputes the expandable flag; a recreated activity keeps the
            // restored one and restarts the animation if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio498308_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors() take the toolbar theme's color until
        // onToolbarSwatchReady() supplies one.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field, because onPrepareDialog() fills it and
                // onSaveInstanceState() reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog; the metadata task itself is started in
                // onPrepareDialog().
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog() drops the managed dialog instead of only hiding it; the
                        // cancel runs only while a task is still recorded.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with its icon, or removed altogether.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed; a deferred animation
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so it does not call back into a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Only the field is cleared here; the binding itself was already released in onStop().
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so restoreListScroll() can return to it when the
            // refreshed playlist is shown.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Tracker.trackEvent("Audio", "Refresh", "Audio498308");
                handled = true;
                break;
            // Repeat menu items need a playlist; without one they count as not handled and go to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String text = "";
                // With a loaded track the share text is the service's now-playing text, skipped
                // when it is empty or the no-track text, followed by the URI for remote items.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track the playlist's selected item is described instead;
                    // empty text in either case falls back to the default title.
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AudioDefaults.getDefaultTitle(this, defaultTitleId))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // These two set the mode but leave handled false, so super.onOptionsItemSelected()
            // also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll and player state whenever the activity leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    // Shows or hides a heading, its separator line and its text depending on whether there is text
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The track info dialog is filled from the trackInfo fields; the progress dialog instead
        // starts the metadata task suited to the pending item.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The views are filled only while showingTrackInfo is true; otherwise the dialog keeps
            // whatever it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced with the no-title text, so the title line is
                    // never blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator line and text are shown together when the
                // field has text and hidden together when it is null or empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll happens after the dialog has laid out its
                            // content; scrolling earlier has no height to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch method depends on the item: live streams, bundled assets and other files
            // each use their own metadata task.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again and shows empty
                    // metadata straight away.
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                MetadataTask.Listener fileListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataReady(TrackMetadata metadata) {
                        new Audio498308_TrackInfoListener(Audio498308.this, audioItem).onTrackInfo(metadata);
                    }
                };
                // Assets are opened through the asset manager under the playlist folder; for
                // example folder "music" and URI "a.mp3" open "music/a.mp3", and a null or empty
                // folder opens "a.mp3".
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    metadataTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        String folderName = playlist.folder;
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item type, neither live stream nor asset, is read by FileMetadataTask
                // from its URI.
                FileMetadataTask fileTask = new FileMetadataTask(fileListener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed; the removal is posted so it
            // runs after showDialog() has returned.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the resolved modes each time the menu opens, so
        // the menu agrees with the buttons and the saved preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return: status EXPANDED triggers a new
        // expansion and SAVED a load with the one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio498308_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause() clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present; absence restores as null, which means no
        // metadata fetch is in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from the live view only while it is showing;
        // otherwise the key is not written and the restore yields 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Written on every save, even with the dialog closed, so a restored dialog shows the same
        // text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start, so a changed preference applies on return to the screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a binding is already up or requested; the connection
        // callback then syncs the playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.cydevia.lagulinkinpark.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.cydevia.lagulinkinpark.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop() nulls
        // the fields, so starting again never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagulinkinpark.broadcast.STATE_CHANGED");
            filter.addAction("com.cydevia.lagulinkinpark.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cydevia.lagulinkinpark.broadcast.POSITION_CHANGED");
            filter.addAction("com.cydevia.lagulinkinpark.broadcast.TRACK_CHANGED");
            filter.addAction("com.cydevia.lagulinkinpark.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagulinkinpark.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cydevia.lagulinkinpark.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cydevia.lagulinkinpark.Audio498308.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before any binding completes; onServiceConnected() refreshes again once the service
        // is available.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio498308_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync stops its walk at the next item, and onCancelled() means no redraw
        // follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views forces fresh lookups on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 leaves the strip's background unchanged; the text color is
        // passed on regardless, and -1 there makes applyControlColors() use the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the layout used by the base class; it must contain the recycler, the
        // music_controls stub and the content ad layout that onCreate() looks up.
        setContentView(R.layout.audio_main);
    }
}
