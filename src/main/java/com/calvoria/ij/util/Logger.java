/*
 * Wraps android.util.Log and adds the fixed suffix "1.3.2" to every tag. Debug and warn output
 * depend on ADShow's flags, and error also uploads the message through ApiService on a background
 * thread.
 */
package com.calvoria.ij.util;

import android.util.Log;

import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.net.ApiService;

import org.json.JSONObject;

public class Logger {
    public static void error(String tag, String logString, Throwable e){
        Log.e(tag + "1.3.2", logString, e);

        // A null Throwable is appended as the text "null".
        uploadLog(tag + "1.3.2" + ">>" + logString + e);
    }

    public static void debug(String tag, String logString){
        // When ADShow.isDebug() or isRt(null) is true, the message goes out at info level instead
        // of debug, so it passes info-level log filters.
        if(ADShow.isDebug() || ADShow.isRt(null)){
            Log.i(tag + "1.3.2", logString);
        }else
            Log.d(tag + "1.3.2", logString);
    }

    public static void info(String tag, String logString) {
        Log.i(tag + "1.3.2", logString);
    }

    public static void warn(String tag, String logString){
        // Warnings are dropped entirely unless ADShow.isDebug() is true.
        if(ADShow.isDebug())
            Log.w(tag + "1.3.2", logString);
    }

    /**
     * Each call starts a new thread. The payload carries MediumCode, serial_no, Description and
     * LogTime, and any failure while building or posting it is printed and dropped, so error never
     * throws to its caller.
     */
    private static void uploadLog(final String logString){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject params = new JSONObject();
                    params.put("MediumCode", ADShow.MediumCode);
                    params.put("serial_no", DeviceInfo.getSerial());
                    params.put("Description", logString);
                    params.put("LogTime", CommonUtils.getCurrentTime());

                    ApiService.getInstance().postLogs(params.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
