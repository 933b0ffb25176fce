/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Static helpers let other components
 * build a load intent and query progress: each setStatus call commits the status to shared
 * preferences, and readStatus reads it back. A successful load or expand replaces the static
 * current playlist, which is the input to later expand and save jobs, so a load (or
 * setCurrentPlaylist) must supply it first. Cancel intents are acted on in onStartCommand on the
 * main thread, which flips volatile state that the running job checks.
 */
package com.cyrevik.Adel_Ryyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23676_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by callers of get/setCurrentPlaylist; set after a successful
	 * load or expand and read by the expand and save jobs.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Store and expander of the running job; volatile because onStartCommand and onDestroy on the
	 * main thread mark them cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand and read by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status given to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their intents, so it must be set before they run.
	 */
	private volatile PlaylistStatus status;

	private static final String ACTION_PREFIX = "com.example.player.Audio23676.PlaylistManager."; // $NON-NLS-1$

	private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra."; // $NON-NLS-1$

	/**
	 * Keys of the intent extras read by onHandleIntent and written into the broadcasts.
	 */
	private static class ExtraName {
		// Attribute names
		public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // $NON-NLS-1$
		public static final String STATUS = EXTRA_PREFIX + "STATUS"; // $NON-NLS-1$
		public static final String FILENAME = EXTRA_PREFIX + "FILENAME"; // $NON-NLS-1$

		// Attributes used when expanding a playlist
		public static final String FILES_RES_ID = EXTRA_PREFIX
				+ "FILES_RES_ID"; // $NON-NLS-1$
		public static final String TITLES_RES_ID = EXTRA_PREFIX
				+ "TITLES_RES_ID"; // $NON-NLS-1$
		public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX
				+ "DESCRIPTIONS_RES_ID"; // $NON-NLS-1$
		public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX
				+ "TRACK_TYPES_RES_ID"; // $NON-NLS-1$

		// If this is present and true, the expanded playlist is saved to the
		// file given by FILENAME.
		public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX
				+ "SAVE_AFTER_EXPANDING"; // $NON-NLS-1$

		/**
		 * Long extra; a value of 0 or below turns off the age check in loadPlaylist.
		 */
		public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX
				+ "MAX_AGE_MILLISECS"; // $NON-NLS-1$
	};

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast."; // $NON-NLS-1$

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED"; // $NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED"; // $NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED"; // $NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED"; // $NON-NLS-1$
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // $NON-NLS-1$

	/**
	 * Shared preferences file name: the action prefix without its trailing dot.
	 */
	private static final String SHAREDPREF_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	private static final String SHAREDPREF_STATUS = "STATUS"; // $NON-NLS-1$

	public Audio23676_PlaylistManager() {
		super("Audio23676_PlaylistManager"); // $NON-NLS-1$
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 means the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context c, String resFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, c,
				Audio23676_PlaylistManager.class);
		loadIntent.putExtra(ExtraName.FILENAME, resFilename);
		loadIntent.putExtra(ExtraName.MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads filename into a fresh store and returns a playlist, or null when the load fails, is
	 * cancelled, finds no file or finds one older than maxAgeMillisecs; the status left by
	 * setStatus tells which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.fileStore = new Playlist.PlaylistStore();

		if ((this.fileStore != null)) {
			try {
				// Taken before the load, so the time the load itself takes does not count towards
				// the file age.
				long timeNow = System.currentTimeMillis();
				this.fileStore.load(this, filename);

				// If the user has canceled the load or if there was an error,
				// do not continue
				if (!(this.fileStore.isCancelled() || (this.fileStore.state == Playlist.PlaylistStore.StoreState.FAILED))) {
					// Example: with the 24 hour default (86,400,000 ms) and a file last modified
					// 25 hours earlier, fileAge is 90,000,000, so the status becomes STALE and
					// null is returned; a negative age, meaning a modification time in the future,
					// is treated as stale too.
					long fileAge = timeNow - this.fileStore.lastModified;
					if ((maxAgeMillisecs > 0)
							&& ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Within this method AudioService is told about the playlist only when the
						// file passed the age check.
						playlist = new Playlist(this.fileStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (this.fileStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes targetPlaylist to a private app file through a new store and broadcasts SAVED with
	 * the filename, or sets ERROR_SAVING and broadcasts an error when either argument is null or
	 * empty or any write, flush or close throws.
	 */
	private void savePlaylist(Playlist targetPlaylist, String targetFilename) {
		if ((targetPlaylist == null) || (targetFilename == null)
				|| ("".equals(targetFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Send local broadcast to let others know about the error
			broadcastError(targetFilename, null);

		} else {
			// While status is SAVING, onDestroy leaves the store alone, so a save under way is not
			// marked cancelled.
			setStatus(PlaylistStatus.SAVING);
			this.fileStore = new Playlist.PlaylistStore(targetPlaylist);
			if (this.fileStore == null) {
				return;
			}

			try {
				// Set the store state to saving
				this.fileStore.state = Playlist.PlaylistStore.StoreState.SAVING;
				DataOutputStream dos = null;
				try {
					// MODE_PRIVATE replaces any existing file of the same name.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(targetFilename, MODE_PRIVATE)));

					this.fileStore.write(dos);

					// Set the store state to saved
					this.fileStore.state = Playlist.PlaylistStore.StoreState.SAVED;

				} catch (IOException e) {
					// Set the store state to failed
					this.fileStore.state = Playlist.PlaylistStore.StoreState.FAILED;
					// Re-throw the exception
					throw e;

				} finally {
					// Make sure we flush and close the stream in the case of
					// error
					if (dos != null) {
						// Close runs even if flush throws; an exception from either reaches the
						// outer catch, so SAVED is set only after the data is flushed and the file
						// closed.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}

				setStatus(PlaylistStatus.SAVED);
				// Send local broadcast to let others know about the saved
				// playlist
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(ExtraName.FILENAME, targetFilename);
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();

				// Error saving so reset status and send local broadcast to
				// let others know about the error
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(targetFilename, null);

			}
		}
	}

	/**
	 * Commit writes synchronously, so readStatus called elsewhere in the process sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// This is saved to shared preferences so it can be read elsewhere
		this.status = status;

		SharedPreferences sharedPref = getSharedPreferences(SHAREDPREF_NAME,
				MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (sharedPrefEditor != null) {
				sharedPrefEditor.putString(SHAREDPREF_STATUS, status.name());
				sharedPrefEditor.commit();
			}
		}
	}

	/**
	 * Callers set the failure status first, because its name is what tells receivers the cause;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String targetFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraName.STATUS, status.name());
		if (targetFilename != null) {
			intent.putExtra(ExtraName.FILENAME, targetFilename);
		}
		if (playlistId != null) {
			intent.putExtra(ExtraName.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; the stored string must be a PlaylistStatus
	 * name, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = c.getSharedPreferences(SHAREDPREF_NAME,
				MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(SHAREDPREF_STATUS)) {
			String statusStr = sharedPref.getString(SHAREDPREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three checks read the status last committed by setStatus, so any component with a
	 * context can see what the current job is doing.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast sent by the jobs uses this manager, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a store still loading or saving as cancelled, unless status is SAVING, and cancels an
	 * expander that is in EXPANDING or BUILDING state.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding activity
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileStore != null) {
				if (this.fileStore.state == Playlist.PlaylistStore.StoreState.LOADING
						|| this.fileStore.state == Playlist.PlaylistStore.StoreState.SAVING) {
					this.fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING
					|| this.expander.state == Playlist.PlaylistExpander.ExpandState.BUILDING) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Dispatches each queued intent by its action; a null intent is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status stays LOADING for the whole load, so isLoadingOrExpanding reports true
				// meanwhile.
				setStatus(PlaylistStatus.LOADING);
				String resFilename = intent
						.getStringExtra(ExtraName.FILENAME);
				// Without the extra the file may be at most 24 hours old; createLoadIntent passes
				// 0 to turn the check off.
				long maxAgeMillisecs = intent.getLongExtra(
						ExtraName.MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000 /* 24 hrs */);

				if ((resFilename == null) || ("".equals(resFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(resFilename, null);

				} else {
					Playlist playlist = loadPlaylist(resFilename,
							maxAgeMillisecs);

					// Cancellation wins over a loaded result: a cancel flag, a cancelled store or
					// a cancelled expander all end as CANCELLED_LOADING.
					if (this.cancelled || ((this.fileStore != null) && this.fileStore
							.isCancelled())
							|| ((this.expander != null) && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(resFilename, null);

					} else if (playlist != null) {
						// Store the playlist and broadcast that we've loaded a
						// playlist
						if (playlist != null) {
							// Send local broadcast to let others know about the
							// new playlist
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							loadIntent.putExtra(ExtraName.FILENAME,
									resFilename);
							loadIntent.putExtra(ExtraName.PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						// Send local broadcast to let others know about the
						// error
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers the cause: STALE, NOT_FOUND or ERROR_LOADING.
						loadIntent.putExtra(ExtraName.STATUS, status.name());
						loadIntent.putExtra(ExtraName.FILENAME, resFilename);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Set first so isExpanding and isSavingOrExpanding report true during the job.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Use the current playlist as the basis for this playlist
				Playlist currentPlaylist = Audio23676_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					// Kept so the error broadcasts after the expansion can name the source
					// playlist.
					String currentPlaylistId = currentPlaylist.id;
					// Each id names a string array resource; an absent extra gives 0, and the four
					// arrays are passed to expand in this order.
					int filesResId = intent.getIntExtra(
							ExtraName.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							ExtraName.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							ExtraName.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							ExtraName.TRACK_TYPES_RES_ID, 0);
					String targetFilename = intent
							.getStringExtra(ExtraName.FILENAME);
					// Saving needs the flag and a filename other than ""; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(targetFilename))
							&& intent.getBooleanExtra(
									ExtraName.SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);

					} else if (currentPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// Store the source playlist ID in the expanded
							// playlist
							this.expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.source);

							if (this.expander != null) {
								String[] filenames = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								this.expander.baseUrl = currentPlaylist.baseUrl;
								this.expander.titlePrefix = currentPlaylist.titlePrefix;
								this.expander.fileSuffix = currentPlaylist.fileSuffix;
								this.expander.extension = currentPlaylist.extension;

								// Expand the current playlist, then build the
								// new playlist
								playlist = this.expander.expand(filenames,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the user has canceled the expand, do not continue
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Status is EXPANDED before AudioService is told and before the broadcast
						// goes out.
						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							// Send local broadcast to let others know the
							// playlist was expanded
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced so a later save intent writes the expanded playlist.
							Audio23676_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(ExtraName.PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Save an expanded playlist to a local file
						if (saveAfterExpanding) {
							// Runs in the same job, so the status moves on to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, targetFilename);
						}

					} else if (!this.cancelled) {
						// Send local broadcast to let others know about the
						// error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached only when not cancelled; a cancel caught before expanding was
						// already broadcast and gets no second report.
						broadcastError(null, currentPlaylistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; the save writes whatever playlist the last load
				// or expand left current.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(ExtraName.FILENAME);
				savePlaylist(Audio23676_PlaylistManager.currentPlaylist,
						filename);

			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the running job at once:
	 * it sets the flag, marks the store cancelled, cancels the expander and asks the service to
	 * stop. Every intent, cancel included, is still passed to super, which queues it for
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Deal with the cancel command in onStartCommand()
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileStore != null) {
					this.fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
