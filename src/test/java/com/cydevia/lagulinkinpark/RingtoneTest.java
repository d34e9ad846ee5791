/*
 * Checks the track menu's set-as entries and SetRingtoneService under Robolectric. setUp mounts
 * external storage, grants the storage write permission and starts the screen. It also registers a
 * local receiver that collects every RINGTONE_SET and ERROR broadcast in answers, so tests can
 * count the service's replies and read them in order. pick selects an entry from row 0's track
 * menu through TrackInfoTest.entry, and ringtoneStart then finds whether the screen started
 * SetRingtoneService. The tests cover the copy into the media store for each sound type, the
 * screen's refusals with toasts, the permission and write-settings steps, and a download from a
 * local HTTP server.
 */
package com.cydevia.lagulinkinpark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The track menu's "set as" entries: the permission steps, the screen's refusals and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private AppRunner runner;
    private Audio498308 screen;

    @Before
    public void setUp() {
        // Each test begins with storage mounted and the permission granted; single tests change
        // these to reach a refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runner = new AppRunner();
        screen = runner.start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches only if the filter lists every category the intent carries, so this
        // also admits replies tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    private void pick(int entryId) {
        screen.onContextItemSelected(TrackInfoTest.entry(screen, 0, entryId));
    }

    /** The start of SetRingtoneService the screen made, if any (other starts are dropped). */
    private Intent ringtoneStart() {
        // Returns null once the queue is empty, so a second call after a match checks that no
        // further start was made.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) return intent;
        }
        return null;
    }

    @Test
    public void eachEntrySetsACopyOfTheTrackAsThatDefaultSound() throws Exception {
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The stored copy must equal these bytes exactly.
        byte[] track;
        try (InputStream in = app.getAssets().open("track_01.wav")) {
            track = in.readAllBytes();
        }
        // Index i ties together the entry, the RingtoneManager type, the folder and the flag
        // column. For example, i = 1 picks the notification entry and expects a copy under the
        // notifications folder with IS_NOTIFICATION set to 1 and the other two flags set to 0.
        for (int i = 0; i < 3; i++) {
            pick(entries[i]);
            runner.run();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(track, in.readAllBytes());
            }
            try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.IS_PENDING, flags[0], flags[1], flags[2]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // A trailing slash on RELATIVE_PATH is stripped before it is compared with the
                // folder name.
                assertEquals(folders[i], row.getString(0).replaceAll("/$", ""));
                // IS_PENDING must be 0, so the copy has been published.
                assertEquals(0, row.getInt(1));
                for (int flag = 0; flag < 3; flag++) assertEquals(flag == i ? 1 : 0, row.getInt(2 + flag));
            }
            // Each entry adds exactly one reply to answers.
            assertEquals(i + 1, answers.size());
        }
    }

    @Test
    public void screenRefusesWithAToast() {
        // Three refusals follow, and after each one ringtoneStart is null. Removed storage blocks
        // the notification entry; a phone type of NONE blocks only the ringtone entry; a live
        // stream in row 0 blocks the alarm entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(R.string.audio_context_menu_notification_sound);
        assertEquals("Can't set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MenuItem ringtone = TrackInfoTest.entry(screen, 0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());

        // Replaces row 0 with a live-stream item before the alarm entry is picked.
        TrackInfoTest.load(screen, AudioItem.TrackType.LIVE_STREAM, TrackInfoTest.stream(1));
        pick(R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneStart());
    }

    @Test
    public void permissionStepsSetOnlyWhenGranted() {
        // The first round answers the permission request with DENIED, and nothing is started. The
        // pick is then repeated and answered with GRANTED, which starts the service once, for the
        // notification type.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            pick(R.string.audio_context_menu_notification_sound);
            assertNull(ringtoneStart());
            // The system's permission screen answers the screen's request.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        }
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneStart().getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        // A second null shows that the granted answer started the service only once.
        assertNull(ringtoneStart());

        // Without write-settings access the screen asks for it first; refused, nothing is set.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED takes away the write-settings access, so the screen shows its request
        // dialog. The negative button refuses it; idling the main looper then runs whatever the
        // refusal posted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ringtoneStart());
    }

    @Test
    public void remoteFileIsDownloadedOrAnError() throws Exception {
        // The body is arbitrary bytes; the test only checks that the stored sound matches them.
        byte[] audio = "RIFF-remote-audio".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            // song.mp3 has a handler that answers 200 with the bytes; no context handles
            // missing.mp3. Each file gets its own service instance.
            for (String file : new String[]{"song.mp3", "missing.mp3"}) {
                AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                item.file = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
                item.type = AudioItem.TrackType.REMOTE_FILE;
                Intent start = new Intent(app, SetRingtoneService.class)
                        .putExtra(SetRingtoneService.AUDIO_ITEM, item.build())
                        .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                // create followed by handleIntent runs the start intent on the test thread.
                Robolectric.buildIntentService(SetRingtoneService.class, start).create().handleIntent();
                // Runs the pending main-looper work before the next file is tried, so a reply can
                // reach answers in time.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        // The replies arrive in order: the success for song.mp3, then the error for missing.mp3
        // with its message.
        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0).getAction());
        assertEquals(SetRingtoneService.ERROR, answers.get(1).getAction());
        assertEquals("Unable to set the notification sound", answers.get(1).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // The failed download leaves the sound it found.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }
}
