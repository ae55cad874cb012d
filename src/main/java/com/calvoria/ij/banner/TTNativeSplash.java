/*
 * Loads a native self-rendered splash ad through the bytedance open ad SDK and draws it into the
 * caller's container. The constructor stores the inherited fields and checks preconditions. It
 * then calls initialize, which builds the SDK loader, reads the slot's position code and starts
 * loadAd. The load callback picks an ad, builds an AdNativeSplash view, registers it for clicks
 * and reports results to the listener, and to Reporter when isReport is set. Download-type ads
 * also get a DownloadStatusListener, which shares the downloading flag with this class to keep its
 * toasts from repeating.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.v.view.AdNativeSplash;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生自渲染开屏广告
 */
public class TTNativeSplash extends ASplash {
    private TTAdNative adNative;
    /**
     * Asks the SDK for up to three ads per load, though onNativeAdLoad renders at most one of
     * them.
     */
    private int adCount = 3;
    private int timeoutMillis = 0;
    /**
     * Set by onNativeAdLoad to the first returned ad whose image mode is not 5; stays null if
     * every ad is mode 5.
     */
    private TTNativeAd nativeAd;
    /**
     * Empty until initialize copies the slot's position code; it goes into the AdSlot request and
     * into every Reporter call.
     */
    private String codeId = "";
    /**
     * Written only by DownloadStatusListener; it makes the "下载中" toast appear once per run of
     * active-download events.
     */
    private boolean downloading = false;

    @SuppressWarnings("unused")
    private TTNativeSplash() {
    }

    /**
     * @param activity      Activity
     * @param adContainer   显示广告的容器
     * @param skipContainer 跳过按钮区域
     * @param timeoutMillis 时长(毫秒)，为 0 时取 3000
     * @param listener      事件监听
     */
    public TTNativeSplash(Activity activity, ViewGroup adContainer, View skipContainer,
                          int timeoutMillis, boolean isStretch, String target, ADSplashListener listener, PlatformConfig slot) {
        // These fields come from ASplash and must be set before checkPreconditions, which reads
        // activity, adContainer and listener.
        this.slot = slot;
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.timeoutMillis = timeoutMillis;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;

        // A timeoutMillis of 0 falls back to 3000 ms; negative values are kept as given.
        if (this.timeoutMillis == 0) {
            this.timeoutMillis = 3000;
        }
        // If a check fails, the constructor throws after the listener has already had onError, and
        // no load is started.
        checkPreconditions();
        initialize();
    }

