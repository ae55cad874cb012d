/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

public interface NativeMediaADData {
    boolean isAPP();

    int getAPPStatus();

    int getProgress();
}
