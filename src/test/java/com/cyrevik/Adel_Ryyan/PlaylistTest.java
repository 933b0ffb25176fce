/*
 * Tests how the screen, the playlist manager service and Playlist itself load, build, save,
 * refresh and step through playlists. listen registers a local receiver that appends each manager
 * broadcast to answers, so tests can check which answers came and in what order. playlist builds
 * an in-memory playlist from titles, save writes one to the file the manager reads, and loadSaved
 * reads that file back, which lets a test prepare the disk before opening the screen and inspect
 * it afterwards. Requests run synchronously, each on a fresh manager: queued ones through
 * Host.runPlaylistManager and built ones through handle; status reads the status the manager
 * records.
 */
package com.cyrevik.Adel_Ryyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PlaylistTest extends AppTestCase {
    /**
     * Requests are named PREFIX + "action." + name, and answers PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = "com.example.player.Audio23676.PlaylistManager.";
    /**
     * The FILENAME and STATUS extras are named under this prefix.
     */
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    /**
     * Holds broadcasts in arrival order and is never cleared, so indexes count from the first
     * answer after listen.
     */
    private final List<Intent> answers = new ArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // adding the default category lets answers that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    private String lastAnswer() {
        // Strips the prefix and "broadcast.", leaving the bare name such as "PLAYLIST_SAVED";
        // other checks do the same with PREFIX.length() + 10, where 10 is the length of
        // "broadcast.".
        return answers.get(answers.size() - 1).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    static Playlist playlist(String... titles) {
        // Every playlist from this helper shares this id, which the matches test relies on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio23676/playlist_232669_62321_23676",
                Audio23676.class.getName());
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Files are t0.wav, t1.wav and so on, all of asset type, and the titles fill both
            // title arrays.
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return expander.expand(files, titles, titles, types).build();
    }

    static File save(Playlist playlist) throws Exception {
        // mkdirs is needed because the files directory may not exist yet in a fresh test app.
        File file = Host.app().getFileStreamPath(Playlist.FILENAME);
        file.getParentFile().mkdirs();
        // Closing the stream before returning leaves a complete file for the manager or loadSaved
        // to read.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
        return file;
    }

    private static Playlist loadSaved() throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(Host.app(), Playlist.FILENAME);
        return new Playlist(store, Host.app());
    }

    private static Intent request(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, Host.app(), Audio23676_PlaylistManager.class);
        // A null filename leaves the extra out, which the failure test uses.
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static void handle(Intent intent) {
        // onHandleIntent runs on this thread, so the work is done before idle delivers its
        // broadcasts.
        Robolectric.buildService(Audio23676_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        Host.idle();
    }

    private static PlaylistStatus status() {
        return Audio23676_PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void withoutASavedPlaylistTheScreenBuildsItFromTheArraysAndSavesItOnLeaving() throws Exception {
        listen();
        ActivityController<Audio23676> controller = Host.screen();
        Audio23676 a = controller.get();
        RecyclerView list = a.findViewById(R.id.recycler);

        // With no saved file, the three array tracks show at once and no manager request is made.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, Host.runPlaylistManager());
        assertNull(ScreenTest.optionsMenu(a).findItem(R.id.refresh));

        controller.pause().stop().destroy();
        // Leaving the screen queues exactly one request, a save.
        assertEquals(1, Host.runPlaylistManager());
        assertEquals("PLAYLIST_SAVED", lastAnswer());
        String[] titles = a.getResources().getStringArray(R.array.Audio23676_track_titles);
        assertEquals(titles[2], loadSaved().getItem(2).title);

        // Host.screen builds new services, so the new screen cannot take the playlist from the old
        // service and must go through the manager.
        a = Host.screen().get();
        // answers[0] is the earlier PLAYLIST_SAVED, so index 1 is the first answer for this new
        // screen.
        assertEquals(2, Host.runPlaylistManager());
        assertEquals("PLAYLIST_LOADED", answers.get(1).getAction().substring(PREFIX.length() + 10));
        assertEquals(titles[1], ScreenTest.rowTitle((RecyclerView) a.findViewById(R.id.recycler), 1));
        assertNotNull(ScreenTest.optionsMenu(a).findItem(R.id.refresh));
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedShownAndSavedAgain() throws Exception {
        File file = save(playlist("Saved One", "Saved Two"));
        // The repeat-mode preference is committed before the screen opens, and the test expects it
        // in the file saved after the load.
        Host.app().getSharedPreferences("com.example.player.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        listen();

        Audio23676 a = Host.screen().get();
        // The manager has not run yet, so it loads a file that is one minute old, which still
        // counts as fresh; the later timestamp check proves the save rewrote it.
        file.setLastModified(System.currentTimeMillis() - 60000);
        assertEquals(2, Host.runPlaylistManager());

        assertEquals("PLAYLIST_SAVED", lastAnswer());
        assertEquals("PLAYLIST_LOADED", answers.get(0).getAction().substring(PREFIX.length() + 10));
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals("Saved Two", ScreenTest.rowTitle(list, 1));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loadSaved().repeatMode);
        assertTrue(file.lastModified() > System.currentTimeMillis() - 60000);
        assertNotNull(ScreenTest.optionsMenu(a).findItem(R.id.refresh));
    }

    @Test
    public void aStaleSavedPlaylistIsExpandedFromTheArraysAndSaved() throws Exception {
        File file = save(playlist("Old One"));
        // Backdating by 25 hours, 90,000,000 ms, makes the saved file stale.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        listen();

        Audio23676 a = Host.screen().get();
        assertEquals(2, Host.runPlaylistManager());

        // The first answer carries STALE in its STATUS extra, and the screen then holds the three
        // tracks expanded from the arrays.
        assertEquals(PlaylistStatus.STALE.name(), answers.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("PLAYLIST_EXPANDED", answers.get(1).getAction().substring(PREFIX.length() + 10));
        assertEquals(PlaylistStatus.SAVED, status());
        RecyclerView list = a.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(a.getResources().getStringArray(R.array.Audio23676_track_titles)[2], loadSaved().getItem(2).title);
    }

    @Test
    public void refreshExpandsAgainAndSaves() throws Exception {
        save(playlist("Saved One"));
        Audio23676 a = Host.screen().get();
        Host.runPlaylistManager();
        // Listening only after the first load keeps that load's answers out of answers.
        listen();

        // The item is taken from the toolbar's own menu, so its action-view state is the one the
        // screen shows.
        Menu menu = ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(a.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());

        // One request yields both answers, and the saved file then holds the three array tracks.
        assertEquals(1, Host.runPlaylistManager());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED", answers.get(0).getAction().substring(PREFIX.length() + 10));
        assertEquals("PLAYLIST_SAVED", lastAnswer());
        assertEquals(3, loadSaved().size());
    }

    @Test
    public void aRefreshThatEndsWhileTheScreenIsStoppedReachesThePlayer() throws Exception {
        save(playlist("Saved One"));
        ActivityController<Audio23676> c = Host.screen();
        Host.runPlaylistManager();
        Menu menu = ((Toolbar) c.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        c.get().onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The screen is stopped before the manager runs, so the result must reach the service
        // without a started screen.
        c.pause().stop();
        Host.runPlaylistManager();

        assertEquals(3, Host.audioService.getPlaylist().size());
    }

    @Test
    public void theManagerReportsEachFailure() {
        listen();
        handle(request("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastAnswer());

        // Without a filename, a load fails as an error rather than as not found.
        handle(request("LOAD", null));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR", lastAnswer());

        handle(request("SAVE", null));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR", lastAnswer());

        // With no current playlist there is nothing to expand; the answer carries ERROR_EXPANDING
        // in its STATUS extra.
        Audio23676_PlaylistManager.setCurrentPlaylist(null);
        handle(request("EXPAND", null));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), answers.get(answers.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelDuringALoadOrAnExpandEndsAsCancelled() throws Exception {
        save(playlist("Saved One"));
        Intent load = request("LOAD", Playlist.FILENAME);
        Audio23676_PlaylistManager manager = Robolectric.buildService(Audio23676_PlaylistManager.class, load).create().get();

        // The cancel is delivered to the same manager instance before its work runs, which is what
        // makes it apply to that request.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(load);

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // A cancel that comes before an expand starts its work is reported once, as a cancel
        Audio23676_PlaylistManager.setCurrentPlaylist(playlist("Saved One"));
        listen();
        Intent expand = request("EXPAND", null);
        manager = Robolectric.buildService(Audio23676_PlaylistManager.class, expand).create().get();
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(expand);
        Host.idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Exactly one answer arrives, so the cancel is not also reported as an expansion or an
        // error.
        assertEquals(1, answers.size());
    }

    @Test
    public void prevAndNextMoveTheCurrentTrackOfAPlaylistNotPlaying() {
        Host.bindServices();
        Playlist other = playlist("Other");
        // A different id keeps the service's playlist from matching the screen's own, so the
        // buttons move a playlist that is not playing.
        other.playlistId = "another";
        Host.audioService.setPlaylist(other);
        Audio23676 a = Host.open().get();
        RecyclerView list = a.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();

        a.findViewById(R.id.next).performClick();
        assertEquals(1, adapter.playlist.currentIndex());
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        // Two prevs from index 1 stop at 0 instead of wrapping.
        assertEquals(0, adapter.playlist.currentIndex());
    }

    @Test
    public void prevWithoutAPlaylistShowsTheNoPlaylistToast() throws Exception {
        save(playlist("Saved One"));
        // The saved file is read only once the manager runs, which this test never does, so the
        // screen has no playlist yet.
        Audio23676 a = Host.screen().get();

        a.findViewById(R.id.prev).performClick();
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", "b", "c");
        p.setIndex(2);
        // Repeat off: an automatic advance at the last of three tracks fails, and the index stays
        // at 2.
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One-track repeat replays index 2 on an automatic advance, while a manual advance still
        // moves on, wrapping from 2 to 0.
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setIndex(2);
        // All-track repeat wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.currentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist p = playlist("a", "b", "c", "d", "e");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Starts at the first shuffled index so that one pass covers the whole order.
        p.setIndex(p.shuffledItems.get(0));

        HashSet<Integer> seen = new HashSet<>();
        seen.add(p.currentIndex());
        while (p.advance(Playlist.AdvanceType.MANUAL)) assertTrue(seen.add(p.currentIndex()));
        assertEquals(5, seen.size());
        assertEquals(p.shuffledItems.get(4).intValue(), p.currentIndex());
    }

    @Test
    public void matchesComparesThePlaylistDefinition() {
        Playlist p = playlist("a");
        // Different items still match because both playlists share the helper's id; a changed id
        // or null does not match.
        assertTrue(p.matches(playlist("b", "c")));
        Playlist other = playlist("a");
        other.playlistId = "another";
        assertFalse(p.matches(other));
        assertFalse(p.matches(null));
    }

    @Test
    public void aStoreWrittenAndReadBackIsEqual() throws Exception {
        Playlist p = playlist("a", "b");
        // Extra fields and a shuffled order are set so the round trip covers more than titles.
        p.getItem(1).artist = "Artist";
        p.getItem(1).year = "1999";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.setIndex(1);
        save(p);

        Playlist q = loadSaved();
        assertEquals(p.items, q.items);
        assertEquals(p.shuffledItems, q.shuffledItems);
        assertEquals(p.created, q.created);
        assertEquals(1, q.currentIndex());
        assertTrue(p.matches(q));
        assertTrue(Playlist.hasSaved(Host.app()));
    }
}
