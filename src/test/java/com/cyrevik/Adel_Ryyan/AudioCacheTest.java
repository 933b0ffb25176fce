/*
 * Runs the app's download cache end to end against a local HTTP server that serves a fixed
 * 3000-byte body at most paths. Paths starting with /big serve as many zero bytes as their digits
 * say, /slow paths stall after 1000 bytes until the gate opens, and paths ending .html.mp3 are
 * labelled text/html. Every cache and downloader broadcast is collected in got, and the tests
 * start each queued service by hand with Robolectric. Most tests drive the screen's context menu
 * or call the cache service directly. They then poll with await and check the cache map's status,
 * files on disk, and the saved cache files.
 */
package com.cyrevik.Adel_Ryyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache against a server on 127.0.0.1: the screen's context menu, the
 * cache service and the services it starts, run as the system would run them.
 */
public class AudioCacheTest extends AppTestCase {
    /**
     * Prefix of every action and extra name used here; await strips it back off when listing
     * received actions.
     */
    private static final String A = "com.example.audioapp.";
    /**
     * Filled in setUp so byte i holds (byte) i; downloaded files are compared to it byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private String base;
    /**
     * Counts requests the server handled; tests wait for 1 to know a transfer has begun, or expect
     * 0 to prove no request was made.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds each /slow response after its first 1000 bytes; a test or tearDown opens it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every broadcast received, in arrival order; count and await read it, and the progress test
     * clears it between cases.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    /**
     * The cache service under test, taken from Host by screen or built alone by cacheService.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a /slow response waiting on the gate
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            boolean html = path.endsWith(".html.mp3");
            // For /big paths the size comes from the path's digits, e.g. "/big5242880" gives
            // 5242880 bytes.
            long size = path.startsWith("/big") ? Long.parseLong(path.replaceAll("\\D", "")) : AUDIO.length;
            // The .html.mp3 path keeps an audio file name but is sent as text/html, so any refusal
            // has to come from the content type.
            ex.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // A fixed length makes Content-Length equal the size, which the progress test expects
            // back as TOTAL_BYTES.
            ex.sendResponseHeaders(200, size);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.startsWith("/big")) {
                    byte[] chunk = new byte[65536];
                    // Writes 64 KiB zero chunks, the last one shorter; 5 MiB is 80 full chunks.
                    for (long n = 0; n < size; n += chunk.length) out.write(chunk, 0, (int) Math.min(chunk.length, size - n));
                } else if (path.startsWith("/slow")) {
                    // The flushed first 1000 bytes let the client start reading, so its status can
                    // reach DOWNLOADING before the gate opens.
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupted wait is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each cache file name these tests touch is registered with no map before any test uses
        // it.
        for (String name : new String[]{"audio_cache.dat", "Audio23676_cache.dat", "other.dat"})
            AudioCacheService.registerCache(name, null);

        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR",
                "AudioCacheLoader.broadcast.LOADED"})
            filter.addAction(A + a);
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the app's LocalBroadcastManager, whose instance AppTestCase drops before
        // each test.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a /slow handler still waiting finish at once, instead of
        // holding a server thread for up to 10 seconds.
        gate.countDown();
        server.stop(0);
    }

    // ---- helpers: the host's part ----

    private int count(String action) {
        int n = 0;
        for (Intent i : got) if ((A + action).equals(i.getAction())) n++;
        return n;
    }

    /** Runs the main looper until the condition holds, while workers run on their own threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for at most 10 seconds.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.nanoTime() > end) {
                // On timeout the message lists each action received so far, showing how far the
                // flow got.
                StringBuilder b = new StringBuilder("timed out after");
                for (Intent i : got) b.append(' ').append(i.getAction().substring(A.length()));
                throw new AssertionError(b);
            }
            Host.idle();
        }
    }

    /** The next started service of the class; the ones started before it are dropped. */
    private static Intent next(Class<?> c) {
        // Consumes the queue of started services, so intents for other classes ahead of the match
        // are lost and call order matters.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; )
            if (c.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError(c.getSimpleName() + " was not started");
    }

    /** Starts the next queued request of the service as the system would. */
    private static <T extends Service> ServiceController<T> run(Class<T> c) {
        // Uses start id 1; a later command to the same instance uses 2.
        return Robolectric.buildService(c, next(c)).create().startCommand(0, 1);
    }

    /** The screen started from the launcher with extra remote tracks in its playlist. */
    private Audio23676 screen(String... urls) {
        // Services are bound first so Host.cacheService exists before the screen is built.
        Host.bindServices();
        cache = Host.cacheService;
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        ActivityController<Audio23676> c = Robolectric.buildActivity(Audio23676.class, launcher).create();
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter()).playlist;
        // Remote items are added after create but before start, so they are in the playlist when
        // the screen starts.
        for (String url : urls) playlist.items.add(new AudioItem(url, "Remote", "", AudioItem.Type.URL));
        c.start().postCreate(null).resume().visible();
        Host.idle();
        return c.get();
    }

