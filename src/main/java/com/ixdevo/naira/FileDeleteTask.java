/*
 * Deletes one file in the background and reports the result to the listener on the main thread.
 */
package com.ixdevo.naira;

import android.os.AsyncTask;

import java.io.File;

class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface OnFileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final OnFileDeleteListener listener;

    FileDeleteTask(OnFileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false rather than throwing when the
        // file is missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onFileDeleted(deleted);
    }
}
