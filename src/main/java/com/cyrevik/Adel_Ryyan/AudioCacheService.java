/*
 * Runs an Android service that owns the active audio cache map, answers item queries, and starts
 * background components to download, load, save and update cache entries, turning their local
 * broadcasts into its own AudioCache broadcasts. A static registry maps cache file names to map
 * instances, so other components and later service instances can look a map up by name. Downloads
 * go from download() to FileDownloader and come back through FileDownloaderReceiver, or through
 * AudioCacheUpdater when they belong to another cache file. pendingDownloads and activeDownloads
 * decide when foreground state ends and a changed map is saved.
 */
package com.cyrevik.Adel_Ryyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind through onBind, which wraps this instance in a ServiceBinder; onUnbind returns
 * true, which asks Android to call onRebind on a later bind.
 */
public class AudioCacheService extends Service implements CacheEventListener {
	/**
	 * Registry of cache map instances shared across all services in this process,
	 * keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Null or empty names are ignored. The registry is created lazily, so it stays null until the
	 * first call with a real name. A non-null cache replaces any map under that name, and a null
	 * cache removes the entry: after registerCache("a", null), getCache("a") returns null.
	 */
	public static void registerCache(String cacheFilename, AudioCacheMap cache) {
		if (cacheFilename == null || cacheFilename.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps != null) {
			if (cache != null)
				cacheMaps.put(cacheFilename, cache);
			else
				cacheMaps.remove(cacheFilename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration has created the registry, or
	 * when nothing is registered under the name; setCurrentFile treats null as a file whose map
	 * must still be created and loaded.
	 */
	public static AudioCacheMap getCache(String cacheFilename) {
		if (cacheFilename == null || cacheFilename.length() <= 0 || cacheMaps == null)
			return null;

		return cacheMaps.get(cacheFilename);
	}

	/**
	 * Sets a persistent "notfound_" flag for the name in the private preferences file used by this
	 * service; apply() writes asynchronously. The loader receiver calls this after a
	 * merge-and-delete and when a merge load finds no file. Nothing in this class sets the flag
	 * back to false.
	 */
	private static void markNotFound(Context c, String cacheFilename) {
		if (cacheFilename == null || cacheFilename.length() <= 0)
			return;

		SharedPreferences sp = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null)
			return;

		SharedPreferences.Editor editor = sp.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + cacheFilename, true);
			editor.apply();
		}
	}

	/**
	 * Reads the flag written by markNotFound, defaulting to false. The name must be non-null,
	 * since its length is read before any check; an empty name returns false without touching
	 * preferences.
	 */
	static boolean isMarkedNotFound(Context c, String cacheFilename) {
		if (cacheFilename.length() > 0) {
			SharedPreferences sp = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
				return sp.getBoolean("notfound_" + cacheFilename, false);
		}

		return false;
	}

	/**
	 * Number of downloads this service counts as running; it is raised once per download() that
	 * starts FileDownloader and lowered when a tracked download ends. When it reaches zero the map
	 * is saved if changed and foreground state is dropped, and it is clamped so it never stays
	 * below zero.
	 */
	private int activeDownloads;
	LocalBroadcastManager broadcastManager;
	/**
	 * Filename (without path) of the cache file currently associated with this service instance.
	 */
	String currentFilename = "";
	/**
	 * Stamped by each status change and each completed load; hasChanged compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for savingFilename, which makes hasChanged false
	 * until the next change.
	 */
	private long lastSaveTime;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Cache file to load once the running save operation finishes.
	 */
	private String pendingLoadFilename = "";

