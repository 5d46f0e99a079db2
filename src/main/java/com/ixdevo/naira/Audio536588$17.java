package com.ixdevo.naira;

final class Audio536588$17 implements ResultCallback {
    final Audio536588 audio;
    final AudioItem item;

    Audio536588$17(Audio536588 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackDetails trackdetails) {
        audio.removeDialog(3);
        // Clearing first means no field from an earlier track survives. A null TrackDetails still
        // opens the dialog, with artist, album and year blank and only title and description taken
        // from the item.
        Audio536588.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (trackdetails != null) {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio536588.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio536588.refreshList(audio);
        audio.showDialog(2);
    }
}
