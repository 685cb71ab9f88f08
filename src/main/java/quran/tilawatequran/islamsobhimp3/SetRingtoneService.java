/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the item, folder and
 * type extras, open picks a source stream, copy writes it into the public folder for the type, and
 * register records the copy in the media store before it is made the default. Any IOException or
 * RuntimeException on the way leaves the result at ERROR, and the broadcast at the end is sent on
 * success and on failure alike.
 */
package quran.tilawatequran.islamsobhimp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone (type 1), notification sound (2) or alarm sound
 * (4): copies it (asset, cached download, file on the device, or a fresh download) into the
 * shared Ringtones, Notifications or Alarms folder, registers the copy with the media store and
 * sets it as the default. Then broadcasts RINGTONE_SET, or ERROR when that failed.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "quran.tilawatequran.islamsobhimp3.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE (1), so a request without it sets the
        // ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and only becomes RINGTONE_SET once the default has been set, so leaving
        // through the catch reports failure.
        String result = PREFIX + "ERROR";

        try {
            // Alarm (4) and notification (2) get their own folders; any other value, including an
            // unknown one, lands in Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The copy is named after the last path segment of the item URL, so an item whose URL
            // ends in the same segment as an earlier copy replaces that file.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

            // If the folder still cannot be created, the FileOutputStream in copy throws and the
            // request reports ERROR.
            dir.mkdirs();
            copy(open(item, folder), file);
            Uri uri = register(file, item.title, type);
            // A null URI from insert means the store did not accept the row, so the current
            // default is left unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            } else {
                Log.e(TAG, "The media store did not take " + file);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set " + (item != null ? item.url : null), e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Sources are tried in order: bundled asset, device file, cached download, then the
        // network. An asset sits under the optional folder, e.g. folder "audio" and url "a.mp3"
        // open "audio/a.mp3", while a null or empty folder opens url as is.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");

        // The cache entry is used only when the file it names still exists; otherwise the track is
        // downloaded again.
        if (cache != null && cache.hasFile(item.url) && new File(cache.getFilePath(item.url)).exists()) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        URLConnection connection = new URL(item.url).openConnection();

        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * Copies until read returns 0 or -1. The input stream is closed even when the output file
     * cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // A copy set before is registered anew, so the store keeps one entry per file.
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        // The content URI is chosen from the file path and serves both the delete and the insert.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();

        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Falls back to audio/mpeg when no type can be guessed from the file name.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(table, values);
    }
}
