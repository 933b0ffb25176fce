package com.cyrevik.Adel_Ryyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a file or remote file, executed with its path or URL.
 */
public class UrlMetadataTask extends TrackInfoTask<String> {
    UrlMetadataTask(AudioInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata load(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The form with headers reads remote URLs as well as paths
            retriever.setDataSource(url, new HashMap<String, String>());
            return titleOf(retriever);
        } finally {
            retriever.release();
        }
    }
}
