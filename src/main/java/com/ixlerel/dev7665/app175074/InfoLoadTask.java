package com.ixlerel.dev7665.app175074;

import android.os.AsyncTask;

/**
 * A background fetch of a track's information, which hands its result to a TaskCallback on the
 * main thread.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface TaskCallback<T> {
        void onPostExecute(T result);

        void onCancelled();
    }

    /**
     * This is a raw type, so results reach it unchecked and the subclass must hand it the type it
     * expects.
     */
    protected final TaskCallback callback;

    protected InfoLoadTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
