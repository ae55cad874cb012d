/*
 * Loads a standard TT SDK splash ad and shows its view in the caller's container. Construction
 * mirrors the express variant: copy arguments into the ASplash fields, default the timeout, check
 * preconditions, then initAd starts loadAd. loadAd clears the container, checks the code id,
 * reports the request and calls loadSplashAd with the timeout. SplashListener maps SDK results
 * onto the caller's listener: error and timeout go to onError, load attaches the view, show gives
 * onSuccess, click gives onClicked, and skip or time-over give onDismissed. splashAd and
 * downloading are shared so the click handler can see a running download.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;

/**
 * 开屏广告
 */
public class SplashAd extends ASplash {

    private TTAdNative adNative;
    /**
     * Passed to loadSplashAd in milliseconds; zero from the caller becomes 3000.
     */
    private int timeout = 0;
    /**
     * Stored on load so the click handler can read the ad's interaction type.
     */
    private TTSplashAd splashAd;
    /**
     * Set by DownloadListener and read in onAdClicked to warn when a download is already running.
     */
    private boolean downloading = false;
    /**
     * Set in initAd and sent in the slot and in every Reporter call.
     */
    private String codeId = "";


    private SplashAd() {
    }

    /**
     * @param activity       activity
     * @param adContainer    广告View的容器
     * @param skip           跳过按钮
     * @param timeoutMillis  加载广告超时设置毫秒,默认3000
     * @param isStretch      拉伸
     * @param listener       加载广告回调监听
     * @param slot           广告属性
     */
    public SplashAd(
            Activity activity,
            ViewGroup adContainer,
            View skip,
            int timeoutMillis,
            boolean isStretch,
            String target,
            ADSplashListener listener,
            PlatformConfig slot) {

        this.slot = slot;
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skip;
        // Only exactly zero is defaulted; negative values are kept.
        this.timeout = timeoutMillis;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;

        if (this.timeout == 0) {
            this.timeout = 3000;
        }
        // Throws out of the constructor on failure, after notifying a non-null listener, so no
        // load starts.
        this.checkPreconditions();
        this.initAd();
    }

    private void initAd() {
        // Read once; all report calls in the listeners use this value.
        this.isReport = ADShow.isRt(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        codeId = slot.getPositionCode();
        this.loadAd();
    }

    private void loadAd() {
        // Clearing is posted to the UI thread; runOnUiThread runs it at once when already on that
        // thread, otherwise later.
        if (adContainer != null) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adContainer.removeAllViews();
                    }
                });
            }
        }
        // An empty code id stops the load only when a listener exists; with a null listener the
        // request goes out with an empty id.
        if (CommonUtils.isEmpty(codeId) && listener != null) {
            listener.onError(new ADError(-1, "广告条ID空"));
            return;
        }
        if (isReport) {
            // The request event is reported before the load call, so it counts attempts, including
            // ones that later fail.
            Reporter.reportEvent(activity, 2, 2, codeId);
        }
        // The SDK reports the outcome through SplashListener, including onTimeout when the timeout
        // passes.
        adNative.loadSplashAd(this.buildAdSlot(), new SplashListener(), timeout);
    }

    /*
     * @return AdSlot
     * default layout{1080,1920}
     */
    private AdSlot buildAdSlot() {
        // Same size choice as the express variant: 1080x1920 with a null activity, 1280x755 in
        // landscape, 1080x1920 in portrait, else screen width by 1920.
        int w = 1080;
        int h = 1920;
        if (null != activity) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Configuration configuration = activity.getResources().getConfiguration(); //获取设置的配置信息
            int ori = configuration.orientation; //获取屏幕方向
            w = dm.widthPixels;
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                w = 1280;
                h = 755;
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                w = 1080;
                h = 1920;
            }
        }
        AdSlot.Builder builder = (new AdSlot.Builder())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(w, h);
        // One ad is requested.
        builder.setAdCount(1);
        builder.setCodeId(codeId);
        return builder.build();
    }

    /**
     * Same three checks as the express variant; the app id check throws only when a listener is
     * set.
     */
    private void checkPreconditions() {
        try {
            if (!CommonUtils.isActivityAlive(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                Logger.error("ad", "adsplashTT.precondition", e);
                throw e;
            }
            if (adContainer == null) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "广告容器不能为null"));
                }
                Exception e = new Exception("广告容器不能为null");
                Logger.error("ad", "adsplashTT.precondition", e);
                throw e;
            }
            String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "");
            if (CommonUtils.isEmpty(appId) && listener != null) {
                listener.onError(new ADError(-1, "网盟AppId空"));
                throw new Exception("网盟AppId空");
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception type without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erased cast, checked at no point; the return type exists only for the "throw
        // sneakyThrow(...)" form.
        throw (T) thrown;
    }

    class SplashListener implements TTAdNative.SplashAdListener {

        @MainThread
        @Override
        public void onError(int code, String message) {
            // The code and message are joined as "code,message" in an Exception so the log carries
            // a stack trace.
            Logger.error("ad", "adsplashTT.onNoAD", new Exception(code + "," + message));
            if (isReport) {
                Reporter.reportWithCode(activity, 2, 2, codeId, message);
            }
            if (listener != null) {
                listener.onError(new ADError(code, message));
            }
        }

        @MainThread
        @Override
        public void onSplashAdLoad(TTSplashAd ad) {
            // A null ad is ignored, and the listener hears nothing.
            if (ad == null) {
                return;
            }
            if (isReport) {
                // The impression is reported on load; onAdShow reports separately.
                Reporter.reportImpression(activity, 2, 2, codeId);
            }
            splashAd = ad;
            View view = ad.getSplashView();

            //把SplashView 添加到ViewGroup中
            adContainer.removeAllViews();
            adContainer.addView(view);
            // The caller's skip view is hidden if visible.
            if (skipContainer != null) {
                if (skipContainer.getVisibility() == View.VISIBLE) {
                    skipContainer.setVisibility(View.GONE);
                }
            }
            ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {

                @Override
                public void onAdClicked(View view, int type) {
                    if (listener != null) {
                        listener.onClicked();
                    }
                    if (splashAd != null) {
                        if (splashAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                            if (downloading) {
                                CommonUtils.showToast(activity, "正在努力下载，请稍候");
                            }
                        }
                    }
                    if (isReport) {
                        Reporter.reportError(activity, 2, 2, codeId);
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                    // onSuccess fires when the ad is shown, not when it loads.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    if (isReport) {
                        Reporter.reportClick(activity, 2, 2, codeId);
                    }
                }

                @Override
                public void onAdSkip() {
                    // Skip and time-over both end in onDismissed, so the caller cannot tell them
                    // apart.
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }

                @Override
                public void onAdTimeOver() {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });
            // Bound for every splash ad regardless of interaction type.
            ad.setDownloadListener(new DownloadListener());
        }

        @MainThread
        @Override
        public void onTimeout() {
            // A timeout is logged and reported like an error and reaches the listener as code -1.
            Logger.error("ad", "adsplashTT.onNoAD", new Exception("-1,加载超时"));
            if (isReport) {
                Reporter.reportWithCode(activity, 2, 2, codeId, "加载超时");
            }
            if (listener != null) {
                listener.onError(new ADError(-1, "超时"));
            }
        }
    }

    /**
     * Same toast logic as the express variant: "下载中..." once per active run, and pause, failure,
     * finish and idle reset the flag.
     */
    class DownloadListener implements TTAppDownloadListener {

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

        @Override
        public void onIdle() {
            downloading = false;
        }
    }

}
