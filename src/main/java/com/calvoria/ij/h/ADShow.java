package com.calvoria.ij.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvoria.ij.util.AdHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings the host app sets, and the hand-over map between an ad and its activity.
 */
public class ADShow {
    private static final String TAG = "ADShow";

    /**
     * 渠道, set by the host app. Logger puts it in every uploaded log.
     */
    public static String MediumCode = "";

    private static ADShow instance;

    private final Map<String, AdHolder> holders = new HashMap<>();

    private ADShow() {
    }

    public static synchronized ADShow getInstance() {
        if (instance == null) {
            instance = new ADShow();
        }
        return instance;
    }

    /**
     * On when the host app enables debug logging for the tag, e.g. "adb shell setprop log.tag.ADShow DEBUG".
     */
    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Statistics reporting, on when the host app stores true under "AD_Rt" in the default
     * preferences. A null context gives false.
     */
    public static boolean isRt(Context ctx) {
        if (ctx == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        return prefs.getBoolean("AD_Rt", false);
    }

    /**
     * The app id the host app stored for the platform, under the key PlatformConfig reads for it:
     * "APPID" for 1, "APPID1" for 2, "APPID4" for 4, "APPID5" for 5. Empty when there is none.
     */
    public String getAppId(Context ctx, int positionType, String target, int platform) {
        String key;
        if (platform == 1)
            key = "APPID";
        else if (platform == 2)
            key = "APPID1";
        else if (platform == 4)
            key = "APPID4";
        else if (platform == 5)
            key = "APPID5";
        else
            return "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        return prefs.getString(key, "");
    }

    public synchronized void putHolder(String key, AdHolder holder) {
        holders.put(key, holder);
    }

    public synchronized Object getHolder(String key) {
        return holders.get(key);
    }

    public synchronized void removeHolder(String key) {
        holders.remove(key);
    }
}
