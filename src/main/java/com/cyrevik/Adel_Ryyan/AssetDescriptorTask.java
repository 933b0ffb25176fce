/*
 * Feeds the bundled track's bytes to a MediaMetadataRetriever and returns what the inherited
 * titleOf reads from it.
 */
package com.cyrevik.Adel_Ryyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of a bundled track, executed with the track's AssetFileDescriptor (closed when
 * done).
 */
public class AssetDescriptorTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetDescriptorTask(AudioInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata load(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // An asset descriptor can point into a file shared with other assets, so the offset
            // and length pick out this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return titleOf(retriever);
        } finally {
            // Both release steps sit in finally, so a failing setDataSource or titleOf still frees
            // them.
            retriever.release();
            afd.close();
        }
    }
}
