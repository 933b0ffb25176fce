package com.cyrevik.Adel_Ryyan;

/**
 * Told of a track's artist, album and year, or null when none were found.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
