/*
 * Fills the activity's track info fields for one item from a looked-up TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.cyrevik.Adel_Ryyan;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audio23676 audio;
    final AudioItem item;

    AudioItemTrackInfoListener(Audio23676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio23676.clearTrackInfoTask(audio);
        audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left empty; title and
        // description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio23676.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio23676.clearPendingTrackItem(audio);
        audio.showDialog(2);
    }
}
