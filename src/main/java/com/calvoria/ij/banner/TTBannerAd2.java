/*
 * Loads one native ad through the TTAdSdk native API and draws it as an AdNativeBanner inside a
 * container. The container is passed in, created as an overlay on the activity's content window,
 * or looked up by view id. Each constructor sizes the banner (50dp high unless the container's
 * layout params give a positive size), then initBanner checks preconditions, creates the
 * TTAdNative and calls loadAd. The NativeAdCallback result either builds the view or schedules a
 * retry or reports the error. While refresh is above zero, each shown banner posts refreshTask,
 * which checks foreground state on a worker thread and asks refreshHandler to reload or to wait
 * another period.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.util.ResourceIds;
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.v.view.AdNativeBanner;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 创建原生横幅广告banner
 */
public class TTBannerAd2 extends ABanner {
    /**
     * Created once in initBanner; while it is null, loadAd reports an error instead of requesting,
     * and the refresh paths skip loading.
     */
    private TTAdNative adNative;
    private TTNativeAd nativeAd;
    private String codeId;
    /**
     * Passed to AdSlot.setAdCount; onNativeAdLoad reads only the first ad of the returned list, so
     * a larger count would not show more ads.
     */
    private int adCount = 1;
    /**
     * Starts true and is cleared by the first successful load, or by the first failure that uses
     * the retryable codes in NativeAdCallback.onError; while true, such failures go to the
     * listener instead of being retried.
     */
    private boolean firstRequest;

    /**
     * Resets the fields only; it sets no activity, container or listener, so this instance cannot
     * load.
     */
    private TTBannerAd2() {
        adNative = null;
        nativeAd = null;
        firstRequest = true;
        codeId = "";
    }

