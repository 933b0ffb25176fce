package com.cyrevik.Adel_Ryyan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, shuffle and repeat modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { NONE, AUTOMATIC }

    /**
     * MANUAL is a user's next or previous, AUTOMATIC the end of a track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * The file the player screen saves its playlist to
     */
    static final String FILENAME = "Audio23676_playlist.json";

    private static Random random;

    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Play order in shuffle mode, as indexes into items
     */
    public ArrayList<Integer> shuffledItems;
    public String name;
    public String playlistId;
    public String className;
    public String folder;
    public String id;
    public String source;
    public String baseUrl;
    public String titlePrefix;
    public String fileSuffix;
    public String extension;
    public long created;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.NONE;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int index;

    Playlist() {
    }

    /**
     * Creates the playlist that a store has loaded.
     */
    public Playlist(PlaylistStore store, Context c) {
        JSONObject json = store.json;
        name = string(json, "name");
        playlistId = string(json, "playlistId");
        className = string(json, "className");
        folder = string(json, "folder");
        id = string(json, "id");
        source = string(json, "source");
        baseUrl = string(json, "baseUrl");
        titlePrefix = string(json, "titlePrefix");
        fileSuffix = string(json, "fileSuffix");
        extension = string(json, "extension");
        created = json.optLong("created");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
        playerState = AudioService.PlayerState.valueOf(json.optString("playerState", playerState.name()));
        index = json.optInt("index");

        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"),
                    AudioItem.Type.parse(o.optString("type")));
            item.artist = string(o, "artist");
            item.album = string(o, "album");
            item.year = string(o, "year");
            items.add(item);
        }

        array = json.optJSONArray("shuffledItems");
        if (array != null) {
            shuffledItems = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) shuffledItems.add(array.optInt(i));
        }
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * @return True if the player screen has saved a playlist
     */
    public static boolean hasSaved(Context c) {
        return c.getFileStreamPath(FILENAME).exists();
    }

    /**
     * Makes sure the shared random generator used for shuffling exists.
     */
    public static void checkInitialized() {
        if (random == null) random = new Random();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(index);
    }

    /**
     * @return The index of the current track in items, or -1 if there is none
     */
    public int currentIndex() {
        return isValidIndex(index) ? index : -1;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return True if the index holds a track with a source
     */
    public boolean canPlay(int index) {
        String url = getItemUrl(index);
        return url != null && url.length() > 0;
    }

    /**
     * @return True if the other playlist is built from the same playlist definition
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId)
                && ObjectUtils.equal(className, other.className);
    }

    /**
     * Draws a new play order holding every track once.
     */
    public void shuffle() {
        checkInitialized();
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < size(); i++) shuffledItems.add(i);
        Collections.shuffle(shuffledItems, random);
    }

    /**
     * @return The play order: the shuffled one in shuffle mode, else the list order
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledItems == null || shuffledItems.size() != size()) shuffle();
            return shuffledItems;
        }

        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the previous track in play order. At the start it wraps to the last track unless
     * repeat is off.
     *
     * @return False if the position did not change
     */
    public boolean previous() {
        List<Integer> order = order();
        int position = order.indexOf(index);

        if (position > 0) {
            index = order.get(position - 1);
        } else if (repeatMode != RepeatMode.OFF && !order.isEmpty()) {
            index = order.get(order.size() - 1);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Moves to the next track in play order. At the end of a track a single track repeat stays on
     * it. At the end of the list it wraps to the first track unless repeat is off.
     *
     * @return False if there is no next track
     */
    public boolean advance(AdvanceType type) {
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1)
            return true;

        List<Integer> order = order();
        int position = order.indexOf(index);

        if (position + 1 < order.size()) {
            index = order.get(position + 1);
        } else if (repeatMode != RepeatMode.OFF && !order.isEmpty()) {
            index = order.get(0);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistStore {
        public enum StoreState { NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        public volatile StoreState state = StoreState.NONE;
        /**
         * Modification time of the loaded file
         */
        public long lastModified;
        private Playlist playlist;
        JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException When the file does not exist
         */
        public void load(Context c, String filename) throws IOException {
            state = StoreState.LOADING;
            File file = c.getFileStreamPath(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream in = c.openFileInput(filename)) {
                lastModified = file.lastModified();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }

            if (!isCancelled()) state = StoreState.LOADED;
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }

                JSONObject json = new JSONObject().put("name", p.name).put("playlistId", p.playlistId)
                        .put("className", p.className).put("folder", p.folder).put("id", p.id)
                        .put("source", p.source).put("baseUrl", p.baseUrl).put("titlePrefix", p.titlePrefix)
                        .put("fileSuffix", p.fileSuffix).put("extension", p.extension)
                        .put("created", p.created).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("expandMode", p.expandMode.name())
                        .put("playerState", p.playerState.name()).put("index", p.index).put("items", items);
                if (p.shuffledItems != null) json.put("shuffledItems", new JSONArray(p.shuffledItems));

                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the resource arrays of files, titles, descriptions and types. The
     * base URL, title prefix, file suffix and extension are applied to each track.
     */
    public static class PlaylistExpander {
        public enum ExpandState { NONE, DEFERRED, EXPANDING, BUILDING, BUILT, CANCELLED }

        public String playlistId;
        public String className;
        public String baseUrl;
        public String titlePrefix;
        public String fileSuffix;
        public String extension;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpandState state = ExpandState.NONE;
        private final String id;
        private final String source;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context c) {
            this(null, c.getClass().getName());
        }

        /**
         * @param id     Id of the playlist to build, used when playlistId is not set
         * @param source Class name of the screen the playlist belongs to, used when className is
         *               not set
         */
        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public void setSources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpandState.EXPANDING;
                setSources(files, titles, descriptions, types);
            }
            return this;
        }

        /**
         * @return The playlist, or null if cancelled
         */
        public Playlist build() {
            if (isCancelled()) return null;
            ExpandState previous = state;
            state = ExpandState.BUILDING;

            Playlist playlist = new Playlist();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String url = files[i];
                if (baseUrl != null && !url.contains("://")) url = baseUrl + url;
                if (fileSuffix != null) url += fileSuffix;
                if (extension != null) url += extension;
                String title = at(titles, i);
                if (titlePrefix != null) title = titlePrefix + title;
                playlist.items.add(new AudioItem(url, title, at(descriptions, i), AudioItem.Type.parse(at(types, i))));
            }

            if (isCancelled()) return null;
            playlist.playlistId = playlistId != null ? playlistId : id;
            playlist.id = playlist.playlistId;
            playlist.source = source;
            playlist.className = className != null ? className : source;
            playlist.baseUrl = baseUrl;
            playlist.titlePrefix = titlePrefix;
            playlist.fileSuffix = fileSuffix;
            playlist.extension = extension;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.created = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();

            state = previous == ExpandState.DEFERRED ? ExpandState.DEFERRED : ExpandState.BUILT;
            return playlist;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
