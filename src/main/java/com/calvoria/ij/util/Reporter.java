/*
 * Sends ad statistics: each public method fixes a totalType (0 event, 1 impression, 2 code report,
 * 3 click, 4 error) and passes it to sendReport. sendReport builds an AdInfo on a new thread and
 * posts its string form through ApiService. The medium code is read from default SharedPreferences
 * under "AD_MediumCode" and kept in a static field shared by all calls.
 */
package com.calvoria.ij.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvoria.ij.config.AdData;
import com.calvoria.ij.config.AdInfo;
import com.calvoria.ij.net.ApiService;

public class Reporter {
    /**
     * Stays empty until a call with a non-null context loads it; if the stored value is empty, the
     * lookup repeats on later calls.
     */
    private static String mediumCode = "";

    public static void reportEvent(Context ctx, int adPlatform, int positionType, String positionCode){
        sendReport(ctx, null, adPlatform, positionType, positionCode, 0);
    }
    /**
     * Only this path attaches AdData, carrying the medium code, the given code and the serial
     * number. The medium code is loaded here before the thread starts because the AdData is built
     * on the caller's thread.
     */
    public static void reportWithCode(Context ctx, int adPlatform, int positionType, String positionCode, String code){
        if(CommonUtils.isEmpty(mediumCode) && ctx != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            mediumCode = prefs.getString("AD_MediumCode", "");
        }

        AdData data = new AdData();
        data.mediumCode = mediumCode;
        data.code = code;
        data.serialNo = DeviceInfo.getSerial();
        sendReport(ctx, data, adPlatform, positionType, positionCode, 2);
    }
    public static void reportClick(Context ctx, int adPlatform, int positionType, String positionCode){
        sendReport(ctx, null, adPlatform, positionType, positionCode, 3);
    }
    public static void reportImpression(Context ctx, int adPlatform, int positionType, String positionCode){
        sendReport(ctx, null, adPlatform, positionType, positionCode, 1);
    }

    public static void reportError(Context ctx, int adPlatform, int positionType, String positionCode){
        sendReport(ctx, null, adPlatform, positionType, positionCode, 4);
    }

    /**
     * Each report gets its own thread and runs fire-and-forget. ctx is read for the package name
     * on that thread; a null ctx sends the report without one.
     */
    private static void sendReport(final Context ctx, final AdData data, final int adPlatform, final int positionType, final String positionCode, final int totalType){
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Same lazy load as in reportWithCode, here on the worker thread, so calls with a
                // null context reuse whatever an earlier call stored.
                if(CommonUtils.isEmpty(mediumCode) && ctx != null){
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
                    mediumCode = prefs.getString("AD_MediumCode", "");
                }

                AdInfo adInfo = new AdInfo();
                adInfo.mediumCode = mediumCode;
                adInfo.packageName = ctx != null ? ctx.getPackageName() : null;
                adInfo.totalType = totalType;
                adInfo.positionCode = positionCode;
                adInfo.positionType = positionType;
                adInfo.adPlatform = adPlatform;
                adInfo.serialNo = DeviceInfo.getSerial();

                if(null != data){
                    adInfo.data = data;
                }
                ApiService.getInstance().postTotal(adInfo.toString());
            }
        }).start();
    }
}