	/**
	 * Cache file whose load is in flight; load() ignores a second request for the same name. An
	 * empty string means none, and the loader receiver resets it when an outcome for that file
	 * arrives.
	 */
	private String loadingFilename;
	/**
	 * Cache file whose save is in flight; startSave() skips another save of the same name. A save
	 * of a different name overwrites it, so the saver result for the earlier file no longer
	 * matches and is ignored.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheEventListener.StatusCallback listener;
	/**
	 * Keys with a download in flight, used by isPending to avoid starting a second download and to
	 * decide which results lower activeDownloads. It is set back to null whenever it becomes
	 * empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Turns the map's file-deletion results into a DELETED broadcast, or into an ERROR broadcast
	 * carrying a localized message with the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(String src, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(src, path);
			} else {
				broadcastErrorMessage(src, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Starting map for this instance; onCreate replaces it when null or EMPTY and attaches
	 * itemListener, and setCurrentFile or the loader receiver swap in registered maps later.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Callback passed to the cache map to notify status change events
	 */
	private CacheEventListener.StatusCallback itemListener = new CacheEventListener.StatusCallback() {
		// Each status change stamps lastChangeTime, so the next saveIfChanged writes the map, then
		// broadcasts STATUS_CHANGE with the status name and forwards the change to listener when
		// one is set.
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent bi = new Intent();
			bi.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.example.audioapp.extra.STATUS", status.name());
			bi.putExtra("com.example.audioapp.extra.FILE", filename);
			broadcastManager.sendBroadcast(bi);

			if (listener != null)
				listener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Query methods fall back to an empty item, false or an empty path when cacheMap is null,
	 * which is the state after onDestroy.
	 */
	public final CacheItem getItem(String cacheKey) {
		return (cacheMap != null) ? cacheMap.getItem(cacheKey) : CacheItem.empty();
	}

	public final boolean hasItem(String cacheKey) {
		return (cacheMap != null && cacheMap.contains(cacheKey));
	}

	public final boolean isCached(String cacheKey) {
		return (cacheMap != null && cacheMap.isCached(cacheKey));
	}

	public final String getFilePath(String cacheKey) {
		return (cacheMap != null) ? cacheMap.getFilePath(cacheKey) : "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Clear an item's cached status. If the item has a cached file associated, the file gets
	 * deleted too.
	 *
	 * @param cacheKey Item's identifier within the cache
	 * @return true if the item was cached, false otherwise.
	 */
	public final boolean deleteCachedFile(final String cacheKey) {
		// Returns false for an empty key, unavailable storage or an item not marked cached. With
		// an empty stored path it returns true without changing anything. A missing file is
		// unmarked at once and reset to READY; an existing file is deleted on a FileDeleteTask, so
		// true comes back before the deletion finishes and the map is updated in the callback.
		if (cacheMap == null || cacheKey == null || cacheKey.length() <= 0
				|| !PrefsHelper.isStorageAvailable() || !cacheMap.isCached(cacheKey))
			return false;

		final String path = cacheMap.getFilePath(cacheKey);
		if (path != null && path.length() > 0) {
			File f = new File(path);
			if (f.exists()) {
				// The map is kept for the callback, which may come after onDestroy nulls cacheMap.
				final AudioCacheMap map = cacheMap;
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

					@Override
					public final void onDeleted(boolean wasDeleted) {
						if (wasDeleted) {
							map.setCached(cacheKey, false);
							map.setStatus(cacheKey, CacheItem.CacheStatus.READY);
							broadcastDeleted(cacheKey, path);
						} else {
							broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);

				return true;
			} else {
				cacheMap.setCached(cacheKey, false);
				cacheMap.setStatus(cacheKey, CacheItem.CacheStatus.READY);
			}
		}

		return true;
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that cannot be tied to one
	 * item or explained.
	 */
	final void broadcastFailure() {
		Intent bi = new Intent();
		bi.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.example.audioapp.extra.FILE", "");
		broadcastManager.sendBroadcast(bi);
	}

	final void broadcastErrorMessage(String src, String err) {
		Intent bi = new Intent();
		bi.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", err);
		bi.putExtra("com.example.audioapp.extra.FILE", src);
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * CANCELLED carries the cache file name under FILENAME, unlike the item broadcasts, which use
	 * FROM_URI and TO_PATH.
	 */
	final void broadcastCancelled(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.example.audioapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(bi);
	}

	final void broadcastDeleted(String src, String path) {
		Intent bi = new Intent();
		bi.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.example.audioapp.extra.FROM_URI", src);
		bi.putExtra("com.example.audioapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(bi);
	}

	final void broadcastDownloaded(String src, String path) {
		Intent bi = new Intent();
		bi.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.example.audioapp.extra.FROM_URI", src);
		bi.putExtra("com.example.audioapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(bi);
	}

	final void broadcastLoaded(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.example.audioapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * Downloads the item unless it is already cached.
	 *
	 * @param cacheKey Item's identifier within the cache
	 * @return true if the item is cached or being downloaded.
	 */
	public final boolean downloadIfMissing(String cacheKey) {
		// Same as download with overwrite and autoplay off; a key already pending, or cached with
		// its file present, returns true without starting anything.
		return download(cacheKey, false, false, null);
	}

	/**
	 * Download from an URI into the cache.
	 *
	 * @param src       The URI to download
	 * @param overwrite Set to TRUE to override any existing cached item
	 * @param autoplay  Send autoplayIntent once the download completes
	 * @return true if the item is being downloaded (either previously, or as a result of this
	 * query) or already cached.
	 */
	public final boolean download(String src, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already pending returns true at once. Without overwrite, a cached item whose file
		// still exists is reset to READY and answered with ALREADY_IN_CACHE. Otherwise the item is
		// queued, given a new file name and handed to FileDownloader while the service runs in the
		// foreground. A cached entry whose file is gone falls through and is downloaded again.
		// Returns false for an empty source, a null map or unavailable storage.
		Notification notification;
		if (isPending(src))
			return true;

		// The notification is built before the checks below, and the shared builder's text is
		// cleared for the new download.
		notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cacheMap != null && src != null && src.length() > 0) {
			// Reuse the cached file if not overwriting
			if (!overwrite && cacheMap.isCached(src)) {
				String filePath = cacheMap.getFilePath(src);
				File f = new File(filePath);

				if (f.exists()) {
					cacheMap.setStatus(src, CacheItem.CacheStatus.READY);
					Intent bi = new Intent();
					bi.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.example.audioapp.extra.FROM_URI", src);
					bi.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(bi);
					return true;
				}
			}

			// Storage is checked only after the reuse path, so an existing cached file is still
			// reported when storage is unavailable.
			if (!PrefsHelper.isStorageAvailable())
				return false;

			cacheMap.setStatus(src, CacheItem.CacheStatus.QUEUED);

			File targetDir = new File(cacheMap.getDirectory());
			targetDir.mkdirs();

			// A fresh file name is stored before building the intent, so getFilePath(src) below
			// already returns the new target path.
			final String targetUri = cacheMap.createFileName(src);
			cacheMap.setFileName(src, targetUri);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.example.audioapp.extra.FROM_URI", src);
			intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getFilePath(src));
			intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
			// The current cache file name travels with the download and comes back in
			// FileDownloader broadcasts, where FileDownloaderReceiver compares it with
			// currentFilename to decide which map the result belongs to.
			intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
			// The overwrite argument only decides whether the reuse path above runs; the
			// downloader itself is told false here.
			intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

			ArrayList<String> mimeTypes = new ArrayList<>();
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

			// Each increment here must be matched by one decrement in a receiver, or the service
			// keeps its foreground notification. trackPendingDownload comes last, so a repeated
			// request for the same key returns true at the isPending check.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			startService(intent);
			trackPendingDownload(src);
			return true;
		}

		return false;
	}

	/**
	 * Adds the cacheKey to the pending downloads list.
	 * See <code>isPending</code>.
	 *
	 * @param cacheKey Value to store
	 */
	private void trackPendingDownload(String cacheKey) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(cacheKey);
	}

	/**
	 * Checks if the item has an associated pending download.
	 *
	 * @param cacheKey Downloaded data identifier.
	 * @return true if a download is in progress,
	 * false if already (un)successfully completed or not associated to any download process.
	 */
	final boolean isPending(String cacheKey) {
		return (pendingDownloads != null && cacheKey != null &&
				pendingDownloads.contains(cacheKey));
	}

	public final void setItemFlag(String cacheKey, boolean cached) {
		if (cacheMap != null)
			cacheMap.setCached(cacheKey, cached);
	}

	public final void setItemStatus(String cacheKey, CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(cacheKey, status);
	}

	public final void setItemProgress(String cacheKey, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(cacheKey, progress);
	}

	/**
	 * Save the current cache map under the given cache filename.
	 *
	 * @param cacheFilename Cache filename
	 */
	final void save(String cacheFilename) {
		// Saves whether or not the map changed, unlike saveIfChanged; the same-name guard in
		// startSave still applies.
		startSave(cacheFilename, cacheMap);
	}

	private void saveIfChanged() {
		if (!hasChanged())
			return;

		startSave(currentFilename, cacheMap);
	}

	/**
	 * True when a status change or load happened after the last confirmed save; a change at 1000
	 * ms after a save at 900 ms gives true.
	 */
	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Does nothing for an empty name, a null map, or a name already being saved. The map is
	 * registered under the name first, so getCache(filename) returns this map while the saver
	 * runs; the intent itself carries only the name. The result arrives at
	 * AudioCacheSaverReceiver, which clears savingFilename.
	 */
	private void startSave(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null)
			return;

		if (filename.equals(savingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Switch the active cache to the specified filename. If no map is registered for it,
	 * an empty map is registered and the file is loaded in the background.
	 *
	 * @param filename          File to find the cache for
	 * @param mergeBeforeDelete Merge the current entries into the found map.
	 */
	final void setCurrentFile(String filename, boolean mergeBeforeDelete) {
		// Switching to "b" with nothing registered creates and registers an empty map, makes it
		// current and starts loading "b" into it. If a map for "b" is registered, it gets this
		// service's listeners, absorbs the current entries when mergeBeforeDelete is set and it is
		// a different instance, and becomes cacheMap. currentFilename changes in both cases, even
		// before the load completes.
		AudioCacheMap cache = getCache(filename);

		if (cache == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusCallback = itemListener;
			registerCache(filename, cacheMap);

			// Start load into current map instance
			load(filename);
		} else {
			cache.fileListener = mapListener;
			cache.statusCallback = itemListener;

			// Merge the current entries into the found map
			if (mergeBeforeDelete && cacheMap != null && cache != cacheMap) {
				cache.merge(cacheMap);
			}

			cacheMap = cache;
		}

		currentFilename = filename;
	}

	/**
	 * Perform an asynchronous cache file load, unless that file is already being loaded.
	 *
	 * @param cacheFileName The cache file to load
	 */
	final void load(String cacheFileName) {
		// The load runs in AudioCacheLoader and reports to AudioCacheLoaderReceiver. A matching
		// pendingLoadFilename is cleared because the queued request is now being served.
		if (cacheFileName == null || cacheFileName.length() <= 0)
			return;

		if (cacheFileName.equals(loadingFilename))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.audioapp.extra.FILENAME", cacheFileName);
		loadingFilename = cacheFileName;
		startService(intent);

		if (cacheFileName.equals(pendingLoadFilename)) {
			pendingLoadFilename = "";
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on API 26 and later. The channel id must equal the one
		// used in getNotificationBuilder; the channel is low importance, hidden on the lock
		// screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			// The channel ID of the notification.
			String id = "audio_cache";
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);

		cacheMap.statusCallback = itemListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.fileListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.example.audioapp.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
			// Save, optionally only when the map changed
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			// With ONLY_IF_CHANGED set, the save happens only when hasChanged is true; without it
			// every request saves.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChanged())
				save(filename);

		} else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
			// Load a cache file
			String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			load(filename);
		} else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
			String src = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
			download(src, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
			String src = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			deleteCachedFile(src);
		}

		// No restart after the service gets killed
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Creates the builder once and reuses it, so text and progress set by one caller stay on it
	 * for the next notification; a progress bar from a PROGRESS broadcast remains until the next
	 * setProgress. The channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder  =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory("service")
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Keeps the part after the last '/', or after the last backslash when there is no '/':
	 * "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", and "song" stays "song". Null
	 * becomes an empty string.
	 */
	private static String fileNameOf(String path) {
		if (path == null)
			return "";

		int pos = path.lastIndexOf('/');
		if (pos < 0)
			pos = path.lastIndexOf('\\');
		if (pos >= 0)
			path = path.substring(pos + 1);

		return path;
	}

	/**
	 * Handles results from AudioCacheSaver. Results whose FILENAME differs from savingFilename are
	 * dropped, including results for a save that a later save of another name replaced. Every
	 * accepted outcome clears savingFilename and then starts any queued pendingLoadFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;

			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				if (filename == null || !filename.equals(savingFilename))
					return;

				// Only a confirmed save advances lastSaveTime and turns hasChanged false;
				// cancelled or failed saves leave the map counted as changed.
				lastSaveTime = System.currentTimeMillis();

				Intent bi = new Intent();
				bi.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra("com.example.audioapp.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bi);

				savingFilename = "";

				if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
					load(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				if (filename == null || !filename.equals(savingFilename))
					return;

				broadcastCancelled(filename);

				savingFilename = "";

				if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
					load(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				if (filename == null || !filename.equals(savingFilename))
					return;

				broadcastFailure();

				savingFilename = "";

				if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
					load(pendingLoadFilename);
					pendingLoadFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheLoader. MERGE_AND_DELETE marks a load that folds another
	 * cache file into the current one instead of switching files; those results are never matched
	 * against loadingFilename. A plain LOADED counts only for currentFilename, while cancel,
	 * not-found and error results count only for loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;

			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);

				if (filename == null || filename.length() <= 0)
					return;

				// With current file "b", a finished merge load of "a" works like this: the map
				// registered under "a" takes this service's listeners and absorbs b's entries,
				// becomes cacheMap and is registered as "b". Then the file "a" in app storage is
				// deleted, flagged as not found and removed from the registry. Nothing happens
				// when "a" is the current file or has no registered map.
				if (mergeAndDelete) {
					boolean changed = false;

					if (filename != null && filename.length() > 0 &&
							!filename.equals(currentFilename)) {
						AudioCacheMap cache = getCache(filename);

						if (cache != null) {
							cache.fileListener = mapListener;
							cache.statusCallback = itemListener;

							if (cache != cacheMap && cacheMap != null) {
								cache.merge(cacheMap);
							}

							cacheMap = cache;

							registerCache(currentFilename, cacheMap);
							changed = true;

							// Delete the merged cache file
							File f = getFileStreamPath(filename);
							final String path = f.getAbsolutePath();
							if (f.exists()) {
								// The delete result is not used; the merged entries already live
								// in the current map.
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onDeleted(boolean wasDeleted) {
									}
								}).execute(path);
							}

							markNotFound(AudioCacheService.this, filename);

							if (filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
						}
					}

					if (changed) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}

					return;
				}

				// Loads finished for a file that is no longer current are ignored, but no longer
				// block a new load of that file.
				if (!filename.equals(currentFilename)) {
					if (filename.equals(loadingFilename))
						loadingFilename = "";
					return;
				}

				// This is the current cache file
				setCurrentFile(filename, true);

				// setCurrentFile above finds the map registered for this file, which the load
				// filled, and merges in any entries the service held meanwhile; a queued load of
				// the same file is then no longer needed.
				if (filename.equals(pendingLoadFilename)) {
					pendingLoadFilename = "";
				}

				// The load counts as a change, so the merged map is saved on the next
				// saveIfChanged.
				lastChangeTime = System.currentTimeMillis();
				broadcastLoaded(filename);

				loadingFilename = "";
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

				if (filename == null || !filename.equals(loadingFilename))
					return;

				broadcastCancelled(filename);

				loadingFilename = "";
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);

				// A merge load whose source file is missing only flags the name as not found; no
				// failure is broadcast and loadingFilename is left as it is.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename == null || !filename.equals(loadingFilename))
					return;

				broadcastFailure();

				loadingFilename = "";
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);

				// Errors of merge loads are dropped silently, leaving loadingFilename unchanged.
				if (mergeAndDelete) {
					return;
				}

				if (filename == null || !filename.equals(loadingFilename))
					return;

				broadcastFailure();

				loadingFilename = "";
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to a cache file other than the current one; KEY is the download source and PATH
	 * its file. Only SAVED is reported to clients, and all three outcomes release a pending key
	 * and lower activeDownloads when the key was tracked.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.KEY");

				if (src == null || src.length() <= 0)
					return;

				String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

				boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
				// Autoplay fires here even when the key is not pending; a cancelled PendingIntent
				// is ignored.
				if (autoplay && autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException exc) {
					}
				}

				// Only tracked keys lower activeDownloads; the last one saves a changed map and
				// removes the foreground notification.
				if (isPending(src)) {
					pendingDownloads.remove(src);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;

					broadcastDownloaded(src, path);

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				} else {
					broadcastDownloaded(src, path);
				}
			} else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.KEY");

				if (src == null || src.length() <= 0)
					return;

				if (isPending(src)) {
					pendingDownloads.remove(src);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			} else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.KEY");

				if (src == null || src.length() <= 0)
					return;

				if (isPending(src)) {
					pendingDownloads.remove(src);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast counts when its cache file name equals
	 * currentFilename or, for another file, when the current map already holds the key. cacheMap
	 * is non-null here because onDestroy unregisters this receiver before clearing it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentFile;
			String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			isCurrentFile = (filename != null && filename.equals(currentFilename));

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if (src == null || src.length() <= 0 ||
						(!isCurrentFile && !cacheMap.contains(src)))
					return;

				String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

				cacheMap.setStatus(src, CacheItem.CacheStatus.DOWNLOADING);
				// Tracking here lets a download this instance did not start be treated as pending;
				// activeDownloads is not raised for it, and the clamp at zero absorbs the later
				// decrement.
				trackPendingDownload(src);

				Intent bi = new Intent();
				bi.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra("com.example.audioapp.extra.FROM_URI", src);
				bi.putExtra("com.example.audioapp.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(bi);
			}

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if (src == null || src.length() <= 0)
					return;

				if (isCurrentFile || cacheMap.contains(src)) {
					String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

					cacheMap.setCached(src, true);
					cacheMap.setStatus(src, CacheItem.CacheStatus.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException exc) {
						}
					}

					// Release the foreground state only for downloads this service tracks
					boolean notify = isCurrentFile || isPending(src);
					if (pendingDownloads != null) {
						pendingDownloads.remove(src);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(src, path);

					if (notify) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}

				// A download for another cache file is also handed to AudioCacheUpdater with all
				// original extras plus cache file name, key and path, so that file records it; the
				// result returns through AudioCacheUpdaterReceiver. When the current map also
				// holds the key, both this block and the one above run.
				if (!isCurrentFile) {
					String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

					// Record the download in the cache file it belongs to
					if (filename != null && !filename.isEmpty() && src != null && !src.isEmpty() &&
							path != null && !path.isEmpty()) {

						Intent updaterIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updaterIntent.putExtras(intent.getExtras());

						updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.example.audioapp.extra.KEY", src);
						updaterIntent.putExtra("com.example.audioapp.extra.PATH", path);

						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if (src == null || src.length() <= 0 ||
						(!isCurrentFile && !cacheMap.contains(src)))
					return;

				// Byte counts default to 0 when missing and are cast to int for setProgress; the
				// notification shows only the file name part of the target path.
				long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0L);
				String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
				String pathLabel = path != null ? fileNameOf(path) : "";

				Notification notification = getNotificationBuilder()
						.setContentText(pathLabel)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if (src == null || src.length() <= 0 ||
						(!isCurrentFile && !cacheMap.contains(src)))
					return;

				// Cancellation updates the item status but sends no separate CANCELLED broadcast;
				// activeDownloads drops only for current-file or pending downloads.
				cacheMap.setStatus(src, CacheItem.CacheStatus.CANCELLED);

				if (isCurrentFile || isPending(src)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(src);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String src = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

				if (src == null || src.length() <= 0 ||
						(!isCurrentFile && !cacheMap.contains(src)))
					return;

				cacheMap.setStatus(src, CacheItem.CacheStatus.ERROR);

				// A non-empty ERROR_MESSAGE is relayed with the source; otherwise a generic ERROR
				// without file or message goes out.
				String err = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
				if (err != null && err.length() > 0) {
					broadcastErrorMessage(src, err);
				} else {
					broadcastFailure();
				}

				if (isCurrentFile || isPending(src)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(src);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}
}
