/*
 * Exercises the audio screen together with the bound AudioService under Robolectric: playback and
 * its timer, the transport buttons and menu, seeking, end-of-track repeat and shuffle handling,
 * reopening, sharing, playback errors and the hand-over of a loaded playlist. setUp builds the
 * screen through Host.screen, and every action helper ends in run, which hands the screen's start
 * requests to Host.audioService and then moves the main looper's clock forward. Assertions read
 * both the visible views and the service's own state, so each test checks that the two agree. Only
 * setUp and reopen assign controller and a, and they always replace both together.
 */
package com.cyrevik.Adel_Ryyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioServiceTest extends AppTestCase {
    private ActivityController<Audio23676> controller;
    private Audio23676 a;
    /**
     * Counts start commands across run and the direct onStartCommand call, so each delivery gets a
     * new id, starting at 1.
     */
    private int startId;

    @Before
    public void setUp() {
        // The host's part: every track lasts 10 s and takes 100 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Host.screen binds the services before it opens the screen, so the screen is created with
        // Host.audioService already bound.
        controller = Host.screen();
        a = controller.get();
    }

    /**
     * Hands the intents started for AudioService to it, as the system would, then lets time pass.
     */
    private void run(long ms) {
        // Idling first drains the work the click posted, so any start requests it queued are in
        // the list before the list is read.
        Host.idle();
        Intent intent;
        // Each call pops one started intent; intents for other components are consumed here and
        // dropped, so a later Host.runPlaylistManager no longer sees them.
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                Host.audioService.onStartCommand(intent, 0, ++startId);
            // Idles after each delivery because handling a command can post work or start further
            // services, which the loop then picks up.
            Host.idle();
        }
        // Advances the clock by ms and runs every task due by then; run(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The 100 ms covers the 100 ms preparation set in setUp, so playback has begun when tap
        // returns.
        run(100);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        run(0);
    }

    private void menu(int id) {
        // Calls the handler with the item from the inflated options menu instead of clicking
        // through the toolbar.
        a.onOptionsItemSelected(ScreenTest.optionsMenu(a).findItem(id));
        run(0);
    }

    private String text(int id) {
        return ScreenTest.text(a, id);
    }

    private boolean shows(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void reopen() {
        // The service is not rebuilt, so the new screen must read track, position and state back
        // from Host.audioService.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio23676.class, Host.app().getPackageManager()
                .getLaunchIntentForPackage(Host.app().getPackageName())).setup().visible();
        a = controller.get();
        run(0);
    }

    private String shared() {
        menu(R.id.share);
        // Pops the activity that the share item started; the shared text comes from its
        // EXTRA_TEXT.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingATrackPlaysItAndTheTimeMoves() {
        tap(1);

        assertTrue(Host.audioService.isPlaying());
        assertEquals("Middle Tone", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // The 10000 ms duration from setUp shows as minutes and seconds, "0:10".
        assertEquals("0:10", text(R.id.time_total));

        run(1000);
        assertEquals("0:01", text(R.id.time_current));
        // Drawing frames moves Robolectric's clock on a little
        assertEquals(1000, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress(), 100);
        run(1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesAndStopReturnsToZero() {
        tap(0);
        run(2000);

        // The position is taken right after the pause so the later checks can prove it stays
        // frozen.
        click(R.id.pause);
        int position = Host.audioService.getPosition();
        assertTrue(shows(R.id.play));
        run(600);
        // 600 ms after the pause the current time is hidden, which is the blink of a paused
        // player.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        run(3000);
        assertEquals(position, Host.audioService.getPosition());

        click(R.id.play);
        assertTrue(shows(R.id.pause));
        assertTrue(shows(R.id.time_current));
        run(1000);
        // Resuming adds the second that passed; the 100 ms slack allows for the clock drift from
        // drawing frames.
        assertEquals(position + 1000, Host.audioService.getPosition(), 100);

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, Host.audioService.getState());
        // A stopped player reports position -1 while the screen shows "0:00".
        assertEquals(-1, Host.audioService.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        tap(0);

        click(R.id.next);
        // Gives the next track its 100 ms to prepare before the title and play state are checked.
        run(100);
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals(1, Host.audioService.getPlaylist().currentIndex());
        assertTrue(Host.audioService.isPlaying());

        click(R.id.prev);
        run(100);
        assertEquals("Low Tone", text(R.id.track_title));
        assertTrue(Host.audioService.isPlaying());
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would; progress is in
        // milliseconds, so 6000 shows as "0:06".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        run(0);

        assertEquals(6000, Host.audioService.getPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheRepeatAndShuffleModesDecideWhatPlays() {
        // Off: the last track ends the play
        tap(2);
        // 10500 ms passes the 10000 ms end of the last track, so the end handling runs within this
        // call.
        run(10500);
        assertEquals(AudioService.PlayerState.Stopped, Host.audioService.getState());
        assertTrue(shows(R.id.play));

        // One track: it plays again
        click(R.id.indicator_repeat);
        tap(1);
        run(10500);
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Middle Tone", text(R.id.track_title));
        // The run passes the end by only about 500 ms, so a restarted track sits under one second.
        assertTrue(Host.audioService.getPosition() < 1000);

        // All tracks: the last one goes on with the first
        click(R.id.indicator_repeat);
        tap(2);
        run(10500);
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Low Tone", text(R.id.track_title));

        // Shuffle: the shuffled order
        click(R.id.indicator_shuffle);
        Playlist playlist = Host.audioService.getPlaylist();
        // tap takes a row number and shuffledItems holds item indexes, so this taps the row of the
        // first shuffled index.
        tap(playlist.shuffledItems.get(0));
        run(10500);
        // After that track ends, the player moves to the second entry of the shuffled order rather
        // than to the next row.
        assertEquals((int) playlist.shuffledItems.get(1), playlist.currentIndex());
        assertEquals(playlist.getCurrentItem().title, text(R.id.track_title));
    }

    @Test
    public void reopeningTheScreenShowsThePlayerAtOnce() {
        tap(1);
        run(3000);

        // Three seconds in, so the new screen must show "0:03" at once, without waiting for a
        // tick.
        reopen();
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shows(R.id.pause));

        click(R.id.pause);
        reopen();
        assertTrue(shows(R.id.play));
        assertEquals("0:03", text(R.id.time_current));
        // The new screen picks up the paused state and blinks the time as the old one did.
        run(600);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shareOffersThePlayingTrackElseTheCurrentItem() {
        tap(1);
        assertEquals("Listening to Middle Tone", shared());

        // A stream adds its URL
        AudioItem item = Host.audioService.getPlaylist().getItem(0);
        // The item is changed in place on the service's playlist, so the next tap plays it as a
        // URL.
        item.type = AudioItem.Type.URL;
        item.url = "http://127.0.0.1/live";
        tap(0);
        assertTrue(Host.audioService.isStreaming());
        assertEquals("Listening to Low Tone http://127.0.0.1/live", shared());

        // After the stop, share falls back to the current item and reads its fields at the moment
        // of sharing, which the renamed title shows.
        menu(R.id.stop);
        item.title = "Current";
        assertEquals("Listening to Current http://127.0.0.1/live", shared());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAsTitle() {
        // The player reports an error while playing
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
            // The player's error is scheduled 500 ms into the track, inside the following 1000 ms
            // run.
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tap(1);
        run(1000);
        assertEquals(AudioService.PlayerState.Stopped, Host.audioService.getState());
        assertEquals("Unable to play Middle Tone", text(R.id.track_title));
        assertTrue(shows(R.id.play));

        // The file can't be opened
        AudioItem item = Host.audioService.getPlaylist().getItem(0);
        item.type = AudioItem.Type.FILE;
        item.url = "/missing.wav";
        // Makes setting this file as the data source throw, so the failure comes before any
        // playback starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.url), new IOException("missing"));
        tap(0);
        assertEquals(AudioService.PlayerState.Stopped, Host.audioService.getState());
        assertEquals("Unable to play Low Tone", text(R.id.track_title));
    }

    /**
     * The playlist manager hands a loaded playlist over from its worker thread.
     */
    private void load(String id, String... files) throws InterruptedException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, Audio23676.class.getName());
        // The file names are passed as titles too, which is why a track from this helper is titled
        // by its file name.
        expander.setSources(files, files, null, new String[]{"asset", "asset"});
        Playlist loaded = expander.build();
        // The hand-over is made off the main thread; join and then run(100) let the service take
        // the playlist before assertSame checks it.
        Thread worker = new Thread(() -> AudioService.playlistLoaded(loaded));
        worker.start();
        worker.join();
        run(100);
        assertSame(loaded, Host.audioService.getPlaylist());
    }

    @Test
    public void aLoadedPlaylistIsTakenOverKeepingTheTrackOrPlayingTheAwaitedOne() throws Exception {
        tap(1);
        // The playlist id is the same as the playing one's, so the service keeps index 1 and goes
        // on playing.
        load(Host.audioService.getPlaylist().playlistId, "tone_low.wav", "tone_mid.wav");
        assertEquals(1, Host.audioService.getPlaylist().currentIndex());
        assertTrue(Host.audioService.isPlaying());

        // A play request for a playlist the service lacks has it loaded and waits for it
        Intent play = new Intent(Host.audioService.getPlayAction(), null, Host.app(), AudioService.class)
                .putExtra("com.example.player.extra.TRACK_INDEX", 1)
                .putExtra("com.example.player.extra.PLAYLIST_ID", "other")
                .putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 1,
                        Audio23676_PlaylistManager.createLoadIntent(Host.app(), "other.json"), PendingIntent.FLAG_IMMUTABLE));
        // The service lacks playlist "other", so it fires the pending load intent and keeps the
        // old track until the load arrives.
        Host.audioService.onStartCommand(play, 0, ++startId);
        // Pops the load request so that later runs do not see it.
        assertTrue(shadowOf(Host.app()).getNextStartedService().getAction().endsWith("action.LOAD"));
        assertEquals("Middle Tone", Host.audioService.getTrackTitle());

        load("other", "tone_mid.wav", "tone_low.wav");
        // The request asked for index 1, which in the "other" playlist is tone_low.wav, titled by
        // its file name.
        assertEquals("tone_low.wav", Host.audioService.getTrackTitle());
        assertTrue(Host.audioService.isPlaying());
    }
}
