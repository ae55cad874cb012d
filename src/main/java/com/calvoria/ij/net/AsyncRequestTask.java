/*
 * Runs one HttpRequest on an AsyncTask worker thread and reports the outcome to a ResponseCallback
 * on the main thread. doInBackground calls performRequest, which stores any IOException in a
 * field. onPostExecute calls deliverResult, which turns a null response into onError.
 */
package com.calvoria.ij.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AsyncRequestTask extends AsyncTask<Void, Void, HttpResponse> {

    private HttpURLConnection connection;
    private ResponseCallback callback;
    private HttpRequest request;
    private Exception exception;

    public AsyncRequestTask(HttpRequest request, HttpURLConnection connection, ResponseCallback callback) {
        this.connection = connection;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Only IOException is caught; it is kept in exception so that the main-thread step can pass it
     * on.
     */
    protected HttpResponse performRequest(Void... params) {
        try {
            if (request == null) {
                return null;
            } else {
                return request.send();
            }
        } catch (IOException ex) {
            if (connection != null) {
                connection.disconnect();
            }
            exception = ex;
            return null;
        }
    }

    protected void deliverResult(HttpResponse response) {
        super.onPostExecute(response);
        // A null response means either a failed send or a null request; the latter has no stored
        // exception and yields the generic error.
        if (response == null) {
            if (callback != null) {
                if (exception != null) {
                    callback.onError(exception);
                } else {
                    callback.onError(new Exception("UnKnown Exception"));
                }
            }
        } else {
            if (callback != null) {
                callback.onComplete(response);
            }
        }
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        deliverResult(result);
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        return performRequest(params);
    }
}
