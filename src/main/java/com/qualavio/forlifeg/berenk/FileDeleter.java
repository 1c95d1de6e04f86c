/*
 * Runs file deletions on the AsyncTask background thread and hands one combined result to the
 * callback on the main thread. The callback is fixed at construction and is called once for each
 * execution.
 */
package com.qualavio.forlifeg.berenk;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;

        for (String path : paths) {
            // Every path is tried, even after a failure.
            success = (new File(path)).delete() && success;
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onResult(success);
    }

    public interface DeleteCallback {
        void onResult(boolean success);
    }
}
