/*
 * Stand-in for the FAD ad SDK's type of this name, not the SDK itself: the callbacks that
 * com.calvoria.ij implements, so that the library compiles and runs without the SDK.
 */
package com.ij.f.d.ad;

import java.util.List;

public interface FADNativeListener {
    void onADLoaded(List<FADNativeDataRef> list);

    void onNoAD(FADError error);

    void onADError(FADNativeDataRef dataRef, FADError error);
}
