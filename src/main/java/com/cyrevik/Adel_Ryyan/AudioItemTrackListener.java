/*
 * Holds the activity and item for one request, since neither loader callback passes them; file
 * status reports are filtered here.
 */
package com.cyrevik.Adel_Ryyan;

/**
 * Track loader callback for one AudioItem. Loaded results are handed to
 * Audio23676.showLoadedTrackInfo with that item.
 */
final class AudioItemTrackListener implements TrackLoader.TrackListener {
    final Audio23676 audio;
    final AudioItem item;

    AudioItemTrackListener(Audio23676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        Audio23676.showLoadedTrackInfo(audio, item, result);
    }

    @Override
    public final void onFileStatus(String fileName, int value) {
        // Only values -3 and -1 record the file name in lastErrorFileName, a later one overwriting
        // an earlier one; every other value is ignored.
        switch (value) {
            case -3:
            case -1:
                audio.lastErrorFileName = fileName;
                return;
            default:
                return;
        }
    }
}
