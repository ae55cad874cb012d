/*
 * Loads and shows one rewarded video ad through the ad SDK, and passes its events on to an
 * ADRewardListener and to Reporter. The constructor checks preconditions and creates the native
 * loader, and it starts a load at once only when autoShow is set. Later callers use loadAd, which
 * reloads when nothing usable is cached and shows a fresh ad when autoShow is on, or showAd, which
 * only shows an ad that is already loaded. RewardLoadListener stores the loaded ad and its load
 * time, and getExpireTimestamp turns that time into a 30-minute lifetime. The shared adLoaded flag
 * turns true on load and false after every show, so each loaded ad is shown at most once.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AReward;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Reporter;

import java.util.Date;

import lombok.SneakyThrows;

public class RewardVideoAd extends AReward {

    /**
     * Created once in the constructor; while it is null, loadAd reports an error instead of
     * loading.
     */
    private TTAdNative adNative;
    /**
     * True from the first active-download callback until the next idle, pause, failure or finish;
     * it keeps the progress toast to one per download and drives the bar-click toast.
     */
    private boolean downloading = false;
    private String adCodeId = "";
    /**
     * True only from a successful load until the ad is shown; showAd, loadAd and
     * getExpireTimestamp all treat false as nothing ready.
     */
    private boolean adLoaded;
    private boolean rewardCached;
    /**
     * Passed to AdSlot as the number of ads requested; nothing here changes it, so each request
     * asks for one.
     */
    private int adCount = 1;
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Wall-clock time of the last successful load, the base of the 30-minute expiry.
     */
    private long loadTimeMillis;

    private RewardVideoAd() {

    }

    /**
     * If checkPreconditions throws, construction ends before the loader exists; with autoShow the
     * first load starts here and the ad shows as soon as it arrives.
     */
    public RewardVideoAd(Activity activity, boolean autoShow, String target, ADRewardListener listener, PlatformConfig slot) {
        this.slot = slot;
        this.activity = activity;
        this.listener = listener;
        this.autoShow = autoShow;
        this.target = target;

        adCodeId = slot.getPositionCode();
        checkPreconditions();
        adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
        isReport = ADShow.isRt(activity);
        if (this.autoShow) {
            startLoad();
        }

    }

    /**
     * Both readiness flags are cleared before each request, so an ad from an earlier load is
     * neither shown nor taken as fresh while the new one is pending.
     */
    private void startLoad() {
        adLoaded = false;
        rewardCached = false;
        reportRequest();
        adNative.loadRewardVideoAd(buildAdSlot(), new RewardLoadListener());
    }

    private void reportRequest() {
        if (isReport) {
            Reporter.reportEvent(activity, 2, 8, adCodeId);
        }
    }

    private void reportFailure(String error) {
        if (isReport) {
            Reporter.reportWithCode(activity, 2, 8, adCodeId, error);
        }
    }

    private void reportShow() {
        if (isReport) {
            Reporter.reportClick(activity, 2, 8, adCodeId);
        }
    }

    /**
     * Example: a portrait 1080x2400 screen gives orientation 1 and accepted size (1080, 2400). A
     * landscape 2400x1080 screen gives orientation 2 and the same (1080, 2400). Any other
     * orientation keeps the defaults, passed as (1080, 1920), and sets no orientation.
     */
    private AdSlot buildAdSlot() {
        int screenWidth = 1920;
        int screenHeight = 1080;
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setAdCount(adCount)
                .setRewardName("金币")
                .setRewardAmount(3)
                .setUserID("");

        // The code id and accepted size are set only when an activity is present.
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenHeight = metrics.heightPixels;
                screenWidth = metrics.widthPixels;
                // horizontal
                builder.setOrientation(2);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenHeight = metrics.widthPixels;
                screenWidth = metrics.heightPixels;
                // vertical
                builder.setOrientation(1);
            }
            builder.setCodeId(adCodeId)
                    .setImageAcceptedSize(screenHeight, screenWidth);
        }
        return builder.build();
    }

    @Override
    public void loadAd() {
        // Fails fast through the listener and the failure report when the loader is missing or the
        // activity is finished, without starting a request.
        if (adNative == null || !CommonUtils.isActivityAlive(activity)) {
            if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            reportFailure("Activity is not running");
            return;
        }

        // Nothing usable is cached, so a new ad is requested; with autoShow it is shown from
        // onRewardVideoAdLoad.
        if (!adLoaded || rewardVideoAd == null) {
            startLoad();
            return;
        }

        // getExpireTimestamp is non-null here because adLoaded and rewardVideoAd were checked
        // above. The ad counts as expired one second early: loaded at time t, it is reloaded from
        // t + 1,799,000 ms on.
        long now = System.currentTimeMillis();
        if (now >= getExpireTimestamp().getTime() - 1000) {
            startLoad();
            return;
        }

        // With autoShow off, a fresh ad stays cached for a later showAd call and nothing happens.
        if (autoShow) {
            rewardVideoAd.showRewardVideoAd(activity);
            // A shown ad is used up: the next show needs a new load.
            adLoaded = false;
            reportShow();
        }
    }

    @Override
    public void loadAd(boolean autoShow) {
        this.autoShow = autoShow;
        loadAd();
    }

    /**
     * Shows the cached ad only while it is loaded and at least one second short of expiry;
     * otherwise returns false without starting a new load.
     */
    @Override
    public boolean showAd() {
        if (!CommonUtils.isActivityAlive(activity)) {
            Logger.error("ad", "adrewardTT.show", new Exception("Activity is not running"));
            return false;
        }

        if (rewardVideoAd != null && adLoaded) {
            long now = System.currentTimeMillis();
            if (now < getExpireTimestamp().getTime() - 1000) {
                rewardVideoAd.showRewardVideoAd(activity);
                adLoaded = false;
                reportShow();
                return true;
            }
        }
        return false;
    }

    @Override
    public Date getExpireTimestamp() {
        if (rewardVideoAd != null && adLoaded) {
            return new Date(loadTimeMillis + 30 * 60 * 1000);
        }
        return null;
    }

    /**
     * SneakyThrows lets the checked Exception leave the constructor undeclared. The app id check
     * throws only when a listener is set, and an empty code id is only logged and reported, so
     * construction goes on.
     */
    @SneakyThrows
    private void checkPreconditions() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            Exception exception = new Exception("Activity is not running");
            Logger.error("ad", "adrewardTT.precondition", exception);
            throw exception;
        }
        // The app id is read from the default shared preferences under the key APPID1.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        if (CommonUtils.isEmpty(sp.getString("APPID1", "")) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            throw new Exception("网盟AppId空");
        }
        if (adCodeId == null || adCodeId.length() == 0) {
            Logger.info("ad", "激励广告ID空");
            if (listener != null) listener.onError(new ADError(-1, "激励广告ID空"));
        }
    }

    class DownloadProgressListener implements TTAppDownloadListener {

        @Override
        public void onIdle() {
            downloading = false;
        }

        /**
         * The flag turns repeated progress callbacks into a single toast until a pause, failure,
         * finish or idle resets it.
         */
        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                CommonUtils.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            CommonUtils.showToast(activity, "下载暂停");
            downloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            CommonUtils.showToast(activity, "下载失败");
            downloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            CommonUtils.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }
    }

    class RewardLoadListener implements TTAdNative.RewardVideoAdListener {

        /**
         * A failed load leaves adLoaded false from startLoad, so the next loadAd tries again.
         */
        @Override
        public void onError(int code, String msg) {
            Logger.error("ad", "adrewardTT.onADError", new Exception(code + "," + msg));
            reportFailure(msg);
            if (activity != null && listener != null) listener.onError(new ADError(code, msg));
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            // The load time is recorded first, so expiry counts from the moment the ad arrived.
            loadTimeMillis = System.currentTimeMillis();
            rewardVideoAd = ad;
            if (isReport) {
                Reporter.reportImpression(activity, 2, 8, adCodeId);
            }

            // A new interaction listener is attached to each loaded ad and reads the current
            // rewardVideoAd field.
            rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Logger.debug("ad", "激励广告显示");
                }

                @Override
                public void onAdVideoBarClick() {
                    // interaction type 4: app download ad
                    if (rewardVideoAd != null && rewardVideoAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        // The toast appears only for download-type ads while a download is already
                        // running.
                        if (downloading) {
                            CommonUtils.showToast(activity, "正在努力下载，请稍候");
                        }
                    }

                    if (isReport) {
                        Reporter.reportError(activity, 2, 8, adCodeId);
                    }
                }

                @Override
                public void onAdClose() {
                    if (activity != null && listener != null) listener.onClose();
                }

                @Override
                public void onVideoComplete() {
                    Logger.debug("ad", "激励广告播放完成");
                }

                @Override
                public void onVideoError() {
                    Logger.error("ad", "adrewardTT.onADError", new Exception("播放失败"));
                    if (activity != null && listener != null) listener.onError(new ADError(-1, "播放失败"));
                    reportFailure("播放失败");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                    // The listener is rewarded only when the SDK verifies the reward; the amount
                    // and name are ignored.
                    if (!rewardVerify) {
                        return;
                    }
                    Logger.info("ad", "激励广告激励发放");
                    if (activity != null && listener != null) listener.onReward();
                }

                @Override
                public void onSkippedVideo() {
                    Logger.debug("ad", "激励广告跳过");
                }
            });
            rewardVideoAd.setDownloadListener(new DownloadProgressListener());
            // With autoShow the ad is shown at once and the flag is cleared again, and onSuccess
            // below fires whether or not it was displayed.
            adLoaded = true;
            if (autoShow) {
                if (rewardVideoAd != null && activity != null) {
                    rewardVideoAd.showRewardVideoAd(activity);
                    adLoaded = false;
                    reportShow();
                }
            }

            if (listener != null) listener.onSuccess();
        }

        @Override
        public void onRewardVideoCached() {
            rewardCached = true;
        }
    }
}
