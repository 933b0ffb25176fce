package com.cyrevik.Adel_Ryyan;

/**
 * A loaded track.
 */
public class TrackResult {
    /**
     * The track's metadata
     */
    TrackMetadata metadata;
}
