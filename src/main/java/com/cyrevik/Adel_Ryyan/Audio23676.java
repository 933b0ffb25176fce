package com.cyrevik.Adel_Ryyan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Player screen for one playlist. It binds to AudioService, keeps its playlist in step with the
 * service's, and exchanges intents and local broadcasts with Audio23676_PlaylistManager. Dialog 2
 * is track info and dialog 3 is the fetch spinner. Request code 50 returns from the write-settings
 * screen.
 */
public class Audio23676 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean analyticsEnabled = true;

    /**
     * Lightweight helper for theme support
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    //  ===========================================================================
    //  Private fields
    //  ===========================================================================

    /**
     * The position of the current activity within the array of activities
     */
    int activityIndex = -1;

    /**
     * Background color of the music controls
     */
    private int accentColor;

    /**
     * Request code used by a permissions request
     */
    private int pendingRequestCode = -1;

    /**
     * Index of the track used by a pending permissions request
     */
    private int pendingTrackIndex = -1;

    /**
     * The type of stream to use
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * A toast notification
     */
    private Toast toast = null;

    /**
     * The ARGB color used for the music controls
     */
    private int primaryColor = -536870913;

    /**
     * The ARGB color used for inactive shuffle and repeat indicators
     */
    private int secondaryColor = -536870913;

    /**
     * Dictates whether the service is bound
     */
    private boolean serviceBound = false;

    /**
     * Dictates whether the service is in the process of binding
     */
    private boolean serviceBinding = false;

    /**
     * Dictates whether ringtone actions are available
     */
    private boolean allowRingtone = true;

    /**
     * Dictates whether notification actions are available
     */
    private boolean allowNotification = true;

    /**
     * Dictates whether alarm sound actions are available
     */
    private boolean allowAlarm = true;

    /**
     * Dictates whether share actions are available
     */
    private boolean allowShare = true;

    /**
     * Dictates whether the share action is shown in the action bar
     */
    private boolean showShareAction = true;

    /**
     * Set while the activity is being retained across a configuration change
     */
    private boolean retainingConfig;

    /**
     * Dictates whether playlist manager is expandable or savable
     */
    private boolean playlistExpandable;

    /**
     * Dictates whether a resume operation is pending.
     * The first track should play once the service is ready.
     */
    private boolean resumePending;

    /**
     * The service response receiver
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reference to the local broadcast manager
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * The RecyclerView used to display the playlist
     */
    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * The play button
     */
    private ImageButton playButton;

    /**
     * The pause button
     */
    private ImageButton pauseButton;

    /**
     * The seekbar
     */
    private SeekBar seekBar;

    /**
     * The current track title
     */
    private TextView trackTitleView;

    /**
     * The current time string (elapsed time)
     */
    private TextView currentTimeView;

    /**
     * The total time string (duration)
     */
    private TextView totalTimeView;

    /**
     * The status text is stored here so it can be retained when switching orientations
     */
    private String statusText;

    /**
     * A callback for cache service events
     */
    private CacheEventListener cacheListener;

    /**
     * The audio service
     */
    private AudioService audioService;

    /**
     * Dictates whether the audio cache service is bound
     */
    private boolean cacheBound;

    /**
     * The audio cache service. Only available when connected to the service.
     *
     * @see #cacheBound
     */
    private AudioCacheService audioCacheService;

    private CacheSyncTask cacheSyncTask;

    /**
     * The track info dialog view
     */
    private View trackInfoView;

    /**
     * The vertical scroll position within the track info dialog
     */
    int trackInfoScrollY;

    /**
     * The cached title for track info dialog
     */
    String trackInfoTitle;

    /**
     * The cached album name for track info dialog
     */
    String trackInfoAlbum;

    /**
     * The cached artist name for track info dialog
     */
    String trackInfoArtist;

    /**
     * The cached year for track info dialog
     */
    String trackInfoYear;

    /**
     * Stream status text for track info dialog
     */
    String trackInfoShoutcast;

    /**
     * The cached short description for track info dialog
     */
    String trackInfoDescription;

    /**
     * Dictates whether track info dialog is being shown
     */
    boolean showingTrackInfo;

    /**
     * A track info task waiting for a dialog reference
     */
    AudioItem pendingTrackItem;

    /**
     * Reference to the current track info task (null if not executing)
     */
    TrackInfoTask trackInfoTask;

    /**
     * The source URL whose stream status could not be read last time
     */
    volatile String lastSourceUrl;

    /**
     * The file name of the last track whose loading failed
     */
    String lastErrorFileName;

    /**
     * Updates the seekbar and elapsed time once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-posts itself every 1000 ms only while the service reports playing, so the loop
            // ends on its own after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Dictates whether the refresh action should display an animated progress indicator
     */
    private boolean startProgressWhenReady;

    /**
     * Dictates whether the toolbar needs a refresh action
     */
    private boolean needRefreshAction;

    /**
     * Reference to the refresh MenuItem (null if not available)
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the elapsed time is shown on the next blink
     */
    private boolean blinkVisible = false;

    /**
     * Handler used for synchronizing actions with the main thread
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation
     */
    private int displayRotation = -1;

    /**
     * Index of track that playlist should start
     */
    private int autoPlayTrack = -1;

    /**
     * The playlist for the activity
     */
    private Playlist playlist;

    /**
     * A helper class for blinking the elapsed time TextView
     * while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A ServiceConnection subclass for binding to and unbinding from the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        final public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The rest of this callback checks audioService for null before using it. Only the
            // bound flag is set unconditionally.
            audioService = (AudioService) ((ServiceBinder) rawBinder).service.get();

            serviceBound = true;

            // Initialize UI
            refreshPlaybackUi();

            // Start blinking if playback is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is treated like no playlist, and the activity's
                // playlist is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a mismatch the service keeps its own playlist, and the activity's
                    // playlist is not handed over here.
                    if (playlist.matches(servicePlaylist)) {
                        // Activity's playlist is the same playlist, but might have different track index
                        // Make activity's playlist the same as service's
                        playlist = servicePlaylist;

                        // Set the service player type to the activity's player type
                        audioService.playerType = 0;

                        // Tell the service not to play after preparing the current track
                        audioService.setPlayOnLoad(false);

                        // Ensure the adapter has a reference to the same playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Service has no playlist, so give it the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                }

                // If a play is pending, start the requested track
                if (autoPlayTrack >= 0) {
                    // A requested track takes precedence over a pending resume, and both are
                    // cleared so the play starts once. When playlist is still null, both stay set,
                    // and refreshPlaylistView acts on them once a playlist arrives.
                    Audio23676.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    //  Automatically play first track
                    Audio23676.this.playTrackAt(0);
                    resumePending = false;
                }
            }

            // Update the shuffle and repeat icons
            updateShuffleIcon(Audio23676.this.getShuffleMode());
            updateRepeatIcon(Audio23676.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection for binding to the cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).service.get();

            cacheBound = true;

            AudioCacheService cacheService = Audio23676.this.audioCacheService;

            // Points the cache service at audio_cache.dat. With no map loaded, that file is opened
            // directly. If another named file is active, its map is registered and saved before
            // the switch so its entries are kept. With no current file name, setCurrentFile is
            // called with true.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap == null) {
                    cacheService.setCurrentFile("audio_cache.dat", false);

                } else if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                        AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cacheMap);
                        cacheService.save(cacheService.currentFilename);
                        cacheService.setCurrentFile("audio_cache.dat", false);
                    } else {
                        cacheService.setCurrentFile("audio_cache.dat", true);
                    }
                }
            }

            // Start the AudioCacheLoader to merge the activity cache into the active cache
            // and delete it.

            // The per-activity cache file is merged into the active one and deleted by
            // AudioCacheLoader. This is skipped when the file is already marked not found or is
            // itself the active file.
            if ("Audio23676_cache.dat".length() > 0 &&
                    !AudioCacheService.isMarkedNotFound(cacheService, "Audio23676_cache.dat") &&
                    !"Audio23676_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", "Audio23676_cache.dat");
                intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Bring the cache states of the playlist items in line with storage and the player
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache callback is dropped together with the connection.
            cacheListener = null;
        }
    };

    /**
     * Starts the task that brings the cache states of the playlist items in line with storage and
     * the player
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Construct a share string in the format
     * "<title> (<artist>, <album>, <year>) <stream url>"
     *
     * @param item The track item
     * @return The formatted "listening to" string
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
        // For a stream, a space and the URL follow. The result goes through the listening_to
        // format, and an empty headline gives an empty result.
        String headline = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append metadata if available
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        // Append artist
                        title += artist;

                        // Join album and year with ", "
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else {
                        // No artist, append album and year as appropriate
                        if (hasAlbum) {
                            // Append album name
                            title += album;

                            // Append year separated by a comma
                            if (hasYear) title += ", " + year;
                        } else {
                            // No artist or album, but maybe we only have year
                            if (hasYear) title += year;
                        }
                    }

                    title += ")";
                }

                // If the item is a stream, append the stream URL
                if (item.isStream()) {
                    String url = item.url;

                    // Append space unless it's an empty string
                    if (title.length() > 0) title += " ";

                    // Append the URL
                    title += url;
                }

                // Set the headline
                headline = title;
            } else {
                // Without a title only the URL is used. A null or empty URL leaves the headline
                // empty.
                String url = item.url;

                if (url != null && url.length() > 0) {
                    headline = item.url;
                }
            }
        }

        return headline.length() > 0 ? getString(R.string.listening_to, headline) : "";
    }

    /**
     * A BroadcastReceiver subclass for AudioCacheService events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist items in line with storage contents and the player
     */
    class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute(), because no constructor sets it. doInBackground reads
         * the activity's playlist and service fields from the worker thread.
         */
        Audio23676 activity;

        @Override
        final protected Object doInBackground(Object... params) {
            // Decides whether onPostExecute redraws the list. Only real status or flag changes set
            // it.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // Read-only media still counts as available, because this task only checks whether
                // cached files exist.
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(mediaState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                boolean cacheEnabled = PrefsHelper.isCacheEnabled();

                // With the audio service present, PLAYING and STREAMING states are also reconciled
                // against the player. Without it, the branch below only reconciles cache entries
                // with storage.
                if (activity.audioService != null) {
                    boolean playlistMatched = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem item = playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.none();

                    // Look for discrepancies between cache status and storage contents
                    int trackCount = activity.playlist.size();

                    // Cancellation is checked once per track, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String path = trackItem.url;

                            // URLs are normalized and compared ignoring case, so two spellings of
                            // one source both count as the player item.
                            boolean isPlayerItem = item != null && (trackItem.url != null && item.url != null) &&
                                    AudioItem.normalizeUrl(trackItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(item.url));

                            if (activity.audioCacheService.hasItem(path)) {
                                // We have a cache item. Is it in an offline state?
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                // An offline item whose file is gone loses the offline flag. A
                                // DOWNLOADED item gains the flag when its file exists and drops to
                                // NONE when it does not. Unmounted storage counts as a missing
                                // file.
                                if (cacheItem.offline) {
                                    // It's an offline item. Is it missing its file?
                                    boolean exists = mediaAvailable && isCacheFileExisting(activity, cacheItem.filePath);

                                    if (!exists) {
                                        // It's missing its file. Remove the offline flag.
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // It's not offline. Is it marked as downloaded?
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // It's marked as downloaded. Is it missing its file?
                                        boolean exists = mediaAvailable && isCacheFileExisting(activity, cacheItem.filePath);

                                        if (exists) {
                                            // File exists. Mark it as an offline cache item.
                                            activity.audioCacheService.setItemFlag(path, true);
                                        } else {
                                            // File does not exist. Reset status to none.
                                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Re-queue queued items while the cache is enabled. If the item is
                                // playing, but it isn't the player item, mark it as stopped.

                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued items are queued again only while caching is enabled, and
                                // only if they are cacheable and not live. PLAYING or STREAMING
                                // belongs to the player item alone; any other item in those states
                                // is set to STOPPED.
                                if (cacheEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        activity.audioCacheService.downloadIfMissing(trackItem.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistMatched || !isPlayerItem)) {
                                    // The player isn't using this item. Mark it as stopped.
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // If item is the current player item, ensure cache state is in sync
                            if (playlistMatched && isPlayerItem) {
                                // The player item's status follows the service: playing gives
                                // STREAMING or PLAYING, and paused gives PAUSED. In any other
                                // service state, continue skips the item without marking a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service no item can be the player item, so only offline flags
                    // and DOWNLOADED states are brought in line with storage.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String path = item.url;

                            // Fix discrepancies between cache status and storage contents
                            if (activity.audioCacheService.hasItem(path)) {
                                // We have a cache item. Is it in an offline state?
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);

                                if (cacheItem.offline) {
                                    // It's an offline item. Is it missing its file?
                                    boolean exists = mediaAvailable && isCacheFileExisting(activity, cacheItem.filePath);

                                    if (!exists) {
                                        // It's missing its file. Remove the offline flag.
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // It's not offline. Is it marked as downloaded?
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // It's marked as downloaded. Is it missing its file?
                                        boolean exists = mediaAvailable && isCacheFileExisting(activity, cacheItem.filePath);

                                        if (exists) {
                                            // File exists. Mark it as an offline cache item.
                                            activity.audioCacheService.setItemFlag(path, true);
                                        } else {
                                            // File does not exist. Reset status to none.
                                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task never touches the list, even if it already changed cache entries.
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected void onCancelled() {
            // Do nothing
        }
    }

    /**
     * Checks whether the cached file of an item exists in storage
     *
     * @param activity The activity holding the cache service
     * @param path The cache path of the item
     * @return True if the file exists
     */
    private static boolean isCacheFileExisting(Audio23676 activity, String path) {
        // A null or empty path, or a missing cache service, counts as no file. The stored path is
        // resolved through getFilePath before the existence check.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A BroadcastReceiver subclass that will receive AudioService events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If activity's playlist isn't the current playlist, ignore the event
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                String rawState = intent.getStringExtra("com.example.player.extra.STATE");
                // The STATE extra must hold the exact name of a PlayerState constant. Enum.valueOf
                // throws IllegalArgumentException for any other name and NullPointerException for
                // null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(rawState);

                // Update UI according to new state
                switch (state) {
                    // Preparing already shows the pause button and resets the progress for the new
                    // track.
                    case Preparing:
                        // Update UI
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // stopBlinking only ends the pause blink and makes the time visible
                        // again. refreshPlaybackUi is what restarts the once-a-second progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // The blink keeps running until a later state calls stopBlinking.
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update lists item states
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. While the service is stopped, other text
                // is replaced by a blank unless the title already shows no-track, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.example.player.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.player.broadcast.ERROR".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) setTrackTitle(nowPlayingText);
            }
        }
    }

    /**
     * A BroadcastReceiver subclass that will receive PlaylistManager events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatched is taken before the playlist field is replaced, so it compares
                // the service with the playlist shown until now. A service on an unrelated
                // playlist keeps it.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playlistMatched;

                // The service only gets the new playlist if it has none
                // or is already using the activity's playlist.

                playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Retain repeat and shuffle modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio23676_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Set the activity's playlist reference to the loaded one
                    playlist = loadedPlaylist;
                    // Modes come from the preferences, not from the loaded playlist, so the user's
                    // current choice wins over what was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (cacheBound) startCacheSync();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist to storage
                    savePlaylist();

                    if (playlistMatched) {
                        // Set the playlist in the service
                        audioService.setPlaylist(playlist);

                        // Set the service player type to this activity's player type
                        audioService.playerType = 0;
                    }

                    // Update the UI
                    refreshPlaybackUi();

                    // Start blinking as needed
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();
            } else if ("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playlistMatched;

                // The service only gets the new playlist if it has none
                // or is already using the activity's playlist.

                playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Retain repeat and shuffle modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio23676_PlaylistManager.getCurrentPlaylist();

                // The refresh spinner below is stopped even when no expanded playlist is
                // available.
                if (expandedPlaylist != null) {
                    // Set the activity's playlist reference to the expanded one
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (cacheBound) startCacheSync();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Nothing is saved in this branch. expandPlaylist asks the manager to save
                    // after expanding.
                    if (playlistMatched) {
                        // Set the playlist in the service
                        audioService.setPlaylist(playlist);

                        // Set the service player type to this activity's player type
                        audioService.playerType = 0;
                    }
                }

                // Stop animating action
                stopRefreshSpin();
            } else if ("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing yet
            } else if ("com.example.player.Audio23676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Same rule as for player states: the STATUS extra must name a PlaylistStatus
                    // constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Only an expansion error ends the spinner that expandPlaylist
                            // started. Load and save errors leave the UI unchanged.
                            stopRefreshSpin();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A BroadcastReceiver subclass that will receive notifications from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing
            } else if ("com.example.player.SetRingtoneService.ERROR".equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the track the service is on.
     *
     * @param newPlaylist The loaded or expanded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service and tries to keep the service on the track it is
        // already playing. When the service has no playlist yet, newPlaylist is passed on
        // unchanged and no index is carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // Both callers assign newPlaylist to the playlist field before calling. This
                // comparison is therefore between the new playlist and the service's playlist,
                // field by field, unless they are the same instance.
                Playlist current = playlist;
                boolean samePlaylist = true;

                // Compare the activity's playlist with the service's field by field
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.created, current.created)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // When the playlists differ, the service is left alone unless its playlist matches
                // the new one. A service playing some other playlist keeps it, and the early
                // return skips the handover below.
                if (!samePlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first with equals(), then by a case-insensitive URL match.
                    int index = servicePlaylist.currentIndex();

                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            // Look for the same item first, then for the same source URL
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String url = currentItem.url;

                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 (no current item, or no match found) fails this check, so the
                    // new playlist keeps the index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setIndex(index);
                    }
                }

                // The player state is copied only when the service had a playlist to take it from.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached for equal playlists and for matched ones. The early return above is the only
            // path that leaves the service's playlist in place.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound once
     * writing to external storage is permitted.
     *
     * @param requestCode Request code for tracking response.
     * @param trackIndex Index of the selected track.
     */
    private void saveTrackWithPermission(int requestCode, final int trackIndex) {
        // Save parameters so we can resend after request
        pendingRequestCode = requestCode;
        // The request and track are stored because the permission callback receives only the
        // request code.
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first. Declining or cancelling it drops the pending
                // request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio23676.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // The negative button shares this listener, so declining ends
                                    // up here.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending parameters
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handle results from our permission requests
     *
     * @param requestCode  Code identifying the permission request
     * @param permissions  List of permissions requested
     * @param grantResults List of grant results for checking which were granted
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is read, since each request asks for
                // WRITE_EXTERNAL_STORAGE alone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the track stored before the request was made.
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            // Other codes go to super, but the pending values below are still cleared for them.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear pending parameters
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge Number of milliseconds after which a saved
     *               playlist should be considered stale.
     */
    private void loadPlaylist(long maxAge) {
        // Results arrive as PlaylistManagerReceiver broadcasts. The file name must match the one
        // used by savePlaylist and expandPlaylist.
        Intent intent = new Intent("com.example.player.Audio23676.PlaylistManager.action.LOAD", null, this, Audio23676_PlaylistManager.class);

        // Set the filename the playlist is saved in
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
                "Audio23676_playlist.json");

        // Set the maxAge to check for stale data
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog for an item on the UI thread
     *
     * @param item Reference to an AudioItem instance
     * @param metadata Stream metadata, possibly empty
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clear task reference
        trackInfoTask = null;
        // Cleared first so the spinner's cancel listener no longer cancels a task that has already
        // delivered its result.
        pendingTrackItem = null;

        if (handler != null) {
            // Callbacks may arrive off the main thread. The dialog work is posted to the handler
            // created with the activity, so it runs on that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the spinner dialog if it's showing
                    removeDialog(3);

                    // Metadata counts as empty only when it is null or the very instance returned
                    // by TrackMetadata.empty(), because the comparison is by identity.
                    String description;
                    String subtitle = "";

                    // Set up the track title and subtitle
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // Use the track title as the only string
                        description = item.title;
                    } else {
                        // Title and stream status are joined with the platform line separator. A
                        // streamStatus other than 0 selects the online text.
                        String newLine = System.getProperty("line.separator");

                        // Set up the title
                        description = metadata.getTitle().length() > 0 ?
                                item.title + newLine + newLine + metadata.getTitle() : item.title;

                        // Build the stream subtitle; only a live item has one
                        if (item.type.isLive()) subtitle = "" +
                                getString(metadata.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    // Cache the title
                    trackInfoTitle = description;
                    trackInfoShoutcast = subtitle;

                    // Artist, album and year are cleared so onPrepareDialog hides those rows for
                    // this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Cache the description
                    trackInfoDescription = item.description;

                    // Reset the scroll position
                    trackInfoScrollY = 0;

                    // Indicate that track info is showing
                    showingTrackInfo = true;

                    // Show track info dialog
                    showDialog(2);

                    isNewSource(item.url);
                }
            });
        }
    }

    /**
     * Shows the track info of an item with the metadata of a loaded track, as showTrackInfo does.
     */
    static void showLoadedTrackInfo(Audio23676 audio, AudioItem item, TrackResult result) {
        audio.showTrackInfo(item, result != null ? result.metadata : null);
    }

    /**
     * Resets the track info scroll position
     */
    static void resetTrackInfoScroll(Audio23676 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Clears the track info task reference
     */
    static void clearTrackInfoTask(Audio23676 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Clears the track item waiting for its info
     */
    static void clearPendingTrackItem(Audio23676 audio) {
        audio.pendingTrackItem = null;
    }

    /**
     * Sets the playlist shuffle mode and the corresponding toolbar/menu item states
     *
     * @param mode The desired shuffle mode
     * @param message Optional toast message
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Cache new shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The activity's playlist is shuffled first so its order can be copied to the
            // service's playlist below.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflerCopied = false;

                if (playlist != null) {
                    Playlist activityPlaylist = playlist;

                    if (activityPlaylist != null && activityPlaylist.shuffledItems != null) {
                        // The order is copied only when its size equals the service playlist's
                        // size, or that playlist is empty. Otherwise the service shuffles on its
                        // own and the two orders may differ.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                activityPlaylist.shuffledItems.size() == servicePlaylist.items.size()) {
                            servicePlaylist.shuffledItems = new ArrayList<>(activityPlaylist.shuffledItems);
                            shufflerCopied = true;
                        }
                    }
                }

                if (!shufflerCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle mode menu/button
        updateShuffleIcon(mode);

        // Persist the mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored under the key getShuffleMode reads. The shuffle toggle in onClick depends
                // on this value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display an optional toast message
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Updates the toolbar/menu items for the playlist shuffle mode
     *
     * @param mode The shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // SHUFFLE only recolors the button and keeps the drawable already set.
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the playlist repeat mode and the corresponding toolbar/menu item states
     *
     * @param mode The desired repeat mode
     * @param message Optional toast message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // If service is available, set its repeat mode
        if (audioService != null) audioService.setRepeatMode(mode);

        // Cache new repeat mode
        if (playlist != null) playlist.repeatMode = mode;

        // Update the repeat mode menu/button
        updateRepeatIcon(mode);

        // Persist the mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display an optional toast message
        if (message != null && message.length() > 0) showToast(message);
    }


    /**
     * Updates the toolbar/menu items for the playlist repeat mode
     *
     * @param mode The repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves the current playlist to storage
     */
    private void savePlaylist() {
        // The manager takes the playlist from its static current-playlist slot, so the slot is
        // filled before the service starts.
        Intent intent = new Intent("com.example.player.Audio23676.PlaylistManager.action.SAVE", null, this, Audio23676_PlaylistManager.class);

        // Set the filename where playlist should be saved
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
                "Audio23676_playlist.json");

        // Set the playlist to save
        Audio23676_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Displays a dialog asking the user to enable a system permission
     *
     * @param message The message to show
     * @param onClickListener Reference to the click listener
     * @param onCancelListener Reference to the cancellation listener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);

        // The cancel button uses the same click listener
        // Both buttons call onClickListener, so callers tell them apart by the which argument.
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing Dictates whether the player service is currently playing or not.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // A playing service counts only while it plays this activity's playlist; otherwise the
        // play button shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // Show the play button unless playing this playlist
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        // Show the pause button only while playing this playlist
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks whether a URL differs from the last source whose stream status could not be read.
     *
     * @param url The new source URL
     * @return True if the URL is a new source. False if not.
     */
    private boolean isNewSource(String url) {
        // Returns false for null and for the URL whose stream status could not be read last time.
        // Any other URL counts as new.
        if (url == null || url.equals(lastSourceUrl)) return false;
        return true;
    }

    /**
     * Requests the WRITE_SETTINGS permission. The onActivityResult callback
     * resends the request when the permission has been granted.
     *
     * @param requestCode Request code of the pending action
     * @param trackIndex Index of the selected track
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for the package named in the URI. The
                                // outcome comes back to onActivityResult with request code 50.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Activity callback for intent results
     *
     * @param requestCode Request code for identifying the request
     * @param resultCode Result code indicating the nature of the result
     * @param data Intent object containing any returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not used; the permission is checked again directly. When it
                // is granted, the stored request moves on to the storage permission step.
                if (canWriteSettings()) {
                    // Continue any pending request
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    // Clear the pending request parameters
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a toast message
     *
     * @param message The message to display
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text on screen instead of queuing
            // another toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the specified color to the music controls. If the
     * color is -1, the color is taken from the toolbar theme.
     *
     * @param color The desired color
     */
    private void applyThemeColors(int color) {
        int themeResId;

        // -1 is also opaque white as an ARGB int, so white cannot be passed directly; -1 selects
        // the toolbar theme color. With no toolbar theme, primaryColor keeps its previous value.
        if (color == -1) {
            themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFromResource(this, themeResId));
                primaryColor = color;
            }
        } else {
            // Set the new primary color
            primaryColor = color;
        }

        // The secondary color defaults to the primary one and is derived from the toolbar theme
        // when one exists.
        secondaryColor = primaryColor;

        themeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeFromResource(this, themeResId), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);

        TextView time = findViewById(R.id.time_current);
        if (time != null) time.setTextColor(primaryColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView length = findViewById(R.id.time_total);
        if (length != null) length.setTextColor(primaryColor);
    }

    /**
     * Sets the AudioItem identified by trackIndex as the current ringtone/alarm/notification sound.
     * Requires the WRITE_SETTINGS permission to run, so code must be in place that requests the
     * permission from the user.
     *
     * @param type Type identifying how the audio should be used, i.e. notification, alarm, ringtone
     */
    private void setTrackAs(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED passes. Read-only media is rejected with the no-storage message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get the selected AudioItem
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Let the SetRingtoneService do the work so it isn't
                    // interrupted when the activity is closed.
                    if (!item.type.isLive()) {
                        // Only ringtones need a phone. Notification and alarm sounds are allowed
                        // on any device.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent;

                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        // Live streams can't be used
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Failed to get the selected AudioItem
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            // No playlist
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        // External storage not mounted
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time
     *
     * @param time A formatted time indicator, e.g. 03:45
     */
    private void setTotalTime(String time) {
        // Get the total time TextView if needed
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        // Set the TextView's text
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Sets the active track index and starts the AudioService playing behind the scenes
     */
    private void playTrackAt(int index) {
        // Set the current playlist position
        if (playlist != null) playlist.setIndex(index);

        // Get the new track
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter's playlist. With no adapter, no playlist there, or no
        // item at the index, nothing is started.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;

        if (item != null && audioService != null) {
            // Ensure the current playlist is loaded by the service and assign player type
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;

            // Tell the service not to play after preparing the current track
            audioService.setPlayOnLoad(false);

            // Start the play service
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the cached title view
            trackTitleView = null;

            // Bind to the service if not bound already
            if (!serviceBound) {
                // The play intent doubles as the bind intent. serviceBinding keeps onStart from
                // binding a second time before the connection arrives.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the current track time
     *
     * @param time A formatted time indicator, e.g. 03:45
     */
    private void setCurrentTime(String time) {
        // Get the current time TextView if needed
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        // Set the TextView's text
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Helper method to simplify toast string
     *
     * @param type Type identifying how the audio should be used, i.e. notification, alarm, ringtone
     * @return A string describing the specified type
     */
    private String getTypeLabel(int type) {
        // type must be one of these three RingtoneManager constants; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Sets and displays the specified track title
     *
     * @param text The status text
     */
    private void setTrackTitle(String text) {
        // Cache the new status text
        statusText = text;

        // Get the title TextView if needed
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        // Set the TextView's text
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Starts the playlist expand operation on the PlaylistManager
     */
    private void expandPlaylist() {
        // Create a new intent to send to playlist manager
        Intent intent = new Intent("com.example.player.Audio23676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio23676_PlaylistManager.class);

        // Create a new expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio23676/playlist_232669_62321_23676";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio23676_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the resource ids to pass to PlaylistManager
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio23676_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio23676_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio23676_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio23676_track_types);

        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio23676_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expand
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Shows the playlist in the list and starts any pending playback.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is written by savePlaybackPosition. With nothing saved, 0 scrolls to the
            // top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service, autoPlayTrack and resumePending stay set for onServiceConnected to
        // handle.
        if (playlist != null && audioService != null) {
            boolean playlistMatched = false;

            // If a track to play has been specified, play it.

            if (autoPlayTrack >= 0) {
                playlistMatched = playlist.matches(audioService.getPlaylist());

                // A requested track takes over only while the service is preparing, or while it is
                // paused on another playlist. In any other state the request is dropped.
                if (audioService.isPreparing() ||              // If we're currently preparing the current track, switch over
                        (audioService.isPaused() && !playlistMatched)) {    // If another playlist is paused, switch over
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // If a resume after load was requested, play the first track in the playlist.

                if (resumePending) {
                    playlistMatched = playlist.matches(audioService.getPlaylist());

                    if (audioService.isPreparing() ||              // If we're currently preparing the current track, switch over
                            (audioService.isPaused() && !playlistMatched)) {    // If another playlist is paused, switch over
                        playTrackAt(0);
                    }
                } else {
                    // Don't reset the resumePending flag
                    return;
                }
            }

            // Reset the resumePending flag
            resumePending = false;
        }
    }

    /**
     * Gets the preferences holding the shuffle and repeat modes.
     *
     * @return The SharedPreferences instance
     */
    private SharedPreferences getPrefs() {
        // A separate file from getPreferences(), which holds the list position. This one holds the
        // shuffle and repeat modes.
        return getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode.
     *
     * @return The repeat mode for this activity.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        // If no mode specified, try to get from the activity's playlist
        if (mode == null) {
            // mode is null here only when no preferences object was returned.
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Gets the current shuffle mode.
     *
     * @return The shuffle mode for this activity.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        // If no mode specified, try to get from the activity's playlist
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Preserves the current list position
     */
    private void savePlaybackPosition() {
        if (layoutManager == null) return;

        // Only a fully visible row counts. NO_POSITION, meaning no row is fully visible, is stored
        // as 0.
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        // Save the list's first visible index to a shared preference
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            firstVisibleItemPosition = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemPosition);

                // Save the playlist position as well
                if (playlist != null) {
                    // The playlist's player state and current index are stored alongside the list
                    // position.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Checks whether the service is using the activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when a service and a playlist both exist and the playlist matches the
        // service's.
        return !(audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check, so writing settings is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE rules out
        // ringtones.
        return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpin() {
        // While the menu item does not exist yet, the request is kept in startProgressWhenReady
        // and replayed by onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // With no service, or a service on another playlist, the controls show the idle state and
        // the list is redrawn.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseVisibility(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        // Initialize the title and seekbar duration
        if (audioService.hasTrack()) {
            // The seekbar range is the service's duration, in the same units as getPosition and
            // seek().
            seekBar.setMax(audioService.getDuration());

            // Update the title only if none is shown yet
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getTrackTitle());

            // Initialize the current time (but it can't be blank)
            int progress = audioService.getPosition();
            // A value of -1 from getPosition or getDuration is shown as "0:00".
            String time = progress != -1 ? TimeFormatter.format(progress) : "0:00";

            seekBar.setProgress(progress != -1 ? progress : 0);

            setCurrentTime(time);

            int duration = audioService.getDuration();
            time = duration != -1 ? TimeFormatter.format(duration) : "0:00";

            setTotalTime(time);

            // Start updating the seekbar on a timer if playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }

        // Add/change the seekbar listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on this activity's playlist. The time label
                // follows the thumb in either case.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seek(progress);

                    String time = TimeFormatter.format(progress);
                    setCurrentTime(time);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Starts blinking the elapsed time unless it is already blinking
     */
    private void startBlinking() {
        if (blinkController != null) {
            BlinkController controller = blinkController;

            // The running flag keeps a second call from posting the runnable twice. The first
            // toggle comes after one interval.
            if (!controller.running) {
                controller.handler.postDelayed(controller.runnable, controller.interval);
                controller.running = true;
            }
        }
    }

    /**
     * Only stops the blink; the progress loop is untouched. Before currentTimeView has been found,
     * the blink state is left as it is.
     */
    private void stopBlinking() {
        // Stop blinking and leave the elapsed time visible
        if (blinkController != null && currentTimeView != null) {
            BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.runnable);
            controller.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ======================================================================
    // OnTrackSelectedListener interface methods
    // ======================================================================

    /**
     * Called when the user selects a track in the playlist view.
     *
     * @param index The index of the track that was selected.
     */
    @Override
    public void onTrackSelected(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;

        playTrackAt(index);
    }

    // ======================================================================
    // OnTrackMenuListener interface methods
    // ======================================================================

    /**
     * Called when the context menu is being constructed.
     *
     * @param menu The context menu that is being built
     * @param index The index of the track
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Menu item ids carry the track index and group ids the action: 1 ringtone, 2
            // notification, 3 alarm, 4 share, 6 track info. onContextItemSelected reads them back.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone, Notification, Alarm sound options
        if (allowRingtone && isPhoneCapable())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (allowNotification)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (allowAlarm)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (allowShare)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * @return The activity title used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23676_activity_title);
    }

    /**
     * @return The activity type used for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return True if the activity handles custom window color, false if not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return The parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return True if the activity is used to view a detail item, otherwise false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return True if the parent activity can be reached, otherwise false.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    /**
     * @return True if the activity uses the toolbar, false if not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Implement the {@link View.OnClickListener} callback method.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Ensure the current playlist is loaded by the service and assign player type
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                // Play the current track
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // The service plays the current index of the activity's playlist, or 0 when there
                // is no playlist.
                intent.putExtra("com.example.player.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // When the service is on another playlist, prev and next only move this playlist's
                // cursor and redraw the list. Nothing starts playing.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Implement to handle context menu item click events
     *
     * @param item Reference to the selected menu item
     * @return True if the item click is being handled, otherwise false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // -1 is not a track index, so such items go to super.
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    // The spinner dialog (3) starts the fetch in onPrepareDialog, using
                    // pendingTrackItem.
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            // Ringtones
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                return true;

            // Notifications
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                return true;

            // Alarm sounds
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                return true;

            // Share the selected track
            case 4:
                if (allowShare) {
                    String status;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            status = buildNowPlayingText(audioItem);
                            if (status.length() == 0)  // default to activity title
                                status = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            startActivity(shareIntent);

                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                return true;

            // Download and play
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Create a pending intent that will play the download
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent intent = new Intent("com.example.player.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            intent.putExtra("com.example.player.extra.PLAYLIST_ID", playlist.playlistId);

                        intent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio23676_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.example.player.extra.TITLE", title);

                        // The play request carries a pending load of Audio23676_playlist.json
                        // alongside the track index and playlist id.
                        Intent loadIntent = Audio23676_PlaylistManager.createLoadIntent(this,
                                "Audio23676_playlist.json");
                        intent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        // Fresh request codes from IdGenerator keep each PendingIntent from
                        // matching an existing one, since a match would reuse the older intent's
                        // extras.
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        if (playPendingIntent != null) {
                            // With a cache service, the download is started directly. Otherwise
                            // the service is started with the same play intent passed as
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                                break;
                            }

                            // The cache service isn't running yet, so start it.
                            Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                return true;

            // Download
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfMissing(audioItem.url);
                            return true;
                        }

                        Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                return true;

            // Cancel download
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        AudioCacheService cache = audioCacheService;
                        String path = audioItem.url;

                        if (cache.cacheMap != null && path != null && path.length() > 0) {
                            CacheItem.CacheStatus status = cache.cacheMap.getStatus(path);

                            // Only queued or downloading items can be cancelled. The request goes
                            // to FileDownloader with the active cache file name.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null,
                                        cache.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.example.audioapp.extra.FROM_URI", path);
                                intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                                        cache.currentFilename);
                                cache.startService(intent);

                                return true;
                            }
                        }
                    }
                }

                return true;

            // Play
            case 14:
            case 15:
                playTrackAt(trackIndex);
                break;

            // Pause
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);

                    // Pause current track
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                return true;

            // Stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                    // Stop current track
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                return true;

            // Reset progress
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // On the playlist the service is playing, the player also seeks to 0.
                    // Otherwise only the stored progress is reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                        // Reset the player progress to 0:00
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seek(0);

                        // Reset progress position in cache
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);

                        changed = true;
                    } else if (audioCacheService != null) {
                        // Reset the progress stored in the cache
                        audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;

            // Delete download
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // A running cache service deletes directly; otherwise a DELETE intent
                            // starts it.
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }

                        return true;
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the download-and-play and play cases break out of the switch to reach this point;
        // all others return.
        return true;
    }

    /**
     * Sets up the views, restores the saved state and starts loading the playlist.
     *
     * @param savedInstanceState A Bundle containing the last saved instance state
     *                           of the activity, or null if none is available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get instance of a local broadcast manager
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio23676_activity_title);

        // Inflate the music controls
        final ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
        }

        // Set the play and pause button listeners
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Initialize the RecyclerView
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Determine the position of this activity in the activities array
        if (activityIndex == -1) {
            // activityIndex is this class's position in activity_000_classes, whose entries are
            // relative to the package name. It stays -1 when the class is not listed.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;

            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        // Set when the track info dialog was showing or being prepared
        boolean trackInfoPending = false;

        // Restore the activity state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastSourceUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running also counts as pending track info.
            if (pendingTrackItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status of the refresh action
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            if (savedInstanceState.getBoolean("PlaylistIsExpandable"))
                playlistExpandable = true;

            // Cached status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // Check intent to see if an autoplay track has been specified
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumePending = false;

        // When the manager is already running, its results arrive through PlaylistManagerReceiver,
        // so nothing is loaded here. The refresh flags are then derived only on a fresh start.
        if (!Audio23676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist
                long maxAge = showingTrackInfo || trackInfoPending ? 0L : 86400000L;
                // maxAge is 86400000 ms, which is 24 hours. While track info is pending, 0 is
                // passed instead.
                loadPlaylist(maxAge);
            } else {
                // With no saved playlist, one is built right away from the resource arrays and
                // shown. Its expand state is set to DEFERRED.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistId = "Audio23676/playlist_232669_62321_23676";

                // Initialize the default playlist with data from resource arrays.
                expander.state = Playlist.PlaylistExpander.ExpandState.DEFERRED;

                Resources res = getResources();
                String[] files, titles, descriptions, types;

                files = res.getStringArray(R.array.Audio23676_track_files);
                titles = res.getStringArray(R.array.Audio23676_track_titles);
                descriptions = res.getStringArray(R.array.Audio23676_track_descriptions);
                types = res.getStringArray(R.array.Audio23676_track_types);
                expander.setSources(files, titles, descriptions, types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                playlistExpandable = true;

                // Initialize the view with the playlist
                refreshPlaylistView();
            }
        } else {
            // Set options based on an active state if no instance state
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.hasSaved(this);

            // Start the spinner for the expand action
            if (Audio23676_PlaylistManager.isExpanding(this)) startRefreshSpin();
        }

        // Set up the volume control to use music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content AD
        LinearLayout placeholder = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, placeholder);

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the toolbar theme colors; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while getting track info (3).
     *
     * @param id The ID of the dialog to create
     * @return Dialog A dialog object, or null if the dialog ID is unknown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated once per dialog instance. onPrepareDialog fills this view each time the
                // dialog shows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the saved state
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog spinner = new ProgressDialog(this);

                // Set the spinner message and add a dialog dismissal listener
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info if possible
                        if (trackInfoTask != null) {
                            // Cancelling the spinner cancels the running fetch. Once showTrackInfo
                            // has cleared trackInfoTask, it does nothing.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return spinner;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu.
     *
     * @param menu The menu to inflate
     * @return boolean Return true to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // refreshMenuItem is kept only when the refresh action is needed. A spin requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpin();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout placeholder = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, placeholder);
    }

    @Override
    protected void onDestroy() {
        // Cancel any running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clear resources
        pendingTrackItem = null;
        // Cleared so callbacks that arrive late find no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Implement to handle menu item click events.
     *
     * @param item The selected menu item
     * @return boolean Return true if the item was handled. Return false to let
     * inherited methods handle the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                // Turn repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                // Set repeat mode to single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                // Set repeat mode to all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off:
                // Play tracks in order
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                // Shuffle tracks
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Expand the playlist
                savePlaybackPosition();
                expandPlaylist();

                handled = true;
                break;

            // Share playback event
            case R.id.share:
                String status = "";

                // The service's current track comes first, and the no-track placeholder title is
                // never shared.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the track name and add to the status
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        status = getString(R.string.listening_to, title);

                    // If current track is a stream, append the URL
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isStream()) {
                        // Append space unless it's an empty string
                        if (status.length() > 0) status += " ";

                        // Append stream URL
                        status += audioItem.url;
                    }
                } else {
                    // Build a string in the format "[trackTitle] ([artist], [album], [year])"
                    if (playlist != null && playlist.currentIndex() != -1)
                        status = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the activity title when nothing else produced text.
                if (status.length() == 0)  // default to activity title
                    status = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));

                // Let the user share the status
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                // Stop the player service if available
                if (audioService  != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled) return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list position
        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * Fills in the track info dialog (2) or starts getting the track info (3).
     *
     * @param id     The ID of the dialog to prepare
     * @param dialog A reference to the dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String string;

        switch (id) {
            case 2:
                // Nothing is filled in unless track info is meant to show and the view exists.
                if (!showingTrackInfo || trackInfoView == null) break;

                // Set the track info title
                TextView dialogText = trackInfoView.findViewById(R.id.title_text);
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);

                if (dialogText != null)
                    dialogText.setText(title);

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                dialogText = trackInfoView.findViewById(R.id.artist_text);

                boolean show = trackInfoArtist != null && trackInfoArtist.length() > 0;

                if (show) {
                    string = trackInfoArtist;

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (dialogText != null) {
                        dialogText.setText(string);
                        dialogText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (dialogText != null) dialogText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                dialogText = trackInfoView.findViewById(R.id.album_text);

                show = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                if (show) {
                    string = trackInfoAlbum;

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (dialogText != null) {
                        dialogText.setText(string);
                        dialogText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (dialogText != null) dialogText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                dialogText = trackInfoView.findViewById(R.id.year_text);

                show = trackInfoYear != null && trackInfoYear.length() > 0;

                if (show) {
                    string = trackInfoYear;

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (dialogText != null) {
                        dialogText.setText(string);
                        dialogText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (dialogText != null) dialogText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                dialogText = trackInfoView.findViewById(R.id.shoutcast_text);

                show = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                if (show) {
                    string = trackInfoShoutcast;

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (dialogText != null) {
                        dialogText.setText(string);
                        dialogText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (dialogText != null) dialogText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                dialogText = trackInfoView.findViewById(R.id.description_text);

                show = trackInfoDescription != null && trackInfoDescription.length() > 0;

                if (show) {
                    string = trackInfoDescription;

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (dialogText != null) {
                        dialogText.setText(string);
                        dialogText.setVisibility(View.VISIBLE);

                        // Scroll the scrollview to the cached position
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (dialogText != null) dialogText.setVisibility(View.GONE);
                }

                break;

            case 3:
                final AudioItem item = pendingTrackItem;

                // Without an item, the spinner is removed on a later message, after this prepare
                // call has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to show, dismiss the spinner
                                removeDialog(3);
                            }
                        });
                    }

                    break;
                }

                if (item.type.isLive()) {
                    // A URL whose stream status failed last time skips the fetch and shows the
                    // basic info at once.
                    boolean isNewSource = isNewSource(item.url);

                    // The stream status of this source couldn't be read last time
                    if (!isNewSource) {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                        break;
                    }

                    // Set the pending item
                    pendingTrackItem = item;

                    //  Fetch the stream status
                    HtmlFetchCallback callback = new AudioItemCallback(this, item);
                    HtmlFetchTask task = new HtmlFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(item.url);
                } else {
                    // Set the pending item
                    pendingTrackItem = item;

                    //  Execute a metadata fetch task
                    AudioItemInfoCallback callback = new AudioItemInfoCallback(this, item);
                    boolean isAsset = item.isAsset();

                    if (isAsset) {
                        AssetDescriptorTask task = new AssetDescriptorTask(callback);
                        trackInfoTask = task;

                        try {
                            String path, url;

                            // Get the path to the file in assets
                            url = item.url;
                            path = playlist.folder;
                            // Example: folder "audio" and url "track.mp3" open the asset
                            // "audio/track.mp3". A null or empty folder uses the url alone.
                            if (path != null && !"".equals(path)) url = path + "/" + url;

                            AssetFileDescriptor afd = getAssets().openFd(url);

                            // Execute the metadata task
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the spinner gives way to the info dialog with empty
                            // metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss the spinner dialog if it's showing
                                        removeDialog(3);

                                        // Display unknown
                                        TrackMetadata metadata = TrackMetadata.empty();
                                        showTrackInfo(item, metadata);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        trackInfoTask = task;

                        String url;

                        // Get the URL
                        url = item.url;

                        // Execute the metadata task
                        task.execute(url);
                    }
                }

                break;
        }
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     *
     * @param menu The menu to prepare
     * @return boolean Return true to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the playlist mode menu item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            // Set the mode
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Checks the submenu entry for the stored mode; every mode other than SEQUENTIAL
                // checks shuffle on.
                menuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        // Update the repeat mode menu item
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            // Set the mode
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                // Set the checkmark according to the current mode
                Playlist.RepeatMode mode = getRepeatMode();

                int modeId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                     default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = submenu.findItem(modeId);

                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAds();

            // Get the state of the current playlist
            PlaylistStatus status = Audio23676_PlaylistManager.readStatus(this);

            // An expanded playlist is expanded again. A saved one is reloaded with a maxAge of
            // 86400000 ms (24 hours).
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                // Reload a saved playlist
                if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh action state and the status text.
     *
     * @param savedInstanceState The Bundle to save the state to
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastSourceUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog shows. Otherwise
        // the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            // If the scroller can be found, update the scroll Y pos
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the current track info title
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);

        // Save the album name
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);

        // Save the artist name
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);

        // Save the year
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);

        // Save stream status string
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        // Save the track info description
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the status of the refresh action
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set the current stream type from the preference value
        streamType = PodcastPreferences.getStreamType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding keeps a second bind from starting before the connection callback
            // arrives.
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.example.player.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Connect to the audio cache service
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Initialize the service receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            filter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.player.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Registered with the local broadcast manager, so only broadcasts sent within this
            // process arrive.
            if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
        }

        // Initialize the Set Ringtone Service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.player.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        // Initialize the playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.player.Audio23676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.player.Audio23676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle state until the service connects.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        // An expandable playlist is saved on every stop, unless the manager is already saving it.
        super.onStop();

        // If the playlist is expandable and isn't being saved, save it now
        if (playlistExpandable && !Audio23676_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Cancel the sync task if still running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from the audio cache service
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister the receiver
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the receiver
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the receiver
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        // View references are dropped here and looked up again after the next start.
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param primaryColor    Background color for the music controls, or -1
     * @param secondaryColor  Color for the control icons and text
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means there is no background swatch, and the background is left as is. The secondary
        // swatch becomes the control color, and -1 there falls back to the theme.
        if (primaryColor != -1) {
            accentColor = primaryColor;

            LinearLayout controlsContainer = findViewById(R.id.music_controls);
            if (controlsContainer != null) controlsContainer.setBackgroundColor(accentColor);
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing
    }

    /**
     * Inflates the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the track info of a file or asset track once its metadata is loaded
     */
    public class AudioItemInfoCallback implements AudioInfoCallback {
        /**
         * Weak references, so a slow fetch does not keep a finished activity alive. If either
         * referent has been collected, the result is dropped.
         */
        WeakReference<Audio23676> mActivity;
        WeakReference<AudioItem> mAudioItem;

        AudioItemInfoCallback(Audio23676 activity, AudioItem item) {
            mActivity = new WeakReference<Audio23676>(activity);
            mAudioItem = new WeakReference<AudioItem>(item);
        }

        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            Audio23676 activity = mActivity.get();
            AudioItem item = mAudioItem.get();

            if (activity != null && item != null) {
                activity.showTrackInfo(item, metadata);
            }
        }
    }

    /**
     * Shows the track info of a live stream once its stream status is loaded
     */
    public class AudioItemCallback implements HtmlFetchCallback {
        WeakReference<Audio23676> mActivity;
        WeakReference<AudioItem> mAudioItem;

        AudioItemCallback(Audio23676 activity, AudioItem item) {
            mActivity = new WeakReference<Audio23676>(activity);
            mAudioItem = new WeakReference<AudioItem>(item);
        }

        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            Audio23676 activity = mActivity.get();
            AudioItem item = mAudioItem.get();

            // onPrepareDialog checks lastSourceUrl through isNewSource and skips the fetch for
            // this URL next time.
            if (activity != null && item != null) {
                // Remember a source whose stream status couldn't be read
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    activity.lastSourceUrl = item.url;
                }

                activity.showTrackInfo(item, metadata);
            }
        }
    }
}
