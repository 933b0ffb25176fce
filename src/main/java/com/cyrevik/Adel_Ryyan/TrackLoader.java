package com.cyrevik.Adel_Ryyan;

/**
 * Holds the listener of a track load.
 */
public interface TrackLoader {
    /**
     * Told of a loaded track and of the status of its file.
     */
    interface TrackListener {
        void onTrackLoaded(TrackResult result);

        void onFileStatus(String fileName, int value);
    }
}
