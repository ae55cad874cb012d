/*
 * Static helpers for an ad UI: an ad's app state turned into a button label, status labels, time
 * formatting, random values, toasts guarded by Activity state, a string emptiness check and a
 * channel-number-to-name mapping. Each method stands alone and keeps no state.
 */
package com.calvoria.ij.util;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CommonUtils {

    /**
     * Non-app ads and unknown statuses read "view details"; app statuses 0, 1, 2, 4, 8 and 16 map
     * to download, launch, update, downloading, download complete and download-failed-retry
     * labels. A null ad yields an ellipsis instead of throwing.
     */
    public static String getButtonText(NativeADDataRef adItem) {
        if (adItem == null) {
            return "……";
        }

        String desc = "";
        if (!adItem.isAPP()) {
            desc = "查看详情";
        } else {
            switch (adItem.getAPPStatus()) {
                case 0:
                    desc = "点击下载";
                    break;
                case 1:
                    desc = "点击启动";
                    break;
                case 2:
                    desc = "点击更新";
                    break;
                case 4:
                    int progress = adItem.getProgress();
                    // Progress is appended only when positive: 35 gives "下载中35%", while 0 gives
                    // plain "下载中".
                    desc = progress > 0 ? "下载中" + adItem.getProgress() + "%" : "下载中";
                    break;
                case 8:
                    desc = "下载完成";
                    break;
                case 16:
                    desc = "下载失败,点击重试";
                    break;
                default:
                    desc = "查看详情";
                    break;
            }
        }
        return desc;
    }


    /**
     * Shorter labels for the same status codes; adItem must be non-null because isAPP is called on
     * it directly, and status 4 shows only the percentage, e.g. "35%".
     */
    public static String getMediaButtonText(NativeMediaADData adItem) {
        String desc = "";
        if (!adItem.isAPP()) {
            desc = "浏览";
        } else {
            switch (adItem.getAPPStatus()) {
                case 0:
                    desc = "下载";
                    break;
                case 1:
                    desc = "启动";
                    break;
                case 2:
                    desc = "更新";
                    break;
                case 4:
                    desc = adItem.getProgress() + "%";
                    break;
                case 8:
                    desc = "安装";
                    break;
                case 16:
                    desc = "下载失败，重新下载";
                    break;
                default:
                    desc = "浏览";
                    break;
            }
        }
        return desc;
    }

    /**
     * Same code-to-label mapping as getMediaButtonText but from a bare status with no progress;
     * any other code reads "浏览".
     */
    public static String getStatusText(int status) {
        String desc = "";
        switch (status) {
            case 0:
                desc = "下载";
                break;
            case 1:
                desc = "启动";
                break;
            case 2:
                desc = "更新";
                break;
            case 4:
                desc = "下载中";
                break;
            case 8:
                desc = "安装";
                break;
            case 16:
                desc = "下载失败";
                break;
            default:
                desc = "浏览";
                break;
        }
        return desc;
    }

    public static String getCurrentTime() {
        // Year-month-day and 24-hour time with seconds, in the device's default time zone; a new
        // formatter is built on each call.
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return myFmt.format(new Date());
    }

    /**
     * Inclusive on both ends: min 3 and max 5 give nextInt(3) + 3, so 3, 4 or 5; max below min
     * gives a bound of zero or less, and nextInt throws.
     */
    public static int randomInt(int min, int max){
        Random rd = new Random();
        return rd.nextInt(max - min + 1) + min;
    }

    /**
     * Six of the ten slots hold 1, so the result is 1 with probability 0.6 and 0 otherwise.
     */
    public static int randomFlag(){
        int[] flags = new int[]{0,0,1,1,1,1,0,1,1,0};
        Random rd = new Random();
        int seedIndex = rd.nextInt(10);
        return flags[seedIndex];
    }

    /**
     * Shows nothing for a null, finishing or (from API 17) destroyed Activity; isDestroyed only
     * exists from API 17, hence the version check.
     */
    public static void showToast(Activity context, String text){
        if(null != context && !context.isFinishing()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                if(!context.isDestroyed()){
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            }else
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same checks as showToast, returned as a boolean.
     */
    public static boolean isActivityAlive(Activity ctx){
        if(null == ctx || ctx.isFinishing()){
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if(ctx.isDestroyed()){
                return false;
            }
        }

        return true;
    }

    public static boolean isEmpty(String str){
        return null == str || str.length() == 0;
    }

    /**
     * Channels 1 to 4 get a display name; any other number returns an empty string.
     */
    public static String getChannelName(int channel){
        String name = "";
        switch (channel){
            case 1:
                name = "广点通";
                break;
            case 2:
                name = "头条";
                break;
            case 3:
                name = "谷歌";
                break;
            case 4:
                name = "FAD";
                break;
        }
        return name;
    }
}
