/*
 * Turns a playlist track into the device's ringtone, notification or alarm sound. onHandleIntent
 * reads the track, the asset folder and the sound type from the intent. save copies the audio from
 * openAudio's source into the folder that directoryFor picks and records it in MediaStore, and
 * RingtoneManager then makes that record the default for the type. The outcome goes out as a local
 * broadcast: RINGTONE_SET, or ERROR with a message built from the IOException. IntentService
 * handles the intents one after another on a single worker thread.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its audio into
 * the shared folder for that sound type, records it in MediaStore, sets it as the default and
 * broadcasts RINGTONE_SET, or ERROR with a message. Intents are handled one at a time on a
 * worker thread.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.prirovio.mustafaraadalazzawiquranaudio.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.prirovio.mustafaraadalazzawiquranaudio.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type extra sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = save(item, folder, type);
            // Reached only after save returned a record, so a failed copy never changes the
            // default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException e) {
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.toString()));
        }
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The item's audio: its downloaded file, its asset under the playlist folder, else its URL. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // A downloaded copy is used before the asset or the network whenever it exists.
        File cached = AudioService.cachedFile(item);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        if (item.isAsset()) {
            // A null or empty folder means the asset sits at the root of assets; for example,
            // folder "tracks" and url "a.mp3" open "tracks/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        // Any other track is read from the network through java.net.URL.
        return new URL(item.url).openStream();
    }

    /** The shared folder that the sound pickers list for a RingtoneManager type. */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the item's audio into the shared folder for the sound type and records it in
     * MediaStore as a sound of that type; returns its MediaStore address. Since Android 10
     * MediaStore places the file in that folder and takes its bytes; before, the file is written
     * by its path. A copy that fails takes its record away again.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryFor(type);
        // The saved file name is the URL's last path segment, for example "a.mp3" for
        // ".../audio/a.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Each flag is true only for its own type, so an unknown type gets all three false while
        // directoryFor still files it under Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File shared = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the public folder when it is missing so that the FileOutputStream below can
            // create the file.
            shared.mkdirs();
            file = new File(shared, name);
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        ContentResolver resolver = getContentResolver();
        // The source opens before the insert, so an unreachable source throws before any
        // MediaStore record exists.
        try (InputStream in = openAudio(item, folder)) {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not record " + name);
            }
            // Before Android 10 the bytes go to the path stored in DATA; from Android 10 on they
            // go through the record's own output stream.
            try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8192-byte chunks until read returns -1 at the end of the source.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // Deletes the half-written record so no broken sound stays listed, then rethrows
                // so the caller broadcasts ERROR.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Both streams are closed by try-with-resources before the caller sets the default.
            return uri;
        }
    }
}
