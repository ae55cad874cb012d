/*
 * Native custom ad callbacks; onClose passes an index and the closed ViewGroup.
 */
package com.calvoria.ij.h;

import android.view.ViewGroup;

public interface ADNativeCustomListener {
    void onSuccess();

    void onError(ADError error);

    void onClose(int index, ViewGroup view);
}
