/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the callbacks that
 * com.calvoria.ij implements, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADExposed();

    void onADClicked();

    void onADError(AdError error);

    void onADStatusChanged();
}
