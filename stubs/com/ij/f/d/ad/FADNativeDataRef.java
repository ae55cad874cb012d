/*
 * Stand-in for the FAD ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.ij.f.d.ad;

import android.view.View;

public interface FADNativeDataRef {
    String getTitle();

    String getDesc();

    String getImgUrl();

    /** Records that the ad is on screen in the given view. */
    void onExposured(View view);

    /** Opens the ad's landing page; a click before any exposure is refused through onADError. */
    void onClicked(View view);
}
