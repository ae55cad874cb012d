/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
