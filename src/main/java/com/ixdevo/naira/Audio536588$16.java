package com.ixdevo.naira;

/**
 * Only failure codes -3 and -1 record the URL; any other code leaves lastFailedUrl as it was.
 */
final class Audio536588$16 implements TrackInfoListener.Callback {
    final Audio536588 audio;
    final AudioItem item;

    Audio536588$16(Audio536588 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio536588.showTrackInfo(audio, item, trackInfo);
    }

    @Override
    public final void onFailure(String url, int code) {
        if (code == -3 || code == -1)
            audio.lastFailedUrl = url;
    }
}
