package com.cyrevik.Adel_Ryyan;

/**
 * A track's artist, album and year.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
