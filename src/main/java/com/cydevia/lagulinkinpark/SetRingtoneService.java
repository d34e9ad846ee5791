package com.cydevia.lagulinkinpark;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type: copies its audio (a bundled asset, or
 * a remote file by downloading it) into the shared folder for that kind of sound, registers the
 * copy with MediaStore as that kind of sound and sets it through RingtoneManager. Answers with the
 * local broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE, each echoing the request's extras.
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
        Intent result = new Intent(ERROR);
        try {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            copyAudio(item, folder, file);

            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy made before under the same name is registered again, not twice.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri == null) throw new IOException("MediaStore refused " + file);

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

    /** A bundled asset is read from the app's assets (under the playlist's folder), a remote file downloaded. */
    private void copyAudio(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A partial copy is no sound.
            out.close();
            file.delete();
            throw e;
        } finally {
            out.close();
            in.close();
            if (connection != null) connection.disconnect();
        }
    }
}