    private static int indexOf(Audio23676 screen, String url) {
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) if (url.equals(playlist.getItemUrl(i))) return i;
        throw new AssertionError(url);
    }

    private static void choose(Audio23676 screen, int group, String url) {
        // The menu item's id is the track's playlist position and its group picks the action: 11,
        // 12, 13 and 19 as the tests below use them.
        RoboMenuItem item = new RoboMenuItem(indexOf(screen, url));
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private AudioCacheService cacheService() {
        // A service built alone, with no screen, stored in cache so the helpers and asserts use
        // it.
        return cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static AudioCacheMap readCacheFile(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Reads the file saved in the app's files directory into a fresh map, so asserts check
        // what reached disk, not memory.
        try (DataInputStream in = new DataInputStream(new FileInputStream(Host.app().getFileStreamPath(name)))) {
            map.read(in);
        }
        return map;
    }

    // ---- the jobs ----

    @Test
    public void downloadFromTheMenuCachesTheTrackAndSavesTheCacheFile() throws Exception {
        String url = base + "/track.mp3";
        Audio23676 screen = screen(url);
        // Group 12 queues a FileDownloader request for the chosen track.
        choose(screen, 12, url);
        run(FileDownloader.class);
        await(() -> count("AudioCache.broadcast.DOWNLOADED") == 1);

        // The 3000-byte body must give at least one PROGRESS broadcast.
        assertTrue(count("FileDownloader.broadcast.PROGRESS") >= 1);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.cacheMap.getStatus(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(cache.getFilePath(url).startsWith(cache.cacheMap.getDirectory()));

        // The saver is its own queued service; it runs after the download so the saved file holds
        // the new entry.
        run(AudioCacheSaver.class);
        await(() -> count("AudioCache.broadcast.SAVED") == 1);
        assertTrue(readCacheFile("audio_cache.dat").isCached(url));
    }

    @Test
    public void downloadAndPlayStartsThePlayerOnTheTrackOnceDownloaded() throws Exception {
        String url = base + "/track.mp3";
        Audio23676 screen = screen(url);
        // Group 11 downloads as group 12 does, then also starts the player.
        choose(screen, 11, url);
        run(FileDownloader.class);
        await(() -> count("AudioCache.broadcast.DOWNLOADED") == 1);

        // Services started before the player are dropped by next.
        Intent play = next(AudioService.class);
        assertEquals("com.example.player.audio.action.PLAY", play.getAction());
        assertEquals(indexOf(screen, url), play.getIntExtra("com.example.player.extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelFromTheMenuEndsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        Audio23676 screen = screen(url);
        choose(screen, 12, url);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Both conditions mean the transfer is open and stuck at the gate, so the cancel arrives
        // mid-download.
        await(() -> cache.cacheMap.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING && hits.get() == 1);

        // Group 13 queues a cancel request for FileDownloader.
        choose(screen, 13, url);
        // The cancel goes to the same running instance with start id 2, as the system would
        // deliver it.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // The system destroys a service that stopped itself
        if (shadowOf(downloader.get()).isStoppedBySelf()) downloader.destroy();
        Host.idle();
        // The status changes at once, before the stalled transfer ends.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.cacheMap.getStatus(url));

        // Opening the gate lets the remaining bytes arrive; the file must still be gone, with no
        // DOWNLOADED broadcast and status still CANCELLED.
        gate.countDown();
        // Two CANCELLED broadcasts are expected in all.
        await(() -> count("FileDownloader.broadcast.CANCELLED") == 2);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.cacheMap.getStatus(url));
    }

    @Test
    public void deleteFromTheMenuRemovesTheCachedFile() throws Exception {
        String url = base + "/track.mp3";
        Audio23676 screen = screen(url);
        // The download is requested straight from the cache service rather than through the menu.
        Intent download = new Intent(A + "AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class);
        download.putExtra(A + "extra.FROM_URI", url);
        cache.onStartCommand(download, 0, 1);
        run(FileDownloader.class);
        await(() -> cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // Group 19 asks for the cached file to be deleted.
        choose(screen, 19, url);
        await(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // Each DELETED broadcast must name the removed file in its TO_PATH extra.
        for (Intent i : got)
            if ((A + "AudioCache.broadcast.DELETED").equals(i.getAction()))
                assertEquals(file.getPath(), i.getStringExtra(A + "extra.TO_PATH"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillRecorded() throws Exception {
        String url = base + "/track.mp3";
        cacheService().downloadIfMissing(url);
        run(FileDownloader.class);
        await(() -> cache.isCached(url));
        // Kept so the map can still be checked once the service is destroyed.
        AudioCacheMap map = cache.cacheMap;

        // The delete is started, and the service is destroyed before the DELETED broadcast
        // arrives.
        assertTrue(cache.deleteCachedFile(url));
        cache.onDestroy();
        await(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(map.isCached(url));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        // The server labels this path text/html.
        String url = base + "/page.html.mp3";
        cacheService().downloadIfMissing(url);
        run(FileDownloader.class);
        await(() -> count("FileDownloader.broadcast.ERROR") == 1);

        // A refused answer must leave ERROR status, one cache ERROR broadcast, no cached flag and
        // no file.
        assertEquals(CacheItem.CacheStatus.ERROR, cache.cacheMap.getStatus(url));
        assertEquals(1, count("AudioCache.broadcast.ERROR"));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aNewServiceLoadsTheCacheFileAndMergesTheScreensOwn() throws Exception {
        String kept = base + "/kept.mp3", merged = base + "/merged.mp3";
        // Two cache files are written before any service runs: the shared one holds kept, the
        // screen's own holds merged.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(kept, true);
        AudioCacheSaver.write(Host.app(), "audio_cache.dat", map);
        map = new AudioCacheMap(null);
        map.setCached(merged, true);
        AudioCacheSaver.write(Host.app(), "Audio23676_cache.dat", map);

        screen();
        // The first loader brings in the shared file.
        run(AudioCacheLoader.class);
        await(() -> count("AudioCache.broadcast.LOADED") == 1);
        assertTrue(cache.isCached(kept));

        // The second loader merges the screen's own file into the map.
        run(AudioCacheLoader.class);
        await(() -> count("AudioCache.broadcast.LOADED") == 2);
        assertTrue(cache.isCached(kept));
        assertTrue(cache.isCached(merged));
        // After merging, the screen's file is deleted and marked not found.
        await(() -> !Host.app().getFileStreamPath("Audio23676_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(Host.app(), "Audio23676_cache.dat"));
    }

    @Test
    public void aFileLoadedWhileNotCurrentCanBeLoadedAgain() throws Exception {
        // other.dat is saved but is not the current cache file.
        AudioCacheSaver.write(Host.app(), "other.dat", new AudioCacheMap(null));
        Intent load = new Intent(A + "AudioCache.action.LOAD_CACHE", null, Host.app(), AudioCacheService.class)
                .putExtra(A + "extra.FILENAME", "other.dat");
        cacheService().onStartCommand(load, 0, 1);
        run(AudioCacheLoader.class);
        await(() -> count("AudioCacheLoader.broadcast.LOADED") == 1);

        // The same load is sent again; next throws unless a second loader was queued.
        cache.onStartCommand(load, 0, 2);
        next(AudioCacheLoader.class);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = base + "/track.mp3";
        // The download is requested while other.dat is current, then audio_cache.dat becomes
        // current before it runs.
        cacheService().setCurrentFile("other.dat", false);
        cache.downloadIfMissing(url);
        cache.setCurrentFile("audio_cache.dat", false);
        // other.dat's registration is reset before the download runs.
        AudioCacheService.registerCache("other.dat", null);
        run(FileDownloader.class);
        await(() -> count("FileDownloader.broadcast.DOWNLOADED") == 1);
        // The finished download must not appear in the current file's map.
        assertFalse(cache.cacheMap.contains(url));

        // The updater records the download in other.dat and must run in the foreground with a
        // notification.
        AudioCacheUpdater updater = run(AudioCacheUpdater.class).get();
        await(() -> count("AudioCache.broadcast.DOWNLOADED") == 1);
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        AudioCacheMap other = readCacheFile("other.dat");
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(url));
        assertTrue(new File(other.getFilePath(url)).exists());
    }

    @Test
    public void syncOnConnectBringsCacheFlagsInLineWithStorage() throws Exception {
        String gone = base + "/gone.mp3", present = base + "/present.mp3";
        // gone is flagged cached with no file, while present has DOWNLOADED status and a real
        // file.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(gone, true);
        map.setFileName(gone, "gone.mp3");
        map.setStatus(present, CacheItem.CacheStatus.DOWNLOADED);
        map.setFileName(present, "present.mp3");
        new File(map.getDirectory()).mkdirs();
        // Only present.mp3 is written to disk, in the map's own directory.
        Files.write(new File(map.getDirectory(), "present.mp3").toPath(), AUDIO);
        AudioCacheService.registerCache("audio_cache.dat", map);

        screen(gone, present);
        // Connecting the screen must clear the flag of gone and set that of present.
        await(() -> !cache.isCached(gone) && cache.isCached(present));
    }

    @Test
    public void syncRunsAgainOnceTheSavedPlaylistIsLoadedAndWhenItIsExpanded() throws Exception {
        String gone = base + "/gone.mp3", asset = "tone_low.wav";
        AudioCacheMap map = new AudioCacheMap(null);
        // Both entries are flagged cached with a file that does not exist.
        for (String url : new String[]{gone, asset}) {
            map.setCached(url, true);
            map.setFileName(url, "missing.mp3");
        }
        AudioCacheService.registerCache("audio_cache.dat", map);
        // The saved playlist holds only gone.
        PlaylistTest.save(new Playlist.PlaylistExpander("Audio23676/playlist_232669_62321_23676",
                Audio23676.class.getName()).expand(new String[]{gone}, new String[]{"Remote"}, new String[]{""},
                new String[]{"url"}).build());

        Audio23676 a = Host.screen().get();
        cache = Host.cacheService;
        Host.runPlaylistManager();
        // The first sync runs once the saved playlist is loaded and leaves asset still flagged.
        await(() -> !cache.isCached(gone));
        assertTrue(cache.isCached(asset));

        Menu menu = ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // The refresh item expands the playlist, and the sync that follows also clears asset.
        a.onOptionsItemSelected(menu.findItem(R.id.refresh));
        Host.runPlaylistManager();
        await(() -> !cache.isCached(asset));
    }

    // ---- the rules they rest on ----

    @Test
    public void progressIsReportedEvery5PercentButAtLeastEvery2MiB() throws Exception {
        // The interval is 5% of the total but never less than 2 MiB: for 5 MiB, 5% is 262144, so
        // 2097152 is used; for 48 MiB, 5% is 2516582.
        long[][] cases = {{5L << 20, 2L << 20}, {48L << 20, (long) ((48L << 20) * 0.05)}};
        for (long[] c : cases) {
            // Cleared so each case counts only its own broadcasts.
            got.clear();
            cacheService().downloadIfMissing(base + "/big" + c[0]);
            run(FileDownloader.class);
            await(() -> count("FileDownloader.broadcast.DOWNLOADED") == 1);
            long last = 0;
            for (Intent i : got) {
                if (!(A + "FileDownloader.broadcast.PROGRESS").equals(i.getAction())) continue;
                long bytes = i.getLongExtra(A + "extra.PROGRESS_BYTES", 0);
                assertEquals(c[0], i.getLongExtra(A + "extra.TOTAL_BYTES", 0));
                // Each step must be at least the interval and less than one 64 KiB server chunk
                // beyond it, except the final report of the full size.
                assertTrue(bytes == c[0] || bytes - last >= c[1] && bytes - last < c[1] + 65536);
                last = bytes;
            }
            // The last report must equal the total, e.g. 5242880 after steps near 2 MiB and 4 MiB.
            assertEquals(c[0], last);
        }
    }

    @Test
    public void aCancelOlderThanTheRunningDownloadIsIgnored() throws Exception {
        String url = base + "/slow.mp3";
        cacheService().downloadIfMissing(url);
        Intent request = next(FileDownloader.class);
        // Built from the request next already took, since run would look for another queued
        // request.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        await(() -> hits.get() == 1);

        Intent cancel = new Intent(A + "FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class);
        cancel.putExtra(A + "extra.FROM_URI", url);
        // A cancel stamped one unit older than the request must not stop the running download.
        cancel.putExtra(A + "extra.TIMESTAMP", request.getLongExtra(A + "extra.TIMESTAMP", 0) - 1);
        downloader.withIntent(cancel).startCommand(0, 2);
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());

        gate.countDown();
        // The download then completes with no CANCELLED or ERROR broadcast.
        await(() -> cache.isCached(url));
        assertEquals(0, count("FileDownloader.broadcast.CANCELLED"));
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        String url = base + "/track.mp3";
        cacheService().downloadIfMissing(url);
        File file = new File(cache.getFilePath(url));
        // A file already sits where the download would go before the downloader runs.
        Files.write(file.toPath(), "old".getBytes());
        run(FileDownloader.class);
        await(() -> cache.isCached(url));

        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        // The old content stays and no request reaches the server.
        assertEquals(0, hits.get());
    }

    @Test
    public void aPendingDownloadIsCountedOnce() throws Exception {
        String url = base + "/track.mp3";
        assertTrue(cacheService().downloadIfMissing(url));
        // A second request for the same pending track also returns true.
        assertTrue(cache.downloadIfMissing(url));
        run(FileDownloader.class);
        // run took the one queued request; none remain, so the track was queued only once.
        assertEquals(0, shadowOf(Host.app()).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(FileDownloader.class.getName())).count());
        await(() -> cache.isCached(url));
        // Once the download ends the cache service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A track already cached starts no download and leaves the service in the background
        assertTrue(cache.downloadIfMissing(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
