/*
 * Base AsyncTask for web-service calls: subclasses implement doInBackground, and onPostExecute
 * passes the result with the task id to the listener on the main thread. With a null listener, the
 * result is dropped.
 */
package org.braviria.nice.util;

import android.os.AsyncTask;

import org.braviria.nice.listener.WSCallTaskListener;

public abstract class WSCallTask extends AsyncTask<Void, Integer, Object> {

    private WSCallTaskListener listener;

    protected String Id;

    public WSCallTask(WSCallTaskListener listener, String id)
    {
        this.listener = listener;
        this.Id = id;
    }

    @Override
    protected void onPostExecute(Object result) {
        if(listener != null)
            listener.onWSCallCompleted(result, Id);
    }
}
