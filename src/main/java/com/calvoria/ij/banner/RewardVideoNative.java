/*
 * Loads and shows a rewarded video ad through the TTAdNative SDK, with the same load, retry and
 * download-toast flow as the full-screen variant but its own rules for reward and errors. loadAd
 * starts a request, and RewardAdListener either stores the ad, attaches the interaction and
 * download listeners, marks it loaded and calls onSuccess, or schedules retryRunnable for at most
 * three attempts. showAd plays the ad only while it is loaded and at least one second before its
 * expiry. The reward reaches the listener only through a verified onRewardVerify callback.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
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
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;

import java.util.Date;

public class RewardVideoNative extends ARewardNative {

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds this
     * object, and retries posted here run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Wait between a failed load and the next attempt: 1000 * 20 = 20000 ms.
     */
    private long retryDelay = 1000 * 20L;
    private TTAdNative adNative;
    private String codeId = "";
    /**
     * The 1-based number of the current attempt: loadAd resets it to 1, retryRunnable raises it,
     * and onError gives up once it reaches 3.
     */
    private int loadCount = 1;
    private TTRewardVideoAd rewardAd;
    /**
     * True only after onRewardVideoAdLoad has finished its setup, and until showAd or a new loadAd
     * clears it.
     */
    private boolean loaded;
    private long loadTime;
    private int adCount = 1;

    /**
     * Private and never called here, so instances come only through the public constructor.
     */
    private RewardVideoNative(){}

    public RewardVideoNative(Activity activity, String target, ADRewardListener listener, PlatformConfig config) {
        this.slot = config;
        this.activity = activity;
        this.listener = listener;
        this.target = target;
        // For a dead activity this calls listener.onError and then throws, so no SDK client is
        // created.
        checkActivity();
        isReport = ADShow.isRt(activity);
        codeId = config.getPositionCode();
        // 创建TTAdNative对象, 用于调用广告请求接口
        adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
    }

    /**
     * Unlike the full-screen variant, there is no forced orientation. Both detected orientations
     * pass the smaller screen side first: a 1080x2340 screen gives setImageAcceptedSize(1080,
     * 2340) whether in portrait or landscape. The code id, user ID and size are set only when
     * activity is non-null.
     */
    private AdSlot buildAdSlot(){
        int height =1080;
        int width = 1920;

        AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setAdCount(adCount);
        if(activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int orientation = activity.getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                height = dm.heightPixels;
                width = dm.widthPixels;
                adSlotBuilder.setOrientation(2);
            }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                height = dm.widthPixels;
                width = dm.heightPixels;
                adSlotBuilder.setOrientation(1);
            }
            adSlotBuilder.setUserID("");
            adSlotBuilder.setCodeId(codeId)
                    .setImageAcceptedSize(height, width);
        }
        return adSlotBuilder.build();
    }

    @Override
    public void loadAd() {
        // A dead activity here only reports the error and returns, with no exception.
        if(!CommonUtils.isActivityAlive(activity)){
            if(listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }
        // Clearing the state and removing any pending retry keeps an earlier failing chain from
        // sending a second request next to this one.
        loaded = false;
        loadCount = 1;
        handler.removeCallbacks(retryRunnable);
        if(isReport) {
            Reporter.reportEvent(activity, 2, 8, codeId);
        }
        //加载广告
        adNative.loadRewardVideoAd(buildAdSlot(), new RewardAdListener());
    }

    @Override
    public boolean showAd() {
        if(!CommonUtils.isActivityAlive(activity)){
            Logger.error("ad", "adrewardnativeTT.show", new Exception("Activity is not running"));
            return false;
        }

        // loaded is tested first, so getExpireTimestamp is reached only when it returns non-null.
        // The -1000 leaves a one-second margin: for an ad loaded at time 0, a show is accepted
        // until 1,798,999 ms and refused from 1,799,000 ms.
        if(loaded && rewardAd != null && System.currentTimeMillis() < getExpireTimestamp().getTime()-1000){
            //展示广告
            rewardAd.showRewardVideoAd(activity);
            // A shown ad is used up: the next show needs a new load.
            loaded = false;
            if(isReport) {
                Reporter.reportClick(activity, 2, 8, codeId);
            }
            // True means the SDK show call was made; playback results arrive later through the
            // interaction listener.
            return true;
        }
        return false;
    }

    @Override
    public Date getExpireTimestamp() {
        // Null whenever no ad is held. Example: loadTime 1,000,000 ms gives an expiry of 2,800,000
        // ms.
        if(loaded) {
            // 广告加载后30分钟过期
            return new Date(loadTime + 1800000L);
        }
        return null;
    }

    /**
     * Runs one retry on the handler thread. checkActivity throws for a dead activity after it has
     * notified the listener, and the catch below absorbs that, so the chain ends quietly.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                checkActivity();
                // With an empty code id the chain ends here, and the listener gets the error.
                if(!CommonUtils.isEmpty(codeId)) {
                    // Raised before the request, so onError sees this attempt's number: 2 for the
                    // first retry and 3 for the second.
                    loadCount ++;
                    Logger.info("ad", "rewardLoadCount:"+loadCount);
                    if(isReport) {
                        Reporter.reportEvent(activity, 2, 8, codeId);
                    }
                    adNative.loadRewardVideoAd(buildAdSlot(), new RewardAdListener());
                }else{
                    Logger.info("ad", "no invalid posid");
                    if(listener != null) {
                        listener.onError(new ADError(-1, "激励广告ID空"));
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                Logger.info("ad", "no invalid activiy");
            }
        }
    };

    /**
     * Precondition for the constructor and retryRunnable: on a dead activity it calls
     * listener.onError, logs, and throws a checked Exception that the callers do not declare.
     */
    private void checkActivity(){
        if(!CommonUtils.isActivityAlive(activity)){
            if(listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e =new Exception("Activity is not running");
            Logger.error("ad", "adrewardnativeTT.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // 抛出受检异常而无需声明 throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Exception is rethrown unchanged;
        // T is inferred as RuntimeException at the call sites, which lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    class RewardAdListener implements TTAdNative.RewardVideoAdListener {
        /**
         * An error that arrives while an ad is held goes straight to the listener, with no retry.
         * Otherwise, trace: attempt 1 fails and posts a retry, attempt 2 fails and posts again,
         * and attempt 3 fails and reports onError with the SDK code and message.
         */
        @Override
        public void onError(int code, String message) {
            if(isReport) {
                Reporter.reportWithCode(activity, 2, 8, codeId, message);
            }
            if(loaded) {
                Logger.error("ad", "adrewardnativeTT.onADError", new Exception(code+","+message));
                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            }else{
                if(loadCount < 3){
                    Logger.debug("ad", "adrewardnativeTT.onADError:"+ code+","+message);
                    // Removed before posting, so at most one retry is queued at a time.
                    handler.removeCallbacks(retryRunnable);
                    handler.postDelayed(retryRunnable, retryDelay);
                }else {
                    Logger.error("ad", "adrewardnativeTT.onADError", new Exception(code + ","+message));
                    handler.removeCallbacks(retryRunnable);
                    if (listener != null) {
                        listener.onError(new ADError(code, message));
                    }
                }
            }
        }

        /**
         * loaded is set only after both listeners are attached, so showAd cannot play the ad
         * before its callbacks are in place, and onSuccess comes last, when the ad is ready to
         * show.
         */
        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            rewardAd = ad;
            // A success cancels any retry still queued from an earlier failure.
            handler.removeCallbacks(retryRunnable);
            loadTime = System.currentTimeMillis();
            if(isReport) {
                Reporter.reportImpression(activity, 2, 8, codeId);
            }
                rewardAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Logger.debug("ad", "激励广告显示");
                    }

                    // The wait toast appears only for download-type ads whose download is already
                    // active, as tracked by downloading.
                    @Override
                    public void onAdVideoBarClick() {
                        //下载提示
                        if (rewardAd!=null && rewardAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                            if(downloading){
                                CommonUtils.showToast(activity, "正在努力下载，请稍候");
                            }
                        }
                        if (isReport) {
                            Reporter.reportError(activity, 2, 8, codeId);
                        }
                    }

                    @Override
                    public void onAdClose() {
                        if (activity != null && listener != null) {
                            listener.onClose();
                        }
                    }

                    // Completion only logs; granting the reward is left to onRewardVerify.
                    @Override
                    public void onVideoComplete() {
                        Logger.debug("ad", "激励广告播放完成");
                    }

                    // A playback failure reaches the listener as onError with code -1. It is
                    // separate from load failures and does not start the retry chain.
                    @Override
                    public void onVideoError() {
                        Logger.error("ad", "adrewardTT.onADError", new Exception("播放失败"));
                        if (activity != null && listener != null) {
                            listener.onError(new ADError(-1, "播放失败"));
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        // The reward is granted only when verified. rewardAmount and rewardName
                        // are not consulted.
                        Logger.info("ad", "激励广告激励发放");
                        if (rewardVerify && activity != null && listener != null) {
                            listener.onReward();
                        }
                    }

                    // Skipping only logs and grants nothing by itself.
                    @Override
                    public void onSkippedVideo() {
                        Logger.debug("ad", "激励广告跳过");
                    }
                });

            // Reset for each new ad, so a download state left from an earlier ad does not trigger
            // the wait toast.
            downloading = false;
            rewardAd.setDownloadListener(new AppDownloadListener());
            loaded = true;
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onRewardVideoCached() {
        }
    }

    /**
     * Shared by the click handler and AppDownloadListener: true from the first active-download
     * callback until an idle, pause, failure or finish callback.
     */
    private boolean downloading = false;
    class AppDownloadListener implements TTAppDownloadListener {

        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // The flag makes the toast show once per active phase rather than on every progress
            // callback.
            if(!downloading){
                downloading = true;
                CommonUtils.showToast(activity,"下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            CommonUtils.showToast(activity,"下载暂停");
            downloading = false;
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            CommonUtils.showToast(activity,"下载失败");
            downloading = false;
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            CommonUtils.showToast(activity,"下载完成");
            downloading = false;
        }

        @Override
        public void onInstalled(String fileName, String appName) {
        }
    }
}