    /**
     * 初始化
     */
    private void initialize() {
        // Read once here; every Reporter call below depends on this value.
        isReport = ADShow.isRt(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        codeId = slot.getPositionCode();
        loadAd();
    }

    /**
     * 获取广告数据
     */
    private void loadAd() {
        // Runs the checks again right before the request, so a failed check throws here instead of
        // sending it.
        checkPreconditions();
        adNative.loadNativeAd(buildAdSlot(), new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                // The SDK error is logged, reported with its message when isReport is set, and
                // passed to the listener with the SDK's own code.
                Logger.error("ad", "adsplashTT.onADError", new Exception(code + "," + message));
                if (isReport)
                    Reporter.reportWithCode(activity, 2, 9, codeId, message);
                if (listener != null)
                    listener.onError(new ADError(code, message));
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> list) {
                // A null or empty result goes to the listener as error -1 with no report.
                if (list == null || list.size() == 0) {
                    if (listener != null)
                        listener.onError(new ADError(-1, "没有原生自渲染"));
                    return;
                }
                // 跳过视频类素材 (image mode 5)
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getImageMode() != 5) {
                        nativeAd = list.get(i);
                        break;
                    }
                }
                // At least one image is required because only the first image URL is rendered.
                if (nativeAd != null && nativeAd.getImageList() != null
                        && nativeAd.getImageList().size() != 0) {
                    // The impression is reported as soon as a usable ad loads; the SDK's onAdShow
                    // callback below reports a separate event.
                    if (isReport) Reporter.reportImpression(activity, 2, 9, codeId);

                    // Clearing the container makes the splash view its only child; addView below
                    // relies on checkPreconditions having rejected a null container.
                    if (adContainer != null) adContainer.removeAllViews();
                    AdNativeSplash ans = new AdNativeSplash(activity);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    adContainer.addView(ans, params);
                    ans.setImageScaleType(isStretch);
                    ans.setSkipView(skipContainer);
                    ans.setListener(listener);
                    if (nativeAd.getAdLogo() != null) {
                        ans.setLogoImage(nativeAd.getAdLogo());
                    }
                    ans.setImage(nativeAd.getImageList().get(0).getImageUrl());

                    // Only download-type ads get the activity and the download listener; other
                    // interaction types need no extra binding.
                    switch (nativeAd.getInteractionType()) {
                        case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                            //绑定下载监听
                            nativeAd.setActivityForDownloadApp(activity);
                            nativeAd.setDownloadListener(new DownloadStatusListener());
                            break;
                        default:
                            break;
                    }
                    // The whole splash view is the click area, and no view is passed as a creative
                    // view.
                    List<View> clickViewList = new ArrayList<>();
                    clickViewList.add(ans);
                    List<View> creativeViewList = new ArrayList<>();
                    nativeAd.registerViewForInteraction(ans, clickViewList, creativeViewList, new TTNativeAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, TTNativeAd ad) {
                            // A click goes to the listener first, then to Reporter when reporting
                            // is on.
                            if (listener != null) listener.onClicked();
                            if (isReport) Reporter.reportClick(activity, 2, 9, codeId);
                        }

                        @Override
                        public void onAdCreativeClick(View view, TTNativeAd ad) {

                        }

                        @Override
                        public void onAdShow(TTNativeAd ad) {
                            if (isReport) Reporter.reportEvent(activity, 2, 9, codeId);
                        }
                    });
                    // The skip area is shown only after the ad view is built and registered.
                    if (skipContainer != null)
                        skipContainer.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        if (activity != null) {
                            listener.onSuccess();
                        }
                    }
                } else {
                    // A loaded ad with no images ends the same way as an empty result, as error
                    // -1.
                    if (listener != null) listener.onError(new ADError(-1, "没有原生自渲染"));
                }
            }
        });
    }

    /**
     * 穿山甲广告参数
     */
    private AdSlot buildAdSlot() {
        // These defaults are used only when activity is null.
        int width = 1080;
        int height = 1920;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Configuration config = activity.getResources().getConfiguration();
            // The screen width is overwritten by either orientation branch; it survives only for
            // other orientation values, and then height stays 1920. A 720-pixel-wide phone in
            // portrait still asks for 1080x1920.
            width = dm.widthPixels;
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = 1280;
                height = 755;
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 1080;
                height = 1920;
            }
        }
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height);
        builder.setNativeAdType(2);
        builder.setAdCount(adCount);
        builder.setCodeId(codeId);
        return builder.build();
    }

    /**
     * Checks run in order: the activity is alive, the container is not null, and the stored
     * "APPID1" preference is not empty. The first two always notify, log and throw. The app-id
     * check throws only when a listener exists, so with a null listener an empty app id passes.
     */
    private void checkPreconditions() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adsplashTT.precondition", e);
            throw sneakyThrow(e);
        }
        if (adContainer == null) {
            if (listener != null) listener.onError(new ADError(-1, "广告容器不能为null"));
            Exception e = new Exception("广告容器不能为null");
            Logger.error("ad", "adsplashTT.precondition", e);
            throw sneakyThrow(e);
        }
        String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "");
        if (CommonUtils.isEmpty(appId) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            throw sneakyThrow(new Exception("网盟AppId空"));
        }
    }

    /**
     * 不包装地抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is not checked, so the original checked exception is thrown
        // unwrapped. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)"; the method never returns.
        throw (T) thrown;
    }

    /**
     * Being a non-static inner class, it updates the outer downloading flag and shows its toasts
     * on the outer activity.
     */
    class DownloadStatusListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
                downloading = true;
                CommonUtils.showToast(activity, "下载中...");
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            // A pause, failure or finish each shows its toast and clears the flag, so a later
            // active event shows "下载中" again.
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
}
