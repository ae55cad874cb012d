/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the callbacks that
 * com.calvoria.ij implements, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onADReceive();

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();

    void onNoAD(AdError error);

    void onVideoCached();
}
