/*
 * Each request runs on the IntentService worker thread, one after another, so copies and
 * MediaStore writes never overlap. The outcome starts as RINGTONE_SET and is switched to ERROR by
 * any exception, so one broadcast is sent per intent. The path runs from the intent extras to a
 * target folder chosen by ringtone type, then a byte copy, a MediaStore row and finally the system
 * default.
 */
package com.cyrevik.Adel_Ryyan;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to public
 * storage, adds it to MediaStore as that kind of sound and sets it with RingtoneManager. Answers
 * with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Receivers must match these exact action strings; the broadcast also carries
     * CATEGORY_DEFAULT.
     */
    static final String PREFIX = "com.example.player.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = ACTION_RINGTONE_SET;

        try {
            // A missing item fails at item.url below and is reported as ERROR.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4)
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // Any type other than notification or alarm lands in the ringtones folder; for example
            // type 4 picks the alarms folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    Environment.DIRECTORY_RINGTONES);
            // The result is ignored; if the folder still does not exist, opening the output file
            // throws and the request ends as ERROR.
            dir.mkdirs();
            // The file is named after the URL's last segment, so "music/song.mp3" becomes
            // "song.mp3", overwriting an earlier file of that name.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

            // Both streams are closed even when the copy fails partway.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the extension, so "song.mp3" gives "audio/mpeg"; an unknown
            // extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // For the three known types exactly one of these flags is true; any other type sets
            // all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // A copy set before is replaced, not added twice
            Uri media = MediaStore.Audio.Media.getContentUriForPath(path);
            // Rows are matched on the DATA column, the absolute path of the copy.
            getContentResolver().delete(media, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(media, values);
            if (uri == null) throw new IOException("MediaStore refused " + path);
            // The same type value chooses which of the defaults is replaced.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // Catching Exception also turns runtime failures such as a null extra into an ERROR
            // broadcast.
            e.printStackTrace();
            action = ACTION_ERROR;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Opens a track: an asset (folder + "/" + url, or url alone without a folder), a remote file
     * or a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Assets are tried first, then network streams; anything else is read as a local file
        // path.
        return item.isStream() ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }
}
