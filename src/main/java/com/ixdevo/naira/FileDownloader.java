/*
 * Streams one HTTP response into a file on the worker thread and reports each stage by local
 * broadcast: ERROR, DOWNLOADING, PROGRESS, then DOWNLOADED or CANCELLED. Three checks run in order
 * before any byte is written: an existing file without OVERWRITE, a status other than 200, and an
 * unacceptable MIME type. Each of them ends the request with ERROR.
 */
package com.ixdevo.naira;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Every answer carries all extras of the request, so
 * AudioCacheService can tell which download and which cache file it belongs to.
 */
public class FileDownloader extends CacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may hand over a null intent, and then there is nothing to answer.
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.ixdevo.naira.extra.TO_PATH"));
        // Without OVERWRITE an existing target is never touched, and the error answer carries its
        // path.
        if (file.exists() && !intent.getBooleanExtra("com.ixdevo.naira.extra.OVERWRITE", false)) {
            broadcastError(intent, file.getPath() + " already exists");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.ixdevo.naira.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts; any other code, 204 or 206 included, answers ERROR with the code
            // and message.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixdevo.naira.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, lower-cased and without parameters. Example:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list must hold lower-case
            // entries.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            broadcast(this, "com.ixdevo.naira.FileDownloader.broadcast.DOWNLOADING", intent);
            // Minus one when the server sends no length; the progress answers pass it on
            // unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at zero means the first block always reports, since the current time minus
            // 0 is well over 500.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked after each read and before the write, so a cancel stops
                // within one read.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress answers a second.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        // The progress intent also carries the request's extras, so a receiver can
                        // match it to its download.
                        Intent progress = new Intent();
                        progress.putExtra("com.ixdevo.naira.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.ixdevo.naira.extra.TOTAL_BYTES", total);
                        broadcast(this, "com.ixdevo.naira.FileDownloader.broadcast.PROGRESS", progress.putExtras(intent));
                    }
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file.
                file.delete();
                broadcast(this, "com.ixdevo.naira.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                broadcast(this, "com.ixdevo.naira.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Any I/O failure, a malformed URL included, deletes the target file before answering
            // ERROR.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every return path once the connection exists, errors included.
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the request's extras into a new intent before adding the message, so the caller's
     * intent is left unchanged.
     */
    private void broadcastError(Intent request, String message) {
        broadcast(this, "com.ixdevo.naira.FileDownloader.broadcast.ERROR",
                new Intent().putExtras(request).putExtra("com.ixdevo.naira.extra.ERROR_MESSAGE", message));
    }
}
