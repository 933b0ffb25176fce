/*
 * Tests of the track info dialog that a track's context menu opens, for a bundled asset, a remote
 * file and a live stream, and tests of the status page that a live stream fetches. Every AsyncTask
 * is routed into a PausedExecutorService, so background work runs only when a test calls runAll. A
 * local HttpServer serves the status page and counts its requests. screenWith writes a playlist
 * file before the screen starts, so the rows are those items. trackInfo follows the steps in
 * order: pick the item, see the spinner, run the fetch, then idle the main looper so the result
 * dialog appears.
 */
package com.cyrevik.Adel_Ryyan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

public class TrackInfoTest extends AppTestCase {
    /**
     * Expected dialog texts join their lines with the platform line separator, as the dialog rows
     * do.
     */
    static final String NL = System.getProperty("line.separator");
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Counts requests to the status page over one test; the tests assert on it to show whether a
     * fetch happened.
     */
    private final AtomicInteger pageHits = new AtomicInteger();
    private HttpServer server;

    @Before
    public void runTasksWhenAsked() {
        // Set before each test, so every task the screen starts waits in the executor until
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stopServer() {
        // The server is null in tests that never started one; stop(0) shuts it down with no delay.
        if (server != null) server.stop(0);
    }

    /**
     * Starts the screen on a saved playlist of these tracks.
     */
    static ActivityController<Audio23676> screenWith(AudioItem... items) throws IOException {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio23676/playlist_232669_62321_23676";
        playlist.items.addAll(Arrays.asList(items));
        // The file is written before Host.screen() is called, so the screen starts with these
        // items as rows 0, 1 and so on in argument order.
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput(Playlist.FILENAME, 0))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
        ActivityController<Audio23676> controller = Host.screen();
        Host.runPlaylistManager();
        return controller;
    }

