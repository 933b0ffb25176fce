/*
 * Tests setting a track as a system sound and sharing it, from the screen's context menu through
 * the permission steps to SetRingtoneService. setUp registers MediaProvider under the media
 * authorities so the service's inserts land in its rows, and a local receiver records the name of
 * each answer in answers. Tests pick a context item with TrackInfoTest.contextItem, take the
 * resulting SetRingtoneService request from the started-service queue with nextRequest, and run it
 * synchronously with run. The write-settings app op, the storage permission and the storage state
 * are changed per test to steer the screen's dialog and permission flow.
 */
package com.cyrevik.Adel_Ryyan;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.cyrevik.Adel_Ryyan.TrackInfoTest.contextItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RingtoneTest extends AppTestCase {
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    /**
     * Prefix of both the request extras and the answer actions.
     */
    private static final String SERVICE = "com.example.player.SetRingtoneService.";
    /**
     * A new provider is made for each test, so rows starts empty each time.
     */
    private final MediaProvider media = new MediaProvider();
    private final List<String> answers = new ArrayList<>();

    /**
     * Stands in for the system's media provider.
     */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new uri ends in the 1-based row count, so the first insert's uri ends in 1; the
            // settings check relies on this.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Answers under the "media" authority that MediaStore uris use.
        ShadowContentResolver.registerProviderInternal("media", media);
        // RingtoneManager asks for the sound's type under the user's id
        ShadowContentResolver.registerProviderInternal("0@media", media);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the name after the prefix, such as "RINGTONE_SET" or "ERROR".
                answers.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    /**
     * Sets what the system's write-settings screen sets for the app (allowed at first here).
     */
    private static void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED counts as a refusal; the mode is set for this app's uid and package.
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * @return The next SetRingtoneService request, null when none was started
     */
    private static Intent nextRequest() {
        Intent intent;
        // Intents for other services are popped and dropped along the way.
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) return intent;
        }
        return null;
    }

    private static void run(Intent request) {
        // A fresh service handles the request on this thread, and idle then delivers its answer.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        Host.idle();
    }

    private static void run(AudioItem item, int type) {
        // The intent names no component because run hands it to the service directly.
        run(new Intent().putExtra(SERVICE + "AUDIO_ITEM", item).putExtra(SERVICE + "RINGTONE_TYPE", type));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAreSet() throws IOException {
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio23676 a = Host.screen().get();
        byte[] track;
        try (InputStream in = a.getAssets().open("tone_high.wav")) {
            track = in.readAllBytes();
        }
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};

        // Choices 1 to 3 map by position to the dirs and settings arrays: ringtone, notification,
        // alarm.
        for (int group = 1; group <= 3; group++) {
            a.onContextItemSelected(contextItem(a, 2, group));
            run(nextRequest());

            // The copy keeps the asset's file name and must equal the bytes read above.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), "tone_high.wav");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            // Each pass inserts one row, so pass n reads row n - 1.
            ContentValues row = media.rows.get(group - 1);
            assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("High Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(Arrays.asList(group == 1, group == 2, group == 3), Arrays.asList(
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION),
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
            String sound = Settings.System.getString(a.getContentResolver(), settings[group - 1]);
            // The setting holds the uri that the insert returned, whose last segment is the row
            // count, here equal to the pass number.
            assertEquals(String.valueOf(group), Uri.parse(sound).getLastPathSegment());
            assertEquals("RINGTONE_SET", answers.get(group - 1));
        }
    }

    @Test
    public void remoteTrackIsDownloadedAndAMissingFileSendsError() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] song = {1, 2, 3, 4, 5};
        server.createContext("/song.mp3", exchange -> {
            // The length header matches the five bytes written next.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        run(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", "Song", "",
                AudioItem.Type.URL), 4);
        // run is synchronous, so the download is complete before the server stops.
        server.stop(0);
        // The copy is named after the last path segment of the URL.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.mp3");
        assertArrayEquals(song, Files.readAllBytes(copy.toPath()));

        // A missing local file ends in an ERROR answer, with no row inserted and no ringtone
        // setting.
        run(new AudioItem("/missing/x.mp3", "X", "", AudioItem.Type.FILE), 1);
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), answers);
        assertEquals(1, media.rows.size());
        assertNull(Settings.System.getString(Host.app().getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void writeSettingsIsAskedForThenStorageThenTheSoundIsSet() {
        allowWriteSettings(false);
        Audio23676 a = Host.screen().get();
        ShadowActivity screen = shadowOf(a);

        a.onContextItemSelected(contextItem(a, 0, 2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the system write-settings screen for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(true);
        // Returning from that screen with writing now allowed moves on to the storage request.
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = screen.getLastRequestedPermission();
        assertArrayEquals(STORAGE, storage.requestedPermissions);
        assertEquals(2, screen.getNextStartedActivityForResult().requestCode);
        // The granted result leads to a request carrying 2, the same value picked in the menu.
        a.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, nextRequest().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));

        // Cancel drops the request: a later grant carries nothing on
        allowWriteSettings(false);
        a.onContextItemSelected(contextItem(a, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(screen.getNextStartedActivityForResult());
        allowWriteSettings(true);
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(nextRequest());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        Audio23676 a = Host.screen().get();

        a.onContextItemSelected(contextItem(a, 0, 3));
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(STORAGE, storage.requestedPermissions);
        // With no storage permission, the screen asks for it using the chosen value, 3, as the
        // request code.
        assertEquals(3, storage.requestCode);
        a.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextRequest());
    }

    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefused() throws IOException {
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio23676 a = TrackInfoTest.screenWith(
                new AudioItem("http://127.0.0.1:9/radio", "Radio", "", AudioItem.Type.LIVE),
                new AudioItem("tone_low.wav", "Tone", "", AudioItem.Type.ASSET)).get();

        // A live stream cannot be copied, so the choice only shows a toast naming the kind of
        // sound.
        a.onContextItemSelected(contextItem(a, 0, 2));
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, even an asset track is refused, and neither refusal starts a
        // request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        a.onContextItemSelected(contextItem(a, 1, 3));
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextRequest());

        assertNotNull(contextItem(a, 1, 1));
        // On a device without a phone, choice 1 disappears from the row while choice 2 stays.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(a, 1, 1));
        assertNotNull(contextItem(a, 1, 2));
    }

    @Test
    public void shareOffersWhatIsPlayingWithItsDetails() throws IOException {
        AudioItem song = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", "", AudioItem.Type.URL);
        song.artist = "Band";
        song.album = "Album";
        song.year = "1999";
        AudioItem tone = new AudioItem("tone_low.wav", "Tone", "", AudioItem.Type.ASSET);
        tone.year = "2001";
        Audio23676 a = TrackInfoTest.screenWith(song, tone).get();

        a.onContextItemSelected(contextItem(a, 0, 4));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Artist, album and year go in parentheses after the title, followed by the URL for a URL
        // item.
        assertEquals(a.getString(R.string.listening_to, "Song (Band, Album, 1999) " + song.url),
                share.getStringExtra(Intent.EXTRA_TEXT));

        a.onContextItemSelected(contextItem(a, 1, 4));
        // An asset item with only a year shares its title and that year, with no location.
        assertEquals(a.getString(R.string.listening_to, "Tone (2001)"),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
