/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: the callbacks that
 * com.calvoria.ij implements, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

/**
 * Playback callbacks of a video ad (NativeMediaADData.setMediaListener).
 */
public interface MediaListener {
    void onVideoReady(long videoDuration);

    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();

    void onVideoError(AdError adError);

    void onReplayButtonClicked();

    void onADButtonClicked();

    void onFullScreenChanged(boolean inFullScreen);
}
