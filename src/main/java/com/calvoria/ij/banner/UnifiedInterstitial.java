package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

/**
 * 插屏广告
 */
public class UnifiedInterstitial extends AInterstitial {

    /**
     * Wraps UnifiedInterstitialAD, which renders and shows the interstitial itself. placementId is
     * the slot's position code.
     */
    private String placementId = "";
    private UnifiedInterstitialAD interstitialAd;


    public UnifiedInterstitial(final Activity activity, final boolean isAutoShow,
                               final String target,
                               final ADListener listener,
                               final PlatformConfig slot) {
        try {
            // Runs before any field is assigned. It only touches interstitialAd and container.
            destroyAd();
        } catch (Exception e) {
            Logger.error("ad", "initInterstitial.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = isAutoShow;
        this.listener = listener;
        this.target = target;
        this.isReport = ADShow.isRt(this.activity);
        placementId = slot.getPositionCode();
        // requestAd() destroys any previous ad and starts a new load.
        requestAd();
    }

    private void requestAd() {
        destroyAd();
        checkActivity();
        // The early return needs both an empty position code and a listener.
        if (CommonUtils.isEmpty(placementId) && listener != null) {
            listener.onError(new ADError(-1, "无普通广告位"));
            return;
        }
        interstitialAd = new UnifiedInterstitialAD(activity, resolveAppId(activity), placementId, new InterstitialAdListener());
        VideoOption.Builder builder = new VideoOption.Builder();
        builder.build();
        // Muted autoplay with policy 1. resolvePlayPolicy(1) returns 1, so the play policy is also
        // 1.
        VideoOption videoOption = builder.setAutoPlayMuted(true).setAutoPlayPolicy(1)
                .setDetailPageMuted(false).build();
        interstitialAd.setVideoOption(videoOption);
        interstitialAd.setVideoPlayPolicy(resolvePlayPolicy(videoOption.getAutoPlayPolicy(), activity));
        if (isReport) {
            Reporter.reportEvent(activity, 1, 1, placementId);
        }
        // Loading is deferred 100 ms. The null check skips it if destroyAd ran in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.loadAD();
                }
            }
        }, 100);
    }

    // 由自动播放策略换算视频播放策略，策略为0时按是否连接Wi-Fi决定
    public static int resolvePlayPolicy(final int policy, Context context) {
        // Mapping: 1 gives 1, 2 gives 2, and 0 gives 1 on Wi-Fi or 2 otherwise. Example: policy 0
        // on a cellular connection returns 2. Unknown values, or a failed network lookup, give 0.
        if (policy == 1) {
            return 1;
        } else if (policy == 0) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isWifiConnected = info != null && info.isConnected();

                return isWifiConnected ? 1 : 2;
            } catch (Exception e) {
                return 0;
            }
        } else if (policy == 2) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public void loadAd() {
        try {
            destroyAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkActivity();
            requestAd();
        } catch (Exception e) {
            Logger.error("ad", "AInterstitial.loadAd", e);
        }
    }

    @Override
    public void closeAd() {
        try {
            destroyAd();
        } catch (Exception e) {
            Logger.error("ad", "closeAd", e);
        }
    }

    @Override
    public void show() {
        if (interstitialAd != null) {
            // The activity overload is used only while the activity is not finishing. Otherwise
            // the no-argument overload is called.
            if (activity != null && !activity.isFinishing()) {
                interstitialAd.show(activity);
            } else {
                interstitialAd.show();
            }
            if (isReport) {
                Reporter.reportClick(activity, 1, 1, placementId);
            }
        }
    }

    @Override
    public void showAsPopupWindow() {
        if (interstitialAd != null) {
            if (activity != null && !activity.isFinishing()) {
                interstitialAd.showAsPopupWindow(activity);
            } else {
                interstitialAd.showAsPopupWindow();
            }
            if (isReport) {
                Reporter.reportClick(activity, 1, 1, placementId);
            }
        }
    }

    /**
     * close() runs before destroy(). The reference is then cleared so show calls become no-ops.
     */
    private void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.close();
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }

    class InterstitialAdListener implements UnifiedInterstitialADListener {
        @Override
        public void onADReceive() {
            if (isReport) {
                Reporter.reportImpression(activity, 1, 1, placementId);
            }
            if (interstitialAd.getAdPatternType() == 2) {
                // Only pattern type 2 gets a media listener, and all of its callbacks are empty.
                interstitialAd.setMediaListener(new InterstitialMediaListener());
            }
            // Auto-show uses the popup form, and it happens before the listener gets onSuccess.
            if (autoShow && interstitialAd != null) {
                if (activity != null && !activity.isFinishing()) {
                    interstitialAd.showAsPopupWindow(activity);
                } else {
                    interstitialAd.showAsPopupWindow();
                }
            }
            if (listener != null && interstitialAd != null) listener.onSuccess();
        }

        @Override
        public void onADOpened() {

        }

        @Override
        public void onADExposure() {

        }

        @Override
        public void onADClicked() {
            if (isReport) {
                Reporter.reportError(activity, 1, 1, placementId);
            }
        }

        @Override
        public void onADLeftApplication() {

        }

        @Override
        public void onADClosed() {
            // onClose is sent before the ad is destroyed.
            if (listener != null) listener.onClose();
            try {
                destroyAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNoAD(AdError error) {
            Logger.error("ad", "adinterstitial.onNoAD", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (isReport) {
                Reporter.reportWithCode(activity, 1, 1, placementId, error.getErrorMsg());
            }
            if (listener != null)
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
        }

        @Override
        public void onVideoCached() {

        }
    }

    private void checkActivity() {
        try {
            if (!CommonUtils.isActivityAlive(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                Logger.error("ad", "adinterstitial.precondition", e);
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * A non-empty app id on the slot wins. In portrait, type 7 is tried first and falls back to
     * type 1; landscape uses type 1 only.
     */
    private String resolveAppId(Context context) {
        if (CommonUtils.isEmpty(slot.getAppId())) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                String appId = ADShow.getInstance().getAppId(context, 7, target, 1);
                if (TextUtils.isEmpty(appId)) {
                    return ADShow.getInstance().getAppId(context, 1, target, 1);
                } else {
                    return appId;
                }
            } else {
                return ADShow.getInstance().getAppId(context, 1, target, 1);
            }
        } else {
            return slot.getAppId();
        }
    }

    // 抛出受检异常而无需在方法上声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    class InterstitialMediaListener implements UnifiedInterstitialMediaListener {

        @Override
        public void onVideoInit() {

        }

        @Override
        public void onVideoLoading() {

        }

        @Override
        public void onVideoReady(long l) {

        }

        @Override
        public void onVideoStart() {

        }

        @Override
        public void onVideoPause() {

        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onVideoError(AdError adError) {

        }

        @Override
        public void onVideoPageOpen() {

        }

        @Override
        public void onVideoPageClose() {

        }
    }
}
