/*
 * Makes one HTTP request per task on a worker thread. doInBackground skips the first stretch of
 * audio, reads one metadata block and cuts out the StreamTitle value, returning null on any
 * failure. onPostExecute then hands the title to the callback, or reports the URL and failure code
 * and then runs the fallback, in that order.
 */
package com.ixdevo.naira;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the StreamTitle of an ICY stream off the main thread: asked with Icy-MetaData: 1, the
 * stream puts a metadata block after every icy-metaint bytes of audio, its length in 16-byte units
 * in its first byte. The callback, and after a failure the fallback, run on the main thread.
 */
final class TrackInfoListener extends AsyncTask<Void, Void, TrackInfo> {

    interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onFailure(String url, int code);
    }

    private final String url;
    private final Callback callback;
    private final Runnable fallback;
    /**
     * Passed to onFailure: it stays -1 when the request throws or answers other than 200, and
     * becomes -3 once a 200 has come, so every later failure reports -3.
     */
    private int failure = -1;

    TrackInfoListener(String url, Callback callback, Runnable fallback) {
        this.url = url;
        this.callback = callback;
        this.fallback = fallback;
    }

    @Override
    protected TrackInfo doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            failure = -3;
            String metaint = connection.getHeaderField("icy-metaint");
            if (metaint == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // Discards icy-metaint bytes of audio; a header that is not a number throws
            // NumberFormatException, which is caught below.
            in.readFully(new byte[Integer.parseInt(metaint.trim())]);
            // With icy-metaint 16 and a length byte of 2, 16 bytes are skipped and a 32-byte block
            // is read; a length byte of 0 gives an empty block and so no title.
            byte[] metadata = new byte[in.readUnsignedByte() * 16];
            in.readFully(metadata);
            String text = new String(metadata, StandardCharsets.UTF_8);
            int start = text.indexOf("StreamTitle='");
            int end = text.indexOf("';", start + "StreamTitle='".length());
            // A block without StreamTitle, or without the closing quote and semicolon after it,
            // yields null.
            if (start < 0 || end < 0) {
                return null;
            }
            return new TrackInfo(text.substring(start + "StreamTitle='".length(), end));
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            callback.onFailure(url, failure);
            fallback.run();
        }
    }
}
