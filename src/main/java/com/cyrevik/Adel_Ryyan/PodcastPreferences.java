package com.cyrevik.Adel_Ryyan;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    static final String STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /**
     * @return The saved stream type, STREAM when none is saved
     */
    public static StreamType getStreamType(Context c) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
                .getString(STREAM_TYPE, StreamType.STREAM.name()));
    }
}
