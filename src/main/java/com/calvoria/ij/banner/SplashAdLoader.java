/*
 * Loads a splash ad through FADSplash and places the view it returns into the caller's container,
 * passing SDK events on to an ADSplashListener. The constructor turns a zero timeout into 3000 ms
 * and checks that the activity is alive and the container is non-null. resolveSlot then reads the
 * slot id, and loadAd starts the request immediately. SplashCallback adds the view once it loads,
 * and it maps both skip and time-over to onDismissed.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADSplash;
import com.ij.f.d.ad.FADSplashLisener;

import lombok.SneakyThrows;

public class SplashAdLoader extends ASplash {

    private int skipSeconds = 3;
    private int timeoutMillis = 0;
    private boolean loading;
    private FADSplash splashAd;
    private String slotId = "";

    private SplashAdLoader() {

    }

    public SplashAdLoader(Activity activity, ViewGroup container, View skip, int timeout, boolean isStretch,
                          String target, ADSplashListener adSplashListener, PlatformConfig slot) {
        this.slot = slot;
        this.activity = activity;
        this.adContainer = container;
        this.skipContainer = skip;
        this.timeoutMillis = timeout;
        this.target = target;
        this.listener = adSplashListener;
        this.isStretch = isStretch;
        // A zero timeout becomes 3000 ms; any other value, negative included, is kept.
        if (timeoutMillis == 0) {
            timeoutMillis = 3000;
        }
        checkPreconditions();
        resolveSlot();
    }

    private void resolveSlot() {
        slotId = slot.getPositionCode();
        loadAd();
    }

    private void loadAd() {
        // The container is cleared on the UI thread before the request, so an earlier splash view
        // is removed.
        if (adContainer != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }

        loading = false;
        // When a listener is set, an empty slot id ends the load with an error before any
        // FADSplash is created.
        if (CommonUtils.isEmpty(slotId) && listener != null) {
            listener.onError(new ADError(-1, "广告条ID空"));
            return;
        }
        // The app id comes from ADShow with the arguments 2, the target and 4.
        splashAd = new FADSplash(activity, skipContainer,
                ADShow.getInstance().getAppId(activity, 2, target, 4), slotId, new SplashCallback());
        splashAd.loadAd();
    }

    /**
     * SneakyThrows lets the checked Exception escape the constructor after the listener has been
     * told and the error logged.
     */
    @SneakyThrows
    private void checkPreconditions() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            Exception exception = new Exception("Activity is not running");
            Logger.error("ad", "adsplashTT.precondition", exception);
            throw exception;
        }

        if (adContainer == null) {
            if (listener != null) listener.onError(new ADError(-1, "广告容器不能为null"));
            Exception exception = new Exception("广告容器不能为null");
            Logger.error("ad", "adsplashTT.precondition", exception);
            throw exception;
        }
    }

    class SplashCallback implements FADSplashLisener {

        @Override
        public void onADLoaded() {
            final View adView = splashAd.getView();
            // Clearing again just before adding leaves the loaded ad view as the container's only
            // child.
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }

        @Override
        public void onADError(FADError error) {
            // The listener is told before logging, and the code and message are passed through
            // unchanged.
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
            Exception exception = new Exception(error.getErrorCode() + "," + error.getErrorMsg());
            Logger.error("ad", "adsplashTT.onNoAD", exception);
        }

        @Override
        public void onAdClicked() {
            if (listener != null) listener.onClicked();
        }

        @Override
        public void onAdShow() {
            if (listener != null) listener.onSuccess();
        }

        @Override
        public void onAdSkip() {
            // Skip and time-over both end the splash, so the listener gets the same onDismissed
            // for either.
            if (listener != null) listener.onDismissed();
        }

        @Override
        public void onAdTimeOver() {
            if (listener != null) listener.onDismissed();
        }
    }
}