    /**
     * Uses a container supplied by the caller; the container is never detached from its parent on
     * release, because isWindow stays unset here.
     */
    public TTBannerAd2(Activity activity, ViewGroup bannerContainer, boolean autoShow, String target, ADListener listener, PlatformConfig slot) {
        adNative = null;
        nativeAd = null;
        firstRequest = true;
        codeId = "";
        try {
            // Wrapped in its own try block so that a failure while clearing earlier state does not
            // stop the rest of the construction.
            releaseBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.listener = listener;
        this.target = target;
        // Starts at 50dp converted to pixels; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not
        // positive, so only an explicit pixel size replaces it, e.g. a container 150px high gives
        // defaultHeight 150.
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if (this.bannerContainer != null) {
            int hp = this.bannerContainer.getLayoutParams().height;
            if (hp > 0) {
                this.defaultHeight = hp;
            }
            int wp = this.bannerContainer.getLayoutParams().width;
            if (wp > 0) {
                this.defaultWidth = wp;
            }
        }
        // Throws, through checkPreconditions, when the activity is not alive or the container is
        // null, so construction fails in those cases.
        initBanner(bannerContainer);
    }

    /**
     * Builds its own full-width container and adds it over the activity's content; offset is a
     * margin from the chosen edge, e.g. TOP with offset 20 puts the banner 20px below the top.
     */
    public TTBannerAd2(Activity activity,
                       BannerPosition bannerPosition,
                       int offset,
                       boolean autoShow, String target,
                       ADListener listener,
                       PlatformConfig slot) {
        adNative = null;
        nativeAd = null;
        firstRequest = true;
        codeId = "";
        try {
            releaseBanner();
        } catch (Exception e) {
            Logger.error("ad", "initBannerTT.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if (activity != null) {
            // The container's height is defaultHeight, which is always the 50dp value here,
            // because no caller layout params exist to override it.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    defaultHeight);
            if (bannerPosition == BannerPosition.TOP) {
                fl.topMargin = offset;
                fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else {
                fl.bottomMargin = offset;
                fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            }
            bannerContainer = new FrameLayout(activity);
            // addContentView places the new container above the existing layout; isWindow then
            // tells releaseBanner to remove the container from its parent as well.
            activity.addContentView(bannerContainer, fl);
            isWindow = true;
        }
        // With a null activity no container is created, so this call ends in the null-container
        // precondition exception.
        initBanner(bannerContainer);
    }

    /**
     * Looks the container up by id in the activity's view tree and declares the checked exception
     * that a failed lookup raises.
     */
    public TTBannerAd2(Activity activity,
                       int containerId,
                       boolean autoShow, String target,
                       ADListener listener,
                       PlatformConfig slot) throws Exception {
        adNative = null;
        nativeAd = null;
        firstRequest = true;
        codeId = "";
        try {
            releaseBanner();
        } catch (Exception e) {
            Logger.error("ad", "initBannerTT.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if (activity != null) {
            try {
                // A view that is not a ViewGroup makes the cast throw, and that is turned into the
                // Exception below; a missing id returns null without throwing and is caught later
                // by checkPreconditions.
                bannerContainer = (ViewGroup) activity.findViewById(containerId);
                if (bannerContainer != null) {
                    int hp = bannerContainer.getLayoutParams().height;
                    if (hp > 0) {
                        defaultHeight = hp;
                    }
                    int wp = bannerContainer.getLayoutParams().width;
                    if (wp > 0) {
                        defaultWidth = wp;
                    }
                }
            } catch (Exception e) {
                Logger.error("ad", "initBannerTT", e);
                bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        initBanner(bannerContainer);
    }

    /**
     * Setup must run in this order: preconditions, the app id check, then the reporting flag and
     * ad client, and only then the first load.
     */
    private void initBanner(ViewGroup adContainer) {
        checkPreconditions();
        String appId = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("APPID1", "");
        // The early return happens only when a listener exists; with no listener, setup continues
        // even though the stored APPID1 value is empty.
        if (CommonUtils.isEmpty(appId) && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }
        // isReport is read once here and gates every Reporter call in this class.
        isReport = ADShow.isRt(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        codeId = slot.getPositionCode();
        checkAndLoad();

    }

    private void checkAndLoad() {
        checkPreconditions();
        loadAd();
    }

    /**
     * 创建ad请求参数AdSlot
     */
    private AdSlot buildAdSlot() {
        // The 600x90 size is used only when there is no activity; otherwise the size comes from
        // the container-derived defaults.
        int adWidth = 600;
        int adHeight = 90;
        if (activity != null) {
            adHeight = defaultHeight;
            // A width that is zero or unset falls back to the screen width, e.g. no explicit width
            // on a 1080px screen requests 1080 x defaultHeight.
            if (defaultWidth <= 0) {
                adWidth = ScreenUtil.getScreenWidth(activity);
            } else {
                adWidth = defaultWidth;
            }
            Log.e("=========", "" + adWidth + ":" + adHeight);

        }
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(adWidth, adHeight)
                .setAdCount(adCount);
        builder.setNativeAdType(1);
        builder.setCodeId(codeId);

        return builder.build();
    }

    @Override
    public void setRefresh(int refresh) {
        // The equality check compares the raw argument with the value already clamped, so setting
        // 10 twice runs the body twice and ends at 30 both times.
        if (refresh == this.refresh) {
            return;
        }
        this.refresh = refresh;
        // Zero turns refresh off, and every other value is clamped to 30..120 seconds, e.g. 10
        // becomes 30, -5 becomes 30 and 300 becomes 120.
        if (this.refresh < 30 && this.refresh != 0) {
            this.refresh = 30;
        }
        if (this.refresh > 120) {
            this.refresh = 120;
        }
        // Reschedules only while a banner is showing; with no banner yet, the next successful load
        // in onNativeAdLoad schedules with the new value.
        if (bannerView != null) {
            refreshHandler.removeCallbacks(refreshTask);
            if (this.refresh > 0) {
                refreshHandler.postDelayed(refreshTask, this.refresh * 1000);
            }
        }
    }

    @Override
    public void setShowClose(boolean show) {
        showClose = show;
        if (bannerView != null) {
            try {
                if (bannerView instanceof AdNativeBanner) {
                    ((AdNativeBanner) bannerView).closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("ad", "banner setShowClose:", e);
            }
        }
    }

    @Override
    public void loadAd() {
        // Cancels any queued refresh first, so a direct call and a pending timer do not both start
        // a request.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        }
        // firstRequest is set by the constructors only, so a failed refresh-driven request is
        // retried instead of ending the refresh cycle.
        if (adNative != null) {
            if (isReport) {
                Reporter.reportEvent(activity, 2, 10, codeId);
            }
            // Results come back to a new NativeAdCallback, which shows the ad or handles the
            // failure and the next refresh.
            adNative.loadNativeAd(buildAdSlot(), new NativeAdCallback());
        } else {
            if (listener != null) {
                listener.onError(new ADError(-1, "未创建对象"));
            }
        }
    }

    @Override
    public void removeBanner() {
        try {
            releaseBanner();
        } catch (Exception e) {
            Logger.error("ad", "remove banner", e);
        }

    }

    @Override
    public void setVisible(boolean show) {
        // autoShow is stored, so hiding the banner here also keeps the next loaded banner from
        // showing itself automatically.
        autoShow = show;
        if (isReport && show) {
            // The report is sent on every call with show true, including the automatic call at the
            // end of onNativeAdLoad.
            Reporter.reportClick(activity, 2, 10, codeId);
        }
        if (bannerContainer != null) {
            bannerContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setBackgroupColor(String color) {
        // An empty string becomes fully transparent; a string Color.parseColor rejects is ignored
        // and leaves the old background, though it stays stored for later banners.
        defaultBgColor = CommonUtils.isEmpty(color) ? "#00000000" : color;
        if (bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception ig) {
            }

        }

    }

    @Override
    public void setTitleFontSize(float sizesp) {
        // The value is stored so banners built by later loads use it; the current banner is
        // updated only when it is an AdNativeBanner.
        titleFontSize = sizesp;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleFontSize(sizesp);
        }
    }

    @Override
    public void setTitleColor(String color) {
        titleColor = color;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setTitleColor(color);
        }
    }

    @Override
    public void setSubtitleFontSize(float sizesp) {
        subtitleFontSize = sizesp;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleFontSize(sizesp);
        }
    }

    @Override
    public void setSubtitleColor(String color) {
        subtitleColor = color;
        if (bannerView != null && bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) bannerView).setSubtitleColor(color);
        }
    }


    /**
     * Built with the no-argument Handler constructor during object construction, so it runs on the
     * Looper of the thread that created this object; the worker thread in refreshTask reports back
     * only through messages to it.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 means the app was in the foreground; the activity is checked again
                // because it may have ended while the worker thread ran.
                case 1:
                    // 在前台
                    if (adNative != null && CommonUtils.isActivityAlive(activity)) {
                        loadAd();
                    }
                    break;
                // Messages 0 (background) and -1 (check failed) do not load; they re-post
                // refreshTask after another full period, so polling goes on while the app stays
                // hidden.
                case -1:
                case 0://进入后台记时
                    try {
                        refreshHandler.removeCallbacks(refreshTask);
                        if (refresh > 0) {
                            refreshHandler.postDelayed(refreshTask,
                                    refresh * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Runs once per refresh period; it posts no follow-up itself, because loadAd or the handler
     * messages decide the next run.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            // Skips everything once the activity is gone, finishing or, on API 17 and later,
            // destroyed; nothing is re-posted then, so the refresh cycle ends.
            boolean canRequest = ((activity == null || activity
                    .isFinishing()) ? false : true);
            if (canRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                    canRequest = false;
                }
            }
            if (adNative != null && canRequest) {
                // 检查应用是否在前台
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivityManager am = (ActivityManager) activity
                                    .getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> processes = am
                                    .getRunningAppProcesses();
                            for (ActivityManager.RunningAppProcessInfo rpi : processes) {
                                if (rpi.processName.equals(activity
                                        .getPackageName())) {
                                    // Both foreground and visible importance count as foreground;
                                    // any lower importance is treated as background.
                                    if (rpi.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                            && rpi.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        // Is background now.
                                        refreshHandler
                                                .sendEmptyMessage(0);
                                        Logger.debug("ad",
                                                "loop banner BACKGROUND");
                                    } else {
                                        refreshHandler
                                                .sendEmptyMessage(1);
                                        Logger.debug("ad",
                                                "loop banner FOREGROUND");
                                    }
                                    // Stops at the first process whose name equals the package
                                    // name; if none matches, no message is sent and the refresh
                                    // cycle stops until loadAd or setRefresh re-arms it.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception here, including a null process list, sends -1 so the
                            // timer is re-armed instead of lost.
                            refreshHandler.sendEmptyMessage(-1);
                            Logger.debug("ad", "loop banner err:" + e);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Cancels the pending refresh before removing views, so a queued task cannot load into a
     * container that is being cleared.
     */
    private void releaseBanner() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            if (bannerView != null) {
                // The overlay container is detached only when a banner view was set; if no ad was
                // shown yet, an overlay container stays attached but empty.
                if (isWindow) {
                    ViewGroup vg = (ViewGroup) bannerContainer.getParent();
                    if (vg != null) {
                        vg.removeView(bannerContainer);
                    }
                }
                bannerView = null;
            }
        }
    }

    @SneakyThrows
    private void checkPreconditions() {
        // The listener hears the error before the exception is thrown, so callers get both the
        // callback and the exception.
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adbannerTT.precondition", e);
            throw e;
        } else if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            }
            Exception e = new Exception("广告位置容器不能为null");
            Logger.error("ad", "adbannerTT.precondition", e);
            throw e;
        }
    }

    /*
     * 广告加载回调接口
     */
    class NativeAdCallback implements TTAdNative.NativeAdListener {

        @Override
        public void onError(int code, String msg) {
            // Cancels any queued refresh so that only the delay chosen below, if any, stays
            // scheduled.
            refreshHandler.removeCallbacks(refreshTask);
            if (isReport) {
                Reporter.reportWithCode(activity, 2, 10, codeId, msg);
            }
            int refreshDelay = 0;
            // Only codes 20001, 40020 and any code at or below zero can be retried; every other
            // code goes straight to the listener and ends the refresh cycle.
            if (code == 20001 || code == 40020 || code <= 0) {
                // Retries need a previous result and refresh turned on, e.g. with refresh 60, a
                // later request failing with 20001 is retried after 30 seconds, with -8 after 60
                // and with 40020 after 1800.
                if (!firstRequest && refresh != 0) {
                    if (code == 40020) {
                        refreshDelay = 60 * 30;
                    } else if (code == -8) {
                        refreshDelay = 60;
                    } else {
                        refreshDelay = 30;
                    }
                    try {
                        refreshHandler.postDelayed(refreshTask,
                                refreshDelay * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // For a first request, or when refresh is 0, the failure goes to the listener;
                    // clearing firstRequest lets later failures of these codes be retried.
                    firstRequest = false;
                    Logger.error("ad", "banner没有原生自渲染", new Exception(code + msg));
                    if (listener != null) {
                        listener.onError(new ADError(code, msg));
                    }
                }

            } else {
                Logger.error("ad", "banner没有原生自渲染", new Exception(code + msg));
                if (listener != null) {
                    listener.onError(new ADError(code, msg));
                }
            }
        }

        @Override
        public void onNativeAdLoad(List<TTNativeAd> list) {
            // An empty result is retried after a fixed 30 seconds when refresh is on, whatever the
            // set period; otherwise the listener receives onNoAD; firstRequest is left unchanged
            // either way.
            if (list == null || list.size() == 0) {
                try {
                    refreshHandler.removeCallbacks(refreshTask);
                    if (refresh > 0) {
                        refreshHandler.postDelayed(refreshTask,
                                30 * 1000);
                    } else {
                        Logger.info("ad", "banner没有原生自渲染");
                        if (listener != null) {
                            listener.onError(new ADError(-1, "onNoAD"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Set before the view is built, so later failures with the retryable codes are
            // scheduled for retry instead of being reported.
            firstRequest = false;
            if (isReport) {
                Reporter.reportImpression(activity, 2, 10, codeId);
            }
            // Only the first ad is rendered; the old banner's views are removed before the new one
            // is added, which avoids stacking banners on each refresh.
            nativeAd = list.get(0);
            if (bannerContainer != null)
                bannerContainer.removeAllViews();
            TTImage icon = nativeAd.getIcon();
            List<String> urlList = new ArrayList<>();
            // The icon is preferred when valid; otherwise the first entry of the image list is
            // used, and with neither, no image URL is set on the banner.
            if (icon != null && icon.isValid()) {
                urlList.add(icon.getImageUrl());
            } else {
                if (nativeAd.getImageList() != null && !nativeAd.getImageList().isEmpty()) {
                    TTImage image = nativeAd.getImageList().get(0);
                    if (image != null) {
                        urlList.add(image.getImageUrl());
                    }
                }
            }
            // Styling comes from the stored fields, so values set through the setters before a
            // load, or between loads, apply to every newly built banner.
            AdNativeBanner banner = new AdNativeBanner(activity);
            banner.setHeight(defaultHeight);

            banner.setTitle(nativeAd.getTitle());
            banner.setText(nativeAd.getDescription());
            banner.setTitleFontSize(titleFontSize);
            banner.setSubtitleFontSize(subtitleFontSize);
            banner.setTitleColor(titleColor);
            banner.setSubtitleColor(subtitleColor);
            if (urlList.size() > 0) {
                //注意：直接添加图片url
                banner.setImages(urlList);
            }

            banner.setLogoImage(nativeAd.getAdLogo());

            // The close button follows the last setShowClose value; clicking it runs
            // CloseClickListener, which notifies the listener and releases the banner.
            banner.closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
            banner.closeButton.setOnClickListener(new CloseClickListener(banner));
            // Only download-type ads get the activity and a download listener; other interaction
            // types need no extra setup here.
            switch (nativeAd.getInteractionType()) {
                case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                    // 该广告是下载广告
                    nativeAd.setActivityForDownloadApp(activity);
                    nativeAd.setDownloadListener(new TTDownloadListener());
                    break;
            }
            bannerView = banner;
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception ig) {
            }
            // Looks up the drawable named by defaultBgImage and stretches it to fill the banner; a
            // failed lookup is printed and the banner is shown without it.
            try {
                int imgId = ResourceIds
                        .getInstance(activity).getDrawableId(defaultBgImage);
                banner.bigImage.setScaleType(ImageView.ScaleType.FIT_XY);
                banner.setBigImage(imgId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The banner fills the container's width at defaultHeight, matching the height used in
            // the AdSlot request.
            bannerContainer.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
            //可以被点击的view, 也可以把nativeView放进来意味整个广告区域可被点击
            List<View> clickViews = new ArrayList<>();
            clickViews.add(bannerView);
            //触发创意广告的view（点击下载或拨打电话）
            List<View> creativeViews = new ArrayList<>();
            creativeViews.add(bannerView);
            // The whole banner is registered as both the click view and the creative view, so a
            // tap anywhere on it goes to the SDK.
            nativeAd.registerViewForInteraction((ViewGroup) bannerView, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    if (ad != null) {
                        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                            // Extra taps on a download ad while a download is running show a
                            // waiting toast; the downloading flag comes from TTDownloadListener.
                            if (downloading) {
                                CommonUtils.showToast(activity, "正在努力下载，请稍候");
                            }
                        }
                        // Each tap on a non-null ad sends a Reporter.reportError event when
                        // reporting is on.
                        if (isReport) {
                            Reporter.reportError(activity, 2, 10, codeId);
                        }
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                }
            });
            // The next refresh starts counting only after this banner is shown; with refresh at 0
            // no timer is set and the banner stays until removed.
            refreshHandler.removeCallbacks(refreshTask);
            if (refresh > 0) {
                refreshHandler.postDelayed(refreshTask, refresh * 1000);
            }
            if (listener != null && activity != null) {
                listener.onSuccess();
            }
            // setVisible(true) also makes the container visible and, with reporting on, sends its
            // report event.
            if (autoShow) {
                setVisible(true);
            }
        }
    }

    /**
     * Created with the banner it belongs to; the click always releases the whole banner, whichever
     * banner it came from.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;

        private CloseClickListener(ViewGroup container) {
            this.container = container;
        }

        @Override
        public void onClick(View v) {
            // The listener hears onClose before the views are removed; releaseBanner also cancels
            // the refresh, so a closed banner does not come back by itself.
            try {
                if (listener != null) {
                    listener.onClose();
                }
                releaseBanner();
            } catch (Exception e1) {
                Logger.error("ad", "adnativecustombannerTT.closedClick", e1);
                // A second release runs if the first attempt or the listener threw, so the views
                // are still cleared after a failing callback.
                try {
                    releaseBanner();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Keeps the shared downloading flag in step with the SDK's download callbacks and shows a
     * toast for each state change.
     */
    class TTDownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // The toast appears only on the change into the active state, so repeated progress
            // callbacks during one download show it once.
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

    // 应用下载中
    private boolean downloading = false;

    /**
     * 递归获取所有嵌套的 View
     *
     * @param view 根 View
     * @return 所有嵌套的 View 列表
     */
    private List<View> collectChildViews(View view) {
        // Walks the tree depth-first and lists each child before its own descendants, e.g. a root
        // with children A (holding A1) and B gives [A, A1, B]; a view that is not a ViewGroup
        // gives an empty list.
        List<View> viewList = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                viewList.add(childView);
                // 递归获取子 View
                viewList.addAll(collectChildViews(childView));
            }
        }
        return viewList;
    }
}
