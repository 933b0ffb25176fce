/*
 * Shows dialog 2 for one item using only its own title and description, without any looked-up
 * track details.
 */
package com.cyrevik.Adel_Ryyan;

final class ShowAudioItemInfo implements Runnable {
    final Audio23676 audio;
    final AudioItem item;

    ShowAudioItemInfo(Audio23676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as AudioItemTrackInfoListener given a null TrackInfo, except that the pending
        // item is cleared before the fields are set.
        audio.removeDialog(3);
        Audio23676.clearTrackInfoTask(audio);
        Audio23676.clearPendingTrackItem(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio23676.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
