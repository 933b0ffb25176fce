package com.cyrevik.Adel_Ryyan;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Audio23676$18 implements Runnable {
    final Audio23676 audio;
    final AudioItem item;

    Audio23676$18(Audio23676 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio23676.access$5300(audio);
        Audio23676.access$5500(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio23676.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
