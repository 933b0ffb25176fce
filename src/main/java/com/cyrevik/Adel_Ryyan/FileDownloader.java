/*
 * Downloads one URL per request to a file on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras and calls download, which
 * resolves the target file, holds a Wi-Fi lock and streams through UrlDownloader with a
 * ProgressListener. Cancels are handled in onStartCommand on the main thread, outside the queue,
 * and reach the running download through the volatile cancelled, sourceUri and timestamp fields
 * and the listener's own flag.
 */
package com.cyrevik.Adel_Ryyan;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, so only receivers in this app's process get the broadcasts.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because it is written on the main thread and read on the worker thread after
     * download returns.
     */
    private volatile boolean cancelled;
    /**
     * Kept so onStartCommand can tell whether a cancel targets the request now running.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * A cancel sets this listener's flag, so its next onProgress call returns true.
     */
    ProgressListener listener;

    public FileDownloader() { super("FileDownloader");
    }

    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a name guessed from the URL alone, since no
            // Content-Disposition or MIME type is passed; a URL ending in /a/song.mp3 gives
            // song.mp3.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // An existing file is returned with no transfer and no DOWNLOADING broadcast, and the
            // caller then reports it as DOWNLOADED.
            if (!overwrite && toFile.exists()) return toFile;
            WifiManager wman = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wlock = wman.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wlock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // often it was acquired.
                    wlock.setReferenceCounted(false);
                    // If the lock is refused, the failure is only logged and the download goes on
                    // without it.
                    try { wlock.acquire(); }
                    catch (UnsupportedOperationException e) { e.printStackTrace(); }
                }
                String path = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras go in first, so the FROM_URI and TO_PATH put after them replace
                // any same-named values.
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                listener = new ProgressListener(fromUri, new Intent(originalIntent));
                UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                return toFile;
            }
            catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), originalIntent);
                return null;
            }
            finally { if (wlock != null && wlock.isHeld()) wlock.release(); }
        }
        else return null;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any transfer still under way, so its next onProgress returns true.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        // A missing timestamp reads as 0, which lets any cancel for this URI pass the timestamp
        // check.
        timestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", true);

        if (sourceUri != null && toPath != null) {

            File file = download(sourceUri, toPath, acceptHeader, mimeTypes, overwrite, intent);

            // A cancel wins over a returned file, so a download cut short is reported as
            // CANCELLED, not DOWNLOADED.
            if (cancelled) {
                sendCancelled(sourceUri, intent);
            }
            else if (file != null) {
                String path = file.getAbsolutePath();
                Intent newIntent = new Intent();
                newIntent.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) newIntent.putExtras(intent.getExtras());
                newIntent.putExtra("com.example.audioapp.extra.FROM_URI", sourceUri);
                newIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(newIntent);
            }
        }
        else sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.audioapp.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                long ts = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);
                // A cancel older than the running request is ignored: with timestamp 100, a cancel
                // with ts 90 is dropped while 100 or 120 is accepted, and a 0 on either side
                // always allows it.
                boolean allowCancel = (ts == 0 || timestamp == 0 || ts >= timestamp);
                // && binds tighter than ||, so a cancel with no FROM_URI stops the current
                // download whatever its timestamp, while one with a URI must equal sourceUri and
                // pass allowCancel.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && allowCancel) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    sendCancelled(sourceUri, intent);
                    stopSelf();
                }
                // A cancel is not queued, so it never runs as a download request.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays byte counts from UrlDownloader as PROGRESS broadcasts and carries the cancel flag the
     * service sets.
     */
    private final class ProgressListener implements UrlDownloader.ProgressCallback {

        private long totalBytes;
        private String sourceUri;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String sourceUri, Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // The larger of 5% of the total and 2097152: a total of 100,000,000 gives 5,000,000,
            // while 10,000,000 gives 500,000, so 2097152 is used, as it is for a total of 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesWritten) {
            if (!cancelled) {
                sendProgress(sourceUri, bytesWritten, totalBytes, originalIntent);
            }
            return cancelled;
        }

        private void sendProgress(String fromUri, long bytesWritten, long totalBytes, Intent originalIntent) {
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", bytesWritten);
            intent.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
