/*
 * Reports the screen size in pixels for an Activity. It uses the full display size from
 * Display.getRealSize, cached per orientation in a shared two-slot array. It falls back to window
 * metrics below API 17, when the WindowManager is null, or on any exception. Width and height read
 * the same cached Point, so whichever is called first fills the slot for both.
 */
package com.calvoria.ij.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil {
    private final static int PORTRAIT_INDEX = 0;
    private final static int LANDSCAPE_INDEX = 1;
    /**
     * Slot 0 holds the portrait size and slot 1 every other orientation; a filled slot is never
     * cleared, so later calls in that orientation return the first measured size.
     */
    @NonNull
    private static volatile Point[] sizeCache = new Point[2];

    public static int getScreenWidth(@NonNull Activity activity) {
        // getRealSize exists only from API 17, so older levels use window metrics;
        // isRealSizeSupported always returns true, so its branch never falls back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return getWindowWidth(activity);
        }
        else if (!isRealSizeSupported(activity))
        {
            return getWindowWidth(activity);
        }
        try
        {
            int ori = activity.getResources().getConfiguration().orientation;
            // Square and undefined orientations also map to the landscape slot.
            int index = ori == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_INDEX : LANDSCAPE_INDEX;
            if(sizeCache[index] == null)
            {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null)
                {
                    return getWindowWidth(activity);
                }
                Display display = wm.getDefaultDisplay();
                Point rs = new Point();
                // The real size includes system decoration areas such as the navigation bar, so it
                // can exceed what getWindowWidth reports.
                display.getRealSize(rs);
                sizeCache[index] = rs;
            }
            return sizeCache[index].x;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return getWindowWidth(activity);
        }
    }
    public static int getScreenHeight(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return getWindowHeight(activity);
        }
        else if (!isRealSizeSupported(activity))
        {
            return getWindowHeight(activity);
        }
        try
        {
            int ori = activity.getResources().getConfiguration().orientation;
            int index = ori == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT_INDEX : LANDSCAPE_INDEX;
            if(sizeCache[index] == null)
            {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null)
                {
                    return getWindowHeight(activity);
                }
                Display display = wm.getDefaultDisplay();
                Point rs = new Point();
                display.getRealSize(rs);
                sizeCache[index] = rs;
            }
            return sizeCache[index].y;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return getWindowHeight(activity);
        }
    }

    /**
     * Measures the window's display metrics, which may leave out system bars; a null activity
     * gives 0.
     */
    public static int getWindowWidth(@Nullable Activity activity){
        if (activity != null)
        {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        }
        return 0;
    }
    public static int getWindowHeight(@Nullable Activity activity){
        if (activity != null)
        {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        }
        return 0;
    }
    /**
     * Returns true for any activity.
     */
    public static boolean isRealSizeSupported(@NonNull Activity activity) {
        return true;
    }
}
