package com.cyrevik.Adel_Ryyan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's metadata off the main thread and hands it to the callback on the main thread.
 * A failed load gives TrackMetadata.empty(); a cancelled task calls nothing.
 *
 * @param <Source> What the track is read from
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackMetadata> {
    private final AudioInfoCallback callback;

    TrackInfoTask(AudioInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * @param source The track's source
     * @return The metadata read from it
     */
    abstract TrackMetadata load(Source source) throws IOException;

    @Override
    protected final TrackMetadata doInBackground(Source... sources) {
        try {
            return load(sources[0]);
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfoLoaded(metadata);
    }

    /**
     * @return Metadata holding the file's own title, or TrackMetadata.empty() when it has none
     */
    static TrackMetadata titleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title == null || title.length() == 0 ? TrackMetadata.empty() : new TrackMetadata(title);
    }
}
