/*
 * Runs caller-supplied work on AsyncTask's background thread and hands the result back through a
 * TaskListener, so callers need not subclass AsyncTask. excuteTask wraps the listener in a new
 * task and starts it. doInBackground passes the params to the listener, and the value it returns
 * reaches the listener's onPostExecute on the UI thread.
 */
package io.ralvirel.ghosttalk.common.util;

import android.os.AsyncTask;

public class CommonAsyncTask extends AsyncTask<Object, Object, Object> {

    public interface TaskListener {
        void onPostExecute(Object... results);
        Object doInBackground(Object... params);
    }
    private TaskListener listener;

    public static void excuteTask(TaskListener listener, Object... params) {
        new CommonAsyncTask(listener).execute(params);
    }

    @Override
    protected void onProgressUpdate(Object... values) {

    }

    public CommonAsyncTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        // With no listener the task still runs, but it does no work, finishes with a null result
        // and notifies nobody.
        if (listener != null) {
            return listener.doInBackground(params);
        }
        else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object results) {
        super.onPostExecute(results);
        // The single result has static type Object, so Java wraps it in a one-element array for
        // the varargs call and the listener reads it as results[0].
        if(listener != null) listener.onPostExecute(results);
    }
}
