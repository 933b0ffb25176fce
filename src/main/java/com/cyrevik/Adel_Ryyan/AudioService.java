package com.cyrevik.Adel_Ryyan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Audio23676 binds to it, hands it its
 * playlist and starts it with the play, pause, stop, prev and next actions. The service reports
 * its state, position, title and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player states. Their names travel in the STATE extra of STATE_CHANGED.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.example.player.audio.action.";
    private static final String EXTRA_PREFIX = "com.example.player.extra.";
    private static final String BROADCAST_PREFIX = "com.example.player.broadcast.";

    /**
     * The running service, set in onCreate and cleared in onDestroy
     */
    private static volatile AudioService instance;

    /**
     * Type of the player that uses the service, sent with each state change
     */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;

    private Playlist playlist;

    /**
     * The track the player holds
     */
    private AudioItem currentItem;

    private PlayerState state = PlayerState.Stopped;

    /**
     * Set once the player has prepared the current track
     */
    private boolean prepared;

    /**
     * Set when the current track plays from a cached copy
     */
    private boolean fromCache;

    /**
     * Dictates whether the track starts playing once it is prepared
     */
    private boolean playOnLoad = true;

    /**
     * Id of a playlist being loaded for a play request, and the track to play from it
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // A track still preparing stays paused once it is ready
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                playOnLoad = false;
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) load(playlist.currentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL))
                load(playlist.currentIndex());
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        player.release();
        player = null;
        if (playlist != null) playlist.playerState = PlayerState.Stopped;

        super.onDestroy();
    }

    /**
     * Handles a play request. A PLAYLIST_ID the service's playlist doesn't match takes the
     * playlist manager's current playlist when that one matches; otherwise PLAYLIST_LOAD_INTENT
     * asks the manager to load it, and playlistLoaded plays the track once it arrives.
     *
     * @param intent The PLAY intent
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist current = Audio23676_PlaylistManager.getCurrentPlaylist();

            if (current == null || !playlistId.equals(current.playlistId)) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;

                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }

                return;
            }

            setPlaylist(current);
        }

        playTrack(index);
    }

    /**
     * Plays a track of the playlist. The track the player already holds is resumed rather than
     * started again; an invalid index plays the first track.
     *
     * @param index Index of the track
     */
    private void playTrack(int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) index = 0;
        if (!playlist.canPlay(index)) return;

        if (state != PlayerState.Stopped && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setIndex(index);
            playOnLoad = true;

            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            load(index);
        }
    }

    /**
     * Makes a track current and prepares it. It plays once prepared unless setPlayOnLoad(false)
     * or a pause comes first.
     *
     * @param index Index of the track
     */
    private void load(int index) {
        AudioItem item = playlist.getItem(index);

        playlist.setIndex(index);
        currentItem = item;
        prepared = false;
        fromCache = false;
        playOnLoad = true;
        pendingPlaylistId = null;

        player.reset();
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));

        try {
            if (item.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0 ?
                        playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A downloaded copy is played instead of the remote file
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                fromCache = cache != null && cache.isCached(item.url);
                player.setDataSource(fromCache ? cache.getFilePath(item.url) : item.url);
            }

            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * Stops the player and returns to 0:00
     */
    private void stop() {
        pendingPlaylistId = null;
        player.reset();
        prepared = false;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Stops and reports that the current track can't be played. The error follows the state,
     * so the screen shows it in place of the title that Stopped clears.
     */
    private void fail() {
        stop();
        send(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackTitle())));
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;

        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        if (playOnLoad) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * Goes on by the repeat and shuffle modes, or stops after the last track
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC))
            load(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is loaded.
     *
     * @param loaded The loaded playlist
     */
    static void playlistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is expanded.
     *
     * @param expanded The expanded playlist
     */
    static void playlistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * Lets the running service take the playlist on the main thread: it plays the track a play
     * request waits for, or, when its own playlist matches, keeps its current track in the new one.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;

        if (service == null || newPlaylist == null) return;

        service.handler.post(() -> {
            // The service may have been destroyed meanwhile
            if (service.player == null) return;

            if (newPlaylist.playlistId != null && newPlaylist.playlistId.equals(service.pendingPlaylistId)) {
                service.pendingPlaylistId = null;
                service.setPlaylist(newPlaylist);
                service.playTrack(service.pendingTrackIndex);
            } else if (newPlaylist.matches(service.playlist)) {
                for (int i = 0; service.currentItem != null && i < newPlaylist.size(); i++) {
                    if (AudioItem.isSameItem(service.currentItem, newPlaylist.getItem(i))) {
                        newPlaylist.setIndex(i);
                        break;
                    }
                }

                service.setPlaylist(newPlaylist);
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    /**
     * @param playOnLoad False to leave a track that is still preparing paused once it is ready
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /**
     * @return True while a track is preparing, playing or paused
     */
    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return The current track's title, or "" when there is none
     */
    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * @return True if the current track is played over the network, not from a cached file
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream() && !fromCache;
    }

    /**
     * @return The position in milliseconds, or -1 when no track is prepared
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The track length in milliseconds, or -1 when no track is prepared
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Moves the prepared track to a position and reports it with POSITION_CHANGED.
     *
     * @param position The position in milliseconds
     */
    public void seek(int position) {
        if (!prepared) return;

        player.seekTo(position);
        send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
