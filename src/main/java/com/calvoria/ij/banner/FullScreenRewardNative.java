/*
 * Loads and shows a full-screen video ad through the TTAdNative SDK for a reward slot, and passes
 * each outcome to the caller's ADRewardListener. The constructor checks the activity and creates
 * the SDK client. loadAd resets the attempt counter and starts a request, and FullScreenAdListener
 * then either stores the ad and calls onSuccess, or schedules retryRunnable on the handler, for at
 * most three attempts. showAd plays the stored ad once and clears loaded. The interaction and
 * download listeners share the downloading flag, which decides whether a click shows a wait toast.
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
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ARewardNative;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;

import java.util.Date;

public class FullScreenRewardNative extends ARewardNative {

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds this
     * object, and retries posted here run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Wait between a failed load and the next attempt: 1000 * 20 = 20000 ms, so three failing
     * attempts add about 40 seconds of delay.
     */
    private long retryDelay = 1000 * 20L;
    private TTAdNative adNative;
    private String codeId = "";
    /**
     * The 1-based number of the current attempt: loadAd resets it to 1, retryRunnable raises it,
     * and onError stops retrying once it reaches 3.
     */
    private int loadCount = 1;
    private TTFullScreenVideoAd fullScreenAd;
    /**
     * True from a successful load until showAd plays the ad or a new loadAd starts; it gates both
     * showAd and getExpireTimestamp.
     */
    private boolean loaded;
    private long loadTime;
    private int adCount = 1;
    /**
     * Taken from config.getDirection(): 1 and 0 override the detected orientation in buildAdSlot,
     * while -1 and any other value keep it.
     */
    private int forcedOrientation = -1;

    /**
     * Private and never called here, so instances come only through the public constructor.
     */
    private FullScreenRewardNative(){}

    public FullScreenRewardNative(Activity activity, String target, ADRewardListener listener, PlatformConfig config) {
        this.slot = config;
        this.activity = activity;
        this.listener = listener;
        this.target = target;
        // For a dead activity this calls listener.onError and then throws, so the constructor
        // fails before any SDK client is created.
        checkActivity();
        isReport = ADShow.isRt(activity);
        codeId = config.getPositionCode();
        forcedOrientation = config.getDirection();
        // 创建TTAdNative对象, 用于调用广告请求接口
        adNative = TTAdSdk.getAdManager().createAdNative(activity.getApplicationContext());
    }

    /**
     * Both detected orientations pass the smaller screen side first to setImageAcceptedSize: a
     * 1080x2340 portrait screen gives height 1080 and width 2340, and the same screen in landscape
     * gives the same pair. A forced orientation then replaces the pair with 1080,1920 for 1 or
     * 1920,1080 for 0. The code id and image size are set only when activity is non-null.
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
            //强制竖屏
            if(forcedOrientation == 1){
                height =1080;
                width = 1920;
                adSlotBuilder.setOrientation(1);
            } else if (forcedOrientation == 0) {
                //强制横屏
                height = 1920;
                width =1080;
                adSlotBuilder.setOrientation(2);
            }

            adSlotBuilder.setCodeId(codeId)
                    .setImageAcceptedSize(height, width);
        }
        return adSlotBuilder.build();
    }

    @Override
    public void loadAd() {
        // Unlike the constructor, a dead activity here only reports the error and returns, with no
        // exception.
        if(!CommonUtils.isActivityAlive(activity)){
            if(listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }
        // Clearing the state and removing any pending retry keeps an earlier failing chain from
        // firing a second request next to this one.
        loaded = false;
        loadCount = 1;
        handler.removeCallbacks(retryRunnable);
        if(isReport) {
            Reporter.reportEvent(activity, 2, 4, codeId);
        }
        //加载广告
        adNative.loadFullScreenVideoAd(buildAdSlot(), new FullScreenAdListener());
    }

    @Override
    public boolean showAd() {
        if(!CommonUtils.isActivityAlive(activity)){
            Logger.error("ad", "adrewardnativeTT.show", new Exception("Activity is not running"));
            return false;
        }

        // A shown ad is used up: loaded is cleared, so the next show needs a new load.
        if(loaded && fullScreenAd != null){
            //展示广告
            fullScreenAd.showFullScreenVideoAd(activity);
            loaded = false;
            if(isReport) {
                Reporter.reportClick(activity, 2, 4, codeId);
            }
            // True means the SDK show call was made; playback results arrive later through the
            // interaction listener.
            return true;
        }
        return false;
    }

    @Override
    public Date getExpireTimestamp() {
        // Null whenever no ad is held. Example: an ad loaded at loadTime 1,000,000 ms expires at
        // 2,800,000 ms.
        if(loaded) {
            // 广告加载后30分钟过期
            return new Date(loadTime + 1800000L);
        }
        return null;
    }

    /**
     * Runs one retry on the handler thread. checkActivity throws for a dead activity after it has
     * notified the listener, and the catch below absorbs that, so the chain stops there and
     * nothing reaches the Looper.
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
                    Logger.info("ad", "nativeLoadCount:"+loadCount);
                    if(isReport) {
                        Reporter.reportEvent(activity, 2, 4, codeId);
                    }
                    adNative.loadFullScreenVideoAd(buildAdSlot(), new FullScreenAdListener());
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
        // The cast to T is unchecked and erased, so the original Exception is rethrown unchanged.
        // At the call sites T is inferred as RuntimeException, and the RuntimeException return
        // type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    //创建 FullScreenVideoAd 广告请求监听
    class FullScreenAdListener implements TTAdNative.FullScreenVideoAdListener {
        /**
         * Called for each failed request. Trace: attempt 1 fails with loadCount 1 and a retry is
         * posted; the retry runs with 2, fails and posts again; the next runs with 3 and fails,
         * and only then does the listener get onError with the SDK code and message.
         */
        @Override
        public void onError(int code, String message) {
            // Removing first keeps at most one retry queued, even if errors arrive more than once.
            handler.removeCallbacks(retryRunnable);
            if(isReport) {
                Reporter.reportWithCode(activity, 2, 4, codeId, message);
            }
            if(loadCount >= 3 ){
                // Code 20001 only selects a different log tag; the listener receives the same
                // ADError either way.
                if(code == 20001) {
                    Logger.error("ad", "adrewardnativeTT.onNoAD", new Exception(code+","+message));
                }else {
                    Logger.error("ad", "adrewardnativeTT.onADError", new Exception(code+","+message));
                }
                if(listener != null) {
                    listener.onError(new ADError(code, message));
                }
            }else {
                handler.postDelayed(retryRunnable, retryDelay);
            }
        }

        /**
         * The ad is stored and marked loaded before listener.onSuccess, so a listener that calls
         * showAd from onSuccess finds it ready; the interaction and download listeners are
         * attached only after that call.
         */
        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
            fullScreenAd = ad;
            loaded = true;
            // A success cancels any retry still queued from an earlier failure.
            handler.removeCallbacks(retryRunnable);
            loadTime = System.currentTimeMillis();
            if(isReport) {
                Reporter.reportImpression(activity, 2, 4, codeId);
            }
            if (listener != null && activity != null) {
                listener.onSuccess();
            }
            fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                @Override
                public void onAdShow() {
                }

                // The wait toast appears only for download-type ads whose download is already
                // active, as tracked by downloading.
                @Override
                public void onAdVideoBarClick() {
                    Logger.info("ad", "广告点击");
                    //下载提示
                    if (fullScreenAd !=null && fullScreenAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                        if(downloading){
                            CommonUtils.showToast(activity, "正在努力下载，请稍候");
                        }
                    }
                    if (isReport) {
                        Reporter.reportError(activity, 2, 4, codeId);
                    }
                }

                @Override
                public void onAdClose() {
                    if (activity != null && listener != null) {
                        listener.onClose();
                    }
                }

                // Both completion and skipping call onReward, so a skipped video is rewarded too.
                @Override
                public void onVideoComplete() {
                    Logger.info("ad", "视频广告激励发放");
                    if (activity != null && listener != null) {
                        listener.onReward();
                    }
                }

                @Override
                public void onSkippedVideo() {
                    Logger.info("ad", "视频广告激励发放");
                    if (activity != null && listener != null) {
                        listener.onReward();
                    }
                }
            });
            fullScreenAd.setDownloadListener(new AppDownloadListener());
        }

        @Override
        public void onFullScreenVideoCached() {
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
