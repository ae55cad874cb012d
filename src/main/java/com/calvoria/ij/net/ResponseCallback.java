/*
 * Receives an HTTP request's outcome: either the response on completion or the thrown error.
 */
package com.calvoria.ij.net;

public interface ResponseCallback {
    void onComplete(HttpResponse response);

    void onError(Throwable e);
}