    /**
     * @return The item of this group in a track's context menu, as a long press builds it; null
     * when it is not offered
     */
    static MenuItem contextItem(Audio23676 a, int track, int group) {
        RecyclerView list = a.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.getChildAt(track).createContextMenu(menu);
        // Returns the first item whose group matches. Group 6 is the one trackInfo uses to pick
        // Track info.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Picks Track info: the spinner shows, then the fetch runs; returns the dialog then showing.
     */
    private Dialog trackInfo(Audio23676 a, int track) {
        // Robolectric's showDialog prepares a dialog only when it creates it; Android does each time
        a.removeDialog(2);
        a.onContextItemSelected(contextItem(a, track, 6));
        // The executor has not run yet, so only the spinner can be showing at this point.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        executor.runAll();
        // runAll does the background part of the fetch; idling the main looper then lets the
        // result dialog show.
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * @return The text of a row of the info dialog, null when the row is hidden
     */
    static String row(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both GONE and INVISIBLE give null, which lets assertPlain require a row to be hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AudioItem liveStream(int code, String page) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the item's URL is built
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The item's URL points at /radio, but the page counted here is /7.html on the same host;
        // the live stream test shows this is the page the screen fetches.
        server.createContext("/7.html", exchange -> {
            pageHits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // The body is sent with the given code even when that code is 404.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/radio", "Radio",
                "Live radio", AudioItem.Type.LIVE);
    }

    private static void assertPlain(Dialog dialog, String title, String description) {
        assertEquals(title, row(dialog, R.id.title_text));
        assertEquals(description, row(dialog, R.id.description_text));
        // Artist, album and year must all be hidden.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text}) assertNull(row(dialog, id));
    }

    @Test
    public void bundledTrackShowsItsTitleTheFilesTitleAndDescription() {
        // Names the data source of each file descriptor "asset@" plus its offset, so metadata can
        // be registered below for the asset at the offset read from its AssetFileDescriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio23676 a = Host.screen().get();
        long offset;
        try (android.content.res.AssetFileDescriptor afd = a.getAssets().openFd("tone_mid.wav")) {
            offset = afd.getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, METADATA_KEY_TITLE, "Sine 440");

        Dialog dialog = trackInfo(a, 1);
        // Row 1 plays tone_mid.wav; its title row is the track title, a blank line and the file's
        // own title, "Middle Tone", NL, NL, "Sine 440".
        assertPlain(dialog, "Middle Tone" + NL + NL + "Sine 440", "A middle sine tone");
        assertNull(row(dialog, R.id.shoutcast_text));
        // A file without a title of its own shows the track's alone
        assertPlain(trackInfo(a, 0), "Low Tone", "A low sine tone");
    }

    @Test
    public void remoteFileShowsItsOwnTitle() throws IOException {
        AudioItem song = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", "A song", AudioItem.Type.URL);
        ShadowMediaMetadataRetriever.addMetadata(song.url, METADATA_KEY_TITLE, "Own Title");

        assertPlain(trackInfo(screenWith(song).get(), 0), "Song" + NL + NL + "Own Title", "A song");
    }

    @Test
    public void liveStreamShowsTheSongAndFiguresOfItsStatusPage() throws IOException {
        // Fields in order: current listeners, status, peak, max, unique, bitrate, then the song
        // title. The title keeps its comma, and the html tags do not appear in it.
        AudioItem radio = liveStream(200, "<html><body>5,1,20,100,4,128,Band - Song, Live</body></html>");
        Audio23676 a = screenWith(radio).get();

        Dialog dialog = trackInfo(a, 0);
        assertPlain(dialog, "Radio" + NL + NL + "Band - Song, Live", "Live radio");
        // The current-listeners line uses the first field (5) and the fifth field (4); peak is 20,
        // max is 100 and bitrate is 128.
        assertEquals(a.getString(R.string.metadata_status_online) + NL
                + a.getString(R.string.metadata_current_listeners, 5, 4) + NL
                + a.getString(R.string.metadata_peak_listeners, 20) + NL
                + a.getString(R.string.metadata_max_listeners, 100) + NL
                + a.getString(R.string.metadata_bitrate, 128), row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadableStatusPageShowsPlainInfoAndIsNotFetchedAgain() throws IOException {
        AudioItem radio = liveStream(404, "gone");
        Audio23676 a = screenWith(radio).get();

        Dialog dialog = trackInfo(a, 0);
        assertPlain(dialog, "Radio", "Live radio");
        assertNull(row(dialog, R.id.shoutcast_text));
        // The URL is recorded even though the fetch failed. The second open below makes no
        // request, so the hit count stays at 1.
        assertEquals(radio.url, a.lastSourceUrl);

        assertPlain(trackInfo(a, 0), "Radio", "Live radio");
        assertEquals(1, pageHits.get());
    }

    @Test
    public void cancelStopsTheFetchAndTheDialogSurvivesRecreation() throws IOException {
        StringBuilder longText = new StringBuilder();
        // Two hundred lines make the dialog tall enough to scroll 300 pixels.
        for (int i = 0; i < 200; i++) longText.append("Line ").append(i).append(NL);
        AudioItem song = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", longText.toString(), AudioItem.Type.URL);
        ActivityController<Audio23676> controller = screenWith(liveStream(200, "1,1,1,1,1,1,x"), song);
        Audio23676 a = controller.get();

        // Cancelling the spinner before the executor runs must stop the request from ever reaching
        // the server, and no new dialog may replace the spinner.
        a.onContextItemSelected(contextItem(a, 0, 6));
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.cancel();
        Host.idle();
        executor.runAll();
        Host.idle();
        assertEquals(0, pageHits.get());
        assertSame(spinner, ShadowDialog.getLatestDialog());

        // Row 1 is the song; its info dialog is scrolled to 300 before the screen is recreated.
        trackInfo(a, 1).findViewById(R.id.scrollview).scrollTo(0, 300);
        controller.recreate();
        a = controller.get();
        // Both the showing flag and the scroll offset are carried across recreation.
        assertTrue(a.showingTrackInfo);
        assertEquals(300, a.trackInfoScrollY);
        // Android shows the managed dialog again; Robolectric leaves that to the test
        a.showDialog(2);
        Host.idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertPlain(restored, "Song", longText.toString());
        // The dialog shown again after recreation scrolls back to the saved offset.
        assertEquals(300, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageParse() {
        TrackMetadata m = TrackMetadata.parse("12,0,40,100,9,64,Song");
        // Field order matches the status page: current, status, peak, max, unique, bitrate, title.
        assertEquals(Arrays.asList(12, 0, 40, 100, 9, 64, "Song"), Arrays.asList(m.currentListeners,
                m.streamStatus, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate, m.getTitle()));
        // Six fields, or a field that is not a number, give the shared empty instance rather than
        // partial data.
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("12,1,40,100,9,64"));
        assertSame(TrackMetadata.empty(), TrackMetadata.parse("12,on,40,100,9,64,Song"));
    }
}
