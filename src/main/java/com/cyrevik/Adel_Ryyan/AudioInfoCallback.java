package com.cyrevik.Adel_Ryyan;

/**
 * Receives a track's metadata on the main thread.
 */
public interface AudioInfoCallback {
    /**
     * @param metadata The loaded metadata, TrackMetadata.empty() when none could be read
     */
    void onTrackInfoLoaded(TrackMetadata metadata);
}
