/*
 * Reads tags on an AsyncTask worker thread and reports back on the main thread. doInBackground
 * fills a TrackDetails from MediaMetadataRetriever and records a read failure in failed.
 * onPostExecute then picks onError or the callback from that flag. Each task reads one path and,
 * like any AsyncTask, executes only once.
 */
package com.ixdevo.naira;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year from an audio file's tags off the main thread; null when it has
 * none of them. A file that can't be read runs onError instead of the callback.
 */
final class TrackDetailsTask extends AsyncTask<String, Void, TrackDetails> {

    private final ResultCallback callback;
    private final Runnable onError;
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns; it tells a failure apart from a file without tags, since both pass
     * null.
     */
    private boolean failed;

    TrackDetailsTask(ResultCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected TrackDetails doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read; an unreadable source throws a RuntimeException here,
            // which is caught below.
            retriever.setDataSource(paths[0]);
            TrackDetails trackDetails = new TrackDetails();
            trackDetails.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackDetails.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackDetails.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (trackDetails.artist == null && trackDetails.album == null && trackDetails.year == null) {
                return null;
            }
            return trackDetails;
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                // Runs whether reading succeeded or threw.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails trackDetails) {
        if (failed) {
            onError.run();
        } else {
            callback.onResult(trackDetails);
        }
    }
}
