/*
 * Callbacks for a native media ad's load result, playback start, stop, completion, playback errors
 * and close.
 */
package com.calvoria.ij.h;

public interface ADNativeMediaPasterListener {
    void onError(ADError error);

    void onSuccess();

    void onPlayStart();

    void onPlayStop();

    void onClose();

    void onPlayComplete();

    void onPlayError(ADError error);
}
