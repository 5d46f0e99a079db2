package com.ixdevo.naira;

final class Audio536588$18 implements Runnable {
    final Audio536588 audio;
    final AudioItem item;

    Audio536588$18(Audio536588 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows the same content as a null TrackDetails result. Unlike that path,
        // refreshList runs here before showingTrackInfo is set.
        audio.removeDialog(3);
        Audio536588.clearTrackInfo(audio);
        Audio536588.refreshList(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio536588.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
