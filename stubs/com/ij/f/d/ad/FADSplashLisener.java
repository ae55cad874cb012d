/*
 * Stand-in for the FAD ad SDK's type of this name, not the SDK itself: the callbacks that
 * com.calvoria.ij implements, so that the library compiles and runs without the SDK.
 */
package com.ij.f.d.ad;

public interface FADSplashLisener {
    void onADLoaded();

    void onADError(FADError error);

    void onAdClicked();

    void onAdShow();

    void onAdSkip();

    void onAdTimeOver();
}
