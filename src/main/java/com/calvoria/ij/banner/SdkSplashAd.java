/*
 * Loads a splash ad through the ad SDK into a container the caller supplies, and passes its events
 * on to an ADSplashListener and to Reporter. Construction does all the work: checkPreconditions
 * throws for a dead activity or a null container, then prepare reads the report flag and slot id,
 * and loadSplash clears the container and calls fetchAndShowIn at once. SplashEventListener
 * receives the SDK callbacks. Most of its listener calls are guarded on splashAd being set, which
 * loadSplash does before the fetch starts.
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
import com.calvoria.ij.util.Reporter;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import lombok.SneakyThrows;

public class SdkSplashAd extends ASplash {

    /**
     * Passed straight to the SDK with no default applied here, so 0 goes through as given.
     */
    private int timeoutMillis = 0;
    private SplashAD splashAd;
    private String slotId = "";

    private SdkSplashAd() {

    }

    public SdkSplashAd(Activity activity, ViewGroup container, View skip, int timeout, boolean isStretch,
                       String target, ADSplashListener listener, PlatformConfig adSlot) {
        this.slot = adSlot;
        this.activity = activity;
        this.adContainer = container;
        this.skipContainer = skip;
        this.timeoutMillis = timeout;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        checkPreconditions();
        prepare();
    }

    /**
     * Runs only after the precondition check, so the activity is known to be alive when the report
     * flag is read.
     */
    private void prepare() {
        this.isReport = ADShow.isRt(activity);
        slotId = slot.getPositionCode();
        loadSplash();
    }

    private void loadSplash() {
        if (adContainer != null && activity != null) {
            // Clearing goes through runOnUiThread because view changes must happen on the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                }
            });
        }

        // When a listener is set, an empty slot id ends the load with an error before any SplashAD
        // is created.
        if (CommonUtils.isEmpty(slotId) && listener != null) {
            listener.onError(new ADError(-1, "开屏ID空"));
            return;
        }
        splashAd = new SplashAD(activity, skipContainer,
                resolveAppId(), slotId, new SplashEventListener(), timeoutMillis);
        splashAd.fetchAndShowIn(adContainer);
    }

    /**
     * SneakyThrows lets the checked Exception escape the constructor; the listener is told first,
     * so it hears the error even though no object is returned.
     */
    @SneakyThrows
    private void checkPreconditions() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            Exception exception = new Exception("Activity is not running");
            Logger.error("ad", "adsplash.precondition", exception);
            throw exception;
        }

        if (adContainer == null) {
            if (listener != null) listener.onError(new ADError(-1, "广告容器不能为null"));
            Exception exception = new Exception("广告容器不能为null");
            Logger.error("ad", "adsplash.precondition", exception);
            throw exception;
        }
    }

    /**
     * A slot with its own app id uses that value; when it is empty, the id comes from ADShow with
     * the arguments 2, the target and 1.
     */
    private String resolveAppId() {
        return CommonUtils.isEmpty(slot.getAppId()) ?
                ADShow.getInstance().getAppId(activity, 2, target, 1) : slot.getAppId();
    }

    class SplashEventListener implements SplashADListener {

        @Override
        public void onADDismissed() {
            if (listener != null && splashAd != null) listener.onDismissed();
        }

        /**
         * Reports the SDK message, then passes the code and message unchanged to the listener.
         */
        @Override
        public void onNoAD(AdError adError) {
            Exception exception = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());
            Logger.error("ad", "adsplash.onNoAD", exception);

            if (isReport) {
                Reporter.reportWithCode(activity, 1, 2, slotId, adError.getErrorMsg());
            }
            if (listener != null) listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
        }

        @Override
        public void onADPresent() {
            if (isReport) {
                Reporter.reportImpression(activity, 1, 2, slotId);
            }

            if (listener != null && splashAd != null) listener.onSuccess();

            // The skip view is made visible only once the ad actually appears; until then it stays
            // as the caller left it.
            if (skipContainer != null) skipContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onADClicked() {
            if (listener != null && splashAd != null) listener.onClicked();

            if (isReport) {
                Reporter.reportError(activity, 1, 2, slotId);
            }
        }

        @Override
        public void onADTick(long millis) {
            if (listener != null && splashAd != null) listener.onTick(millis);
        }

        @Override
        public void onADExposure() {

            if (isReport) {
                Reporter.reportClick(activity, 1, 2, slotId);
            }
        }

        @Override
        public void onADLoaded(long millis) {
        }
    }
}
