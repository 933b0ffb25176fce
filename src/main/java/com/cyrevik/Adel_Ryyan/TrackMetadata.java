package com.cyrevik.Adel_Ryyan;

import android.text.Html;

/**
 * What is known about a track: its own title and, for a live stream, the figures of its SHOUTcast
 * status page.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String title;
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    TrackMetadata(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * @return The one shared instance that stands for "nothing known"
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return The track's title, empty when unknown
     */
    public String getTitle() {
        return title;
    }

    /**
     * Reads a SHOUTcast status page (7.html), whose body is
     * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
     * Example: "12,1,40,100,9,128,Band - Song, Live" gives 12 listeners (9 unique), online, peak 40,
     * maximum 100, 128 kbps and the title "Band - Song, Live".
     *
     * @param page The page, with or without its HTML tags
     * @return The figures, or empty() when the body is short or malformed
     */
    public static TrackMetadata parse(String page) {
        if (page == null) return EMPTY;

        @SuppressWarnings("deprecation")
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) return EMPTY;

        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
