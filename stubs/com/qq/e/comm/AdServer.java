/*
 * Part of the stand-in for the GDT ad SDK, not the SDK itself: the ad server that the stand-in's
 * loads ask. It serves an ad for every code id except an empty one and the ones a test lists in
 * NO_AD, to a non-empty app id only, and answers on the main looper.
 */
package com.qq.e.comm;

import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashSet;
import java.util.Set;

public final class AdServer {
    /**
     * Code ids answered with "no ad". A test adds the ones it wants to fail, and clears it after.
     */
    public static final Set<String> NO_AD = new HashSet<>();

    /**
     * Length of the stand-in's videos, in ms.
     */
    public static final long VIDEO_MILLIS = 15000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdServer() {
    }

    /**
     * The error a load for this app id and code id gets, or null when it is served.
     */
    public static AdError check(String appId, String codeId) {
        if (appId == null || appId.length() == 0)
            return new AdError(4000, "empty app id");
        if (codeId == null || codeId.length() == 0)
            return new AdError(4001, "empty code id");
        if (NO_AD.contains(codeId))
            return new AdError(5004, "no ad for " + codeId);
        return null;
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long millis) {
        MAIN.postDelayed(r, millis);
    }

    public static void cancel(Runnable r) {
        MAIN.removeCallbacks(r);
    }
}
