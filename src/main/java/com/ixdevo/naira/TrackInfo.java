/*
 * Passed to TrackInfoListener.Callback.onTrackInfo when a title was found.
 */
package com.ixdevo.naira;

/**
 * What a stream says of the track it plays: its StreamTitle.
 */
final class TrackInfo {

    final String title;

    TrackInfo(String title) {
        this.title = title;
    }
}
