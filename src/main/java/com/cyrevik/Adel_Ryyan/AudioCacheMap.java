package com.cyrevik.Adel_Ryyan;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache states of items keyed by their source URI. It is read and written from the
 * loader, saver and updater threads as well as the main thread.
 */
public class AudioCacheMap {
    /**
     * Told about files deleted on behalf of the map.
     */
    public interface MapListener {
        void onFileDeleted(String src, String path, boolean deleted);
    }

    /**
     * A shared map that holds nothing; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener fileListener;
    public CacheEventListener.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        fileListener = listener;
    }

    /**
     * @return The folder on external storage that holds the cached files
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.cyrevik.Adel_Ryyan/cache/audio";
    }

    /**
     * @return A file name for the source, unique for each URI, keeping its extension
     */
    public String createFileName(String src) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(src);
        return Integer.toHexString(src.hashCode()) + (ext.length() > 0 ? "." + ext : "");
    }

    /**
     * @return The item for the key, or an empty item when there is none
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.offline;
    }

    /**
     * @param key An item's key, or the file name kept in an item
     * @return The full path of the key's file in the cache folder, or "" when it has none
     */
    public String getFilePath(String key) {
        CacheItem item = find(key);
        String name = item != null ? item.filePath : key;
        return (name == null || name.length() == 0) ? "" : new File(getDirectory(), name).getPath();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setCached(String key, boolean cached) {
        item(key).offline = cached;
    }

    /**
     * Sets the item's status, telling statusCallback when it changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        if (item.status == status)
            return;

        item.status = status;
        if (statusCallback != null)
            statusCallback.onStatusChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * @param fileName The file name within the cache folder, as made by createFileName
     */
    public void setFileName(String key, String fileName) {
        item(key).filePath = fileName;
    }

    /**
     * Puts the entries of the other map into this one, replacing those with the same key.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Adds the entries of a cache file written by write().
     */
    public void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.offline = in.readBoolean();
            item.filePath = in.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        // A copy, so the count written matches the entries while other threads change the map
        Map<String, CacheItem> copy = new HashMap<>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.offline);
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * A null key has no item.
     */
    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * @return The key's item, added when missing
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
