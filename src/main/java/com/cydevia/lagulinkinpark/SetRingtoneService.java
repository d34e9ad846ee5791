package com.cydevia.lagulinkinpark;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a RingtoneManager type: copies its audio (a bundled asset, or
 * a remote file by downloading it) into the shared folder for that kind of sound on external
 * storage (Ringtones, Notifications or Alarms), registers the copy with MediaStore as that kind of
 * sound and sets it through RingtoneManager. Answers with the local broadcast RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE, each echoing the request's extras.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.cydevia.lagulinkinpark.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.cydevia.lagulinkinpark.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.cydevia.lagulinkinpark.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.cydevia.lagulinkinpark.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.cydevia.lagulinkinpark.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.cydevia.lagulinkinpark.extra.ERROR_MESSAGE";

    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String soundName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        Intent result = new Intent(ERROR);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
            if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? saveToMediaStore(item, folder, directory, fileName, values)
                    : saveToFile(item, folder, directory, fileName, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.setAction(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_sound, soundName));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android 10 on, shared storage is written through MediaStore: the row comes first, pending
     * until the audio is in, and MediaStore gives the copy a name of its own if the folder has one.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri saveToMediaStore(AudioItem item, String folder, String directory, String fileName,
                                 ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) throw new IOException("MediaStore refused " + fileName);
        try {
            copy(openAudio(item, folder), resolver.openOutputStream(soundUri));
        } catch (IOException | RuntimeException e) {
            resolver.delete(soundUri, null, null);
            throw e;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(soundUri, values, null, null);
        return soundUri;
    }

    /** Before Android 10 the copy is written as a file, then registered by its path. */
    private Uri saveToFile(AudioItem item, String folder, String directory, String fileName,
                           ContentValues values) throws IOException {
        File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
        directoryFile.mkdirs();
        File file = new File(directoryFile, fileName);
        try {
            copy(openAudio(item, folder), new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // A copy made before under the same name is registered again, not twice.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) throw new IOException("MediaStore refused " + file);
        return soundUri;
    }

    /** A bundled asset is read from the app's assets (under the playlist's folder), a remote file downloaded. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
