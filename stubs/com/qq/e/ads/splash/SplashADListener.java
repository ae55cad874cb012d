/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the callbacks that
 * com.calvoria.ij implements, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();

    void onADLoaded(long expireTimestamp);
}
