/*
 * Loads a native media ad through the ad SDK for a reward slot and shows it by starting a
 * full-screen video activity. loadAd builds a NativeMediaAD, and NativeMediaEventListener drives
 * everything after that. A failed load is retried on retryHandler 20 seconds later until three
 * attempts have been made. A successful load picks one ad and stamps loadTime and a fresh
 * broadcastAction key. showAd works only after that success: it hands the chosen ad and the
 * listener to ADShow under the key, passes the key to the activity, and later SDK callbacks
 * broadcast with the same key as their action.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.util.AdHolder;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.v.view.AdVideoActivity;
import com.calvoria.ij.v.view.AdVideoLandscapeActivity;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeMediaAD;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

public class NativeRewardAd extends ARewardNative {
    private NativeMediaAD nativeAd;
    private NativeMediaADData adData;
    /**
     * Position code from the slot, used both for the SDK request and as the id in every Reporter
     * call of this class.
     */
    private String posId = "";
    /**
     * Attempt number in the current load cycle: loadAd resets it to 1 and each retryRunnable run
     * adds one; once it is 3, the next failure goes to the listener instead of being retried.
     */
    private int loadCount = 1;
    private Handler retryHandler = new Handler();
    /**
     * 20,000 ms between a failed attempt and the next one, so a full cycle of three attempts
     * spends 40 seconds waiting.
     */
    private long retryDelay = 20 * 1000;
    /**
     * Set true only by onADLoaded and cleared by loadAd; showAd and getExpireTimestamp refuse to
     * work while it is false.
     */
    private boolean loaded;
    private long loadTime;
    private List<String> posIdList;

    /**
     * Null until the first onADLoaded, then "k_" followed by the load time in milliseconds; it is
     * the ADShow holder key, the intent extra and the broadcast action.
     */
    private String broadcastAction;
    /**
     * -1 follows the screen's current orientation; any other value from the slot is compared with
     * Configuration.ORIENTATION_PORTRAIT in showAd.
     */
    private int orientation = -1;

    private NativeRewardAd() {
    }

    /**
     * checkActivity runs before isReport, posId and orientation are read, so with a dead activity
     * the listener gets an error and the constructor throws, and the caller never receives an
     * instance.
     */
    public NativeRewardAd(Activity activity, String target, ADRewardListener listener, PlatformConfig slot) {
        this.slot = slot;
        this.activity = activity;
        this.listener = listener;
        this.target = target;

        checkActivity();

        isReport = ADShow.isRt(activity);
        posId = slot.getPositionCode();
        orientation = slot.getDirection();
    }

    @Override
    public void loadAd() {
        // Drops any retry still pending from an earlier cycle before the activity check, so an
        // early return below cannot leave an old retry to fire later.
        retryHandler.removeCallbacks(retryRunnable);

        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));

            return;
        }

        // Starts a new cycle at attempt 1 and hides the previous ad from showAd until the new load
        // succeeds.
        loaded = false;
        loadCount = 1;
        retryHandler.removeCallbacks(retryRunnable);

        // Each call replaces nativeAd, and retryRunnable reloads this same object for the later
        // attempts; the app id comes from the slot, or from ADShow when the slot has none.
        nativeAd = new NativeMediaAD(activity, resolveAppId(), posId, new NativeMediaEventListener());
        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

        if (isReport)
            Reporter.reportEvent(activity, 1, 4, posId);

        // Requests 3 ads; onADLoaded receives them as a list and keeps one, and retries use the
        // same count.
        nativeAd.loadAD(3);
    }

    @Override
    public boolean showAd() {
        if (!CommonUtils.isActivityAlive(activity)) {
            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adrewardnative.show", e);
            return false;
        }

        // Nothing here resets loaded or adData, so without a new loadAd a second call starts the
        // activity again with the same ad.
        if (!loaded || adData == null)
            return false;

        try {
            AdHolder h = new AdHolder();
            h.nativeAd = adData;
            h.rewardListener = listener;

            // The holder goes into ADShow under broadcastAction, and the same key is put into the
            // intent's "key" extra, which ties the started activity to this holder.
            ADShow.getInstance().putHolder(broadcastAction, h);
            Intent in = null;

            // Example: orientation -1 on an upright screen picks AdVideoActivity; a slot direction
            // equal to ORIENTATION_PORTRAIT always does; any other value, such as 0 or 2, picks
            // AdVideoLandscapeActivity.
            if (orientation == -1) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    in = new Intent(activity, AdVideoActivity.class);
                else
                    in = new Intent(activity, AdVideoLandscapeActivity.class);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                in = new Intent(activity, AdVideoActivity.class);
            } else {
                in = new Intent(activity, AdVideoLandscapeActivity.class);
            }

            in.putExtra("key", broadcastAction);
            activity.startActivity(in);

            if (isReport)
                Reporter.reportClick(activity, 1, 4, posId);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public Date getExpireTimestamp() {
        if (!loaded)
            return null;

        // The ad counts as valid for 30 minutes after it loaded: 30 * 60 * 1000 = 1,800,000 ms
        // added to loadTime.
        return new Date(loadTime + 30 * 60 * 1000);
    }

    @SneakyThrows
    private void checkActivity() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity is not running"));

            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adrewardnative.precondition", e);
            throw e;
        }
    }

    /**
     * The slot's own app id wins; only an empty one falls back to ADShow's lookup for this target.
     */
    private String resolveAppId() {
        if (CommonUtils.isEmpty(slot.getAppId()))
            return ADShow.getInstance().getAppId(activity, 4, target, 1);
        else
            return slot.getAppId();
    }

    /**
     * Posted by the SDK listener after a failure; it counts the attempt and reloads the same
     * nativeAd for the same posId, and with a dead activity or no nativeAd it only logs, so that
     * cycle ends without further retries or callbacks.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (CommonUtils.isActivityAlive(activity)) {
                if (nativeAd != null) {
                    loadCount++;
                    Logger.info("ad", "nativeLoadCount:" + loadCount);
                    if (isReport)
                        Reporter.reportEvent(activity, 1, 4, posId);
                    nativeAd.loadAD(3);
                } else {
                    Logger.info("ad", "no invalid pos id");
                }
            } else {
                Logger.info("ad", "no invalid activiy");
            }
        }
    };

    /**
     * Receives the SDK callbacks for nativeAd and is the only place that sets loaded to true and
     * assigns adData, broadcastAction and loadTime.
     */
    class NativeMediaEventListener implements NativeMediaAD.NativeMediaADListener {
        @Override
        public void onNoAD(AdError adError) {
            if (isReport)
                Reporter.reportWithCode(activity, 1, 4, posId, adError.getErrorMsg());

            // Example: attempt 1 fails and a retry runs 20 s later as attempt 2; that fails and
            // attempt 3 follows; when attempt 3 fails loadCount is 3, so the listener gets the
            // SDK's code and message.
            if (loadCount >= 3) {
                Exception e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());
                Logger.error("ad", "adrewardnative.onNoAD", e);

                if (listener != null)
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
            } else {
                // Removing first keeps at most one retry queued when the SDK reports failure more
                // than once.
                retryHandler.removeCallbacks(retryRunnable);
                retryHandler.postDelayed(retryRunnable, retryDelay);
            }
        }

        @Override
        public void onADLoaded(List<NativeMediaADData> arr) {
            // Cleared first so the scan below can tell whether an ad of pattern type 2 was found
            // in this batch.
            adData = null;
            loaded = true;
            if (isReport)
                Reporter.reportImpression(activity, 1, 4, posId);

            retryHandler.removeCallbacks(retryRunnable);
            // A new key for each load, so the holder and broadcasts of this ad use a different
            // action from those of an earlier load.
            broadcastAction = "k_" + System.currentTimeMillis();
            loadTime = System.currentTimeMillis();

            // prefer a video ad (pattern type 2)
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).getAdPatternType() == 2) {
                    adData = arr.get(i);
                    break;
                }
            }

            // With no video ad in the batch, the first ad is used.
            if (adData == null)
                adData = arr.get(0);

            // Only video ads are preloaded; showAd does not wait for onADVideoLoaded before
            // starting the activity.
            if (adData.getAdPatternType() == 2)
                adData.preLoadVideo();

            if (listener != null)
                listener.onSuccess();
        }

        @Override
        public void onADStatusChanged(NativeMediaADData adData) {
            // The button text is logged for every ad except an app ad whose status is 4.
            if (!adData.isAPP() || adData.getAPPStatus() != 4)
                Logger.debug("ad", CommonUtils.getMediaButtonText(adData));

            // Only app ads broadcast; the "appstatus" extra carries the raw SDK status under the
            // action of the most recent load.
            if (adData.isAPP()) {
                Intent in = new Intent();
                in.putExtra("appstatus", adData.getAPPStatus());
                in.setAction(broadcastAction);
                if (activity != null)
                    activity.sendBroadcast(in);
            }
        }

        @Override
        public void onADError(NativeMediaADData adData, AdError adError) {
            // Errors share the load cycle's counter with onNoAD: below attempt 3 they schedule
            // another load of the same nativeAd, and at attempt 3 they go to the listener.
            retryHandler.removeCallbacks(retryRunnable);
            // The SDK may call back without an error object; the report and listener still get one.
            if (adError == null)
                adError = new AdError(-1, "曝光错误");
            if (isReport)
                Reporter.reportWithCode(activity, 1, 4, posId, adError.getErrorMsg());

            if (loadCount >= 3) {
                if (listener != null)
                    listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));

                Exception e;
                if (adError == null)
                    e = new Exception("曝光错误");
                else
                    e = new Exception(adError.getErrorCode() + "," + adError.getErrorMsg());

                Logger.error("ad", "adrewardnative.onADError", e);
            } else {
                retryHandler.postDelayed(retryRunnable, retryDelay);
            }
        }

        @Override
        public void onADVideoLoaded(NativeMediaADData adData) {
            Logger.info("ad", "视频素材加载完成");

            // An empty broadcast under the current action signals that the video material has
            // finished loading.
            Intent in = new Intent();
            in.setAction(broadcastAction);
            if (activity != null)
                activity.sendBroadcast(in);
        }

        @Override
        public void onADExposure(NativeMediaADData adData) {
            Logger.info("ad", "广告曝光");
        }

        @Override
        public void onADClicked(NativeMediaADData adData) {
            Logger.info("ad", "广告点击");
            // Clicks are sent through reportError with the same ids as the other reports of this
            // class.
            if (isReport)
                Reporter.reportError(activity, 1, 4, posId);
        }
    }
}
