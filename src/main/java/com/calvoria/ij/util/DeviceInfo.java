/*
 * Collects build, runtime and network details of the device and converts between dp and px.
 * buildDeviceJson is the main aggregate: it reads the private Build and System getters plus
 * getNetworkType into one flat JSON object. getNetworkType calls getNetworkClass for connected
 * mobile networks. getMetaData separately reads a string from the application's manifest
 * meta-data.
 */
package com.calvoria.ij.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    //-------------------------- build --------------------------
    // 版本号
    private static String getOsRelease() {
        return android.os.Build.VERSION.RELEASE;
    }

    // sdk版本号
    private static int getSdkInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    // 手机型号
    private static String getModel() {
        return android.os.Build.MODEL;
    }

    // 手机品牌
    private static String getBrand() {
        return android.os.Build.BRAND;
    }

    // 手机产品名
    private static String getProduct() {
        return android.os.Build.PRODUCT;
    }

    // 设备
    private static String getDevice() {
        return android.os.Build.DEVICE;
    }

    // 手机序列号
    public static String getSerial() {
        // Public because log uploads and ad reports attach it as serial_no.
        return android.os.Build.SERIAL;
    }

    // cpu指令集
    private static String getCpuAbi() {
        return android.os.Build.CPU_ABI;
    }

    // cpu指令集2
    private static String getCpuAbi2() {
        return android.os.Build.CPU_ABI2;
    }

    // 硬件
    private static String getHardware() {
        return android.os.Build.HARDWARE;
    }

    // 制造商
    private static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    // Buid HOST值。
    private static String getHost() {
        return android.os.Build.HOST;
    }

    // Builder 的用户名
    private static String getUser() {
        return android.os.Build.USER;
    }

    private static String getBoard() {
        return android.os.Build.BOARD;
    }

    private static String getBuildId() {
        return android.os.Build.ID;
    }

    private static String getBootloader() {
        return android.os.Build.BOOTLOADER;
    }

    //-------------------------- System --------------------------
    private static String getOsVersion() {
        // System.getProperty returns null for an unset property, and JSONObject.put with a null
        // value removes the key, so such fields are simply absent from buildDeviceJson's output.
        return System.getProperty("os.version");
    }

    private static String getOsName() {
        return System.getProperty("os.name");
    }

    private static String getOsArch() {
        return System.getProperty("os.arch");
    }

    private static String getTimezone() {
        return System.getProperty("user.timezone");
    }

    private static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    private static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    /**
     * 判断网络是否连接
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context or no active network gives false; otherwise the result is the active
        // network's availability flag, which is not the same as being connected.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null) {
                return networkinfo.isAvailable();
            }
        }
        return false;
    }

    // 网络分类
    public static String getNetworkClass(Context context) {
        // Maps the telephony network type to a generation label: the IDEN, 1xRTT, CDMA, EDGE and
        // GPRS types give 2G; the EVDO, UMTS, HSPA-family and eHRPD types give 3G; LTE gives 4G;
        // any type not listed gives unknown. Context must be non-null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_4G;
            default:
                return NETWORK_UNKNOWN;
        }
    }

    // 网络分类
    public static final String NETWORK_UNKNOWN = "unknown";
    public static final String NETWORK_WIFI = "wfif";
    public static final String NETWORK_2G = "2G";
    public static final String NETWORK_3G = "3G";
    public static final String NETWORK_4G = "4G";
    /**
     * Returns unknown when there is no active network or it is not connected. A connected Wi-Fi
     * network gives NETWORK_WIFI, a connected mobile one is classified by getNetworkClass, and
     * other connected types such as ethernet stay unknown. Context must be non-null because it is
     * dereferenced at once.
     */
    public static String getNetworkType(Context context) {
        String netType = NETWORK_UNKNOWN;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return netType;
        }

        int nType = networkInfo.getType();
        if (networkInfo.isConnected()) {
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NETWORK_WIFI;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                netType = getNetworkClass(context);
            }
        }
        return netType;
    }

    public static JSONObject buildDeviceJson(Context context) {
        JSONObject deviceJson = new JSONObject();
        // phone: build
        try {
            deviceJson.put("version", getOsRelease());
            deviceJson.put("sdk_int", getSdkInt());
            deviceJson.put("phone_model", getModel());
            deviceJson.put("phone_brand", getBrand());
            deviceJson.put("phone_product", getProduct());
            deviceJson.put("hardware", getHardware());
            deviceJson.put("serial_no", getSerial());
            deviceJson.put("manufacturer", getManufacturer());
            deviceJson.put("cpu_abi", getCpuAbi());
            deviceJson.put("cup_abi2", getCpuAbi2());
            deviceJson.put("board", getBoard());
            deviceJson.put("bootloader", getBootloader());
            //System
            deviceJson.put("os_version", getOsVersion());
            deviceJson.put("os_name", getOsName());
            deviceJson.put("os_arch", getOsArch());
            deviceJson.put("java_version", getJavaVersion());
            deviceJson.put("java_vendor", getJavaVendor());
            // The network type is the only field that needs the context; the others come from
            // Build fields and System properties.
            deviceJson.put("net", getNetworkType(context));
        }catch (JSONException e){
            e.printStackTrace();
        }
        return deviceJson;
    }

    /**
     * 根据手机的分辨率从 dp(密度无关像素) 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dp) {
        // Zero returns at once, before the display metrics are read.
        if (dp == 0) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 3dp at density 1.5 is
        // 4.5 + 0.5 = 5.0, giving 5 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp(密度无关像素)
     */
    public static int pxToDp(Context context, float px) {
        if (px == 0) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 100px at density 3.0 is 33.33 + 0.5 = 33.83,
        // giving 33 dp.
        return (int) (px / scale + 0.5f);
    }

    /**
     * Returns null when the key is missing, the value is not a string, the app has no meta-data,
     * or the package lookup fails.
     */
    public static String getMetaData(Context context, String name) {
        String value = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            value = metaData != null ? metaData.getString(name) : null;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }
}
