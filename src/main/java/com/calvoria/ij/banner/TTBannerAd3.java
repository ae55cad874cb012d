/*
 * Shows a banner ad from the bytedance openadsdk inside a container view and reloads it on a
 * timer. Each constructor finds, takes or creates the container and sizes it, then setupBanner
 * checks preconditions and the app id preference, creates the TTAdNative and starts the first
 * load. loadAd sends an AdSlot sized from the container, and NativeExpressLoadListener keeps the
 * first ad, renders it and, on render success, wraps its view in an AdNativeBanner with a close
 * button and arms refreshTask. refreshTask checks on a worker thread whether the app is in front
 * and messages the handler either to load again or only to re-arm the timer. Styling, refresh and
 * visibility values live in ABanner fields, so setters made before a banner exists still apply to
 * later renders where the code reads them.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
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
import com.calvoria.ij.util.ScreenUtil;
import com.calvoria.ij.v.view.AdNativeBanner;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class TTBannerAd3 extends ABanner {

    /**
     * Created in setupBanner; it stays null when setupBanner returns early, and both loadAd and
     * the handler's load message check it before requesting.
     */
    private TTAdNative ttAdNative;
    /**
     * The ad currently held; onNativeExpressAdLoad destroys it before a newer one replaces it.
     */
    private TTNativeExpressAd expressAd = null;

    private String codeId = "";
    /**
     * Passed to AdSlot.Builder.setAdCount; only the first ad of the returned list is used.
     */
    private int adCount = 1;
    /**
     * Set false by the first successful load and by the first error passed to the listener; while
     * it is true, onError reports instead of retrying.
     */
    private boolean firstLoadPending = true;
    /**
     * Makes the in-progress toast show once per active download stretch; idle, pause, failure and
     * finish clear it.
     */
    private boolean downloading = false;

    // 轮询消息：0/-1 重新计时，1 请求广告
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                case 0:
                    try {
                        // Removing first keeps at most one refreshTask pending; with refresh 30
                        // the next check runs 30000 ms later, and with refresh 0 the loop stops
                        // here.
                        handler.removeCallbacks(refreshTask);
                        if (refresh > 0) {
                            handler.postDelayed(refreshTask, refresh * 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Case 1 arrives from refreshTask's worker thread, so the activity is checked
                    // again because it may have died in between.
                    if (ttAdNative != null && CommonUtils.isActivityAlive(activity)) {
                        loadAd();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private TTBannerAd3() {
    }

    /**
     * banner
     * @param containerResId    容器ID
     * @param listener          状态监听
     * @throws Exception
     */
    public TTBannerAd3(Activity activity, int containerResId, boolean autoShow, String target, ADListener listener, PlatformConfig slot) throws Exception {
        // Failures in release are only logged, and construction continues.
        try {
            release();
        } catch (Exception e) {
            Logger.error("ad", "initBannerTT.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // Falls back to 50 dp in pixels; a positive layout height or width on the container
        // overrides it, while MATCH_PARENT and WRAP_CONTENT are negative and keep the defaults,
        // e.g. a fixed 150 px height gives defaultHeight 150.
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if (activity != null) {
            try {
                // A failed cast or a container without layout params throws and becomes the
                // "container not found" exception; a null lookup result passes through, and
                // checkPrecondition in setupBanner reports it.
                bannerContainer = (ViewGroup) activity.findViewById(containerResId);
                if (bannerContainer != null) {
                    int hh = bannerContainer.getLayoutParams().height;
                    if (hh > 0) defaultHeight = hh;
                    int ww = bannerContainer.getLayoutParams().width;
                    if (ww > 0) defaultWidth = ww;
                }
            } catch (Exception e) {
                bannerContainer = null;
                Logger.error("ad", "initBannerTT", e);
                throw new Exception("初始化失败,广告容器未找到");
            }
        }
        setupBanner(bannerContainer);
    }

    /**
     * banner
     * @param container         容器
     * @param listener          状态监听
     */
    public TTBannerAd3(Activity activity, ViewGroup container, boolean autoShow, String target, ADListener listener, PlatformConfig slot) {
        try {
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        bannerContainer = container;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if (bannerContainer != null) {
            int hh = bannerContainer.getLayoutParams().height;
            if (hh > 0) defaultHeight = hh;
            int ww = bannerContainer.getLayoutParams().width;
            if (ww > 0) defaultWidth = ww;
        }
        // Without a throws clause this constructor can still throw the checked exception from
        // checkPrecondition through @SneakyThrows, for example when container is null.
        setupBanner(bannerContainer);
    }

    /**
     * banner窗口
     * @param yPos          y位置
     * @param listener      状态监听
     */
    public TTBannerAd3(Activity activity, BannerPosition bannerPos, int yPos, boolean autoShow, String target, ADListener listener, PlatformConfig slot) {
        try {
            release();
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
            // Window mode: a full-width FrameLayout defaultHeight pixels tall is laid over the
            // activity content, pinned to the top or bottom with yPos pixels of margin; isWindow
            // lets release detach it later.
            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            if (bannerPos == BannerPosition.TOP) {
                adParams.topMargin = yPos;
                adParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            }else{
                adParams.bottomMargin = yPos;
                adParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            }
            bannerContainer = new FrameLayout(activity);
            activity.addContentView(bannerContainer, adParams);
            isWindow = true;
        }
        setupBanner(bannerContainer);
    }




    /**
     * Order matters: preconditions first, then the app id check, then the ad native and the first
     * load, which uses codeId.
     */
    private void setupBanner(ViewGroup container) {
            checkPrecondition();

            // 若未设置应用ID，则进行提示使用者进行设置
            if (CommonUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "")) && listener != null) {
                listener.onError(new ADError(-1, "网盟AppId空"));
                return;
            }
            // isReport gates every Reporter call in this class.
            isReport = ADShow.isRt(activity);
            ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
            // slot must be non-null here; codeId goes into every AdSlot and report.
            codeId = slot.getPositionCode();
            startLoad();
    }


    /**
     * Rechecks that the activity is alive and the container is set, then loads; a failure throws
     * before any request is made.
     */
    private void startLoad() {
        checkPrecondition();
        loadAd();
    }


    /**
     * 构建请求的参数
     *
     * @return AdSlot
     */
    private AdSlot buildSlot() {
        // 600 by 90 is used only when activity is null; otherwise height is defaultHeight and
        // width is defaultWidth or the screen width, all in pixels.
        int iw = 600;
        int ih = 90;
        if(activity != null){
            ih = defaultHeight;
            iw = (defaultWidth > 0) ? defaultWidth : ScreenUtil.getScreenWidth(activity);
            Log.e("=========", iw + "" + ":" + ih);
        }

        final AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(iw, ih)
                .setAdCount(adCount);
        // The express view size is given after pxToDp conversion, while the image size above stays
        // in pixels.
        builder.setExpressViewAcceptedSize(
                DeviceInfo.pxToDp(activity, iw),
                DeviceInfo.pxToDp(activity, ih)
        );
        builder.setCodeId(codeId);
        return   builder.build();
    }

    /**
     * 设置轮询时间
     */
    @Override
    public void setRefresh(int interval) {
        // Values are clamped: any nonzero value below 30 becomes 30 and above 120 becomes 120,
        // e.g. 10 gives 30, -5 gives 30, 200 gives 120; 0 turns refreshing off.
        if(interval == refresh) return;
        refresh = interval;
        if (refresh < 30 && refresh != 0) refresh = 30;
        if (refresh > 120) refresh = 120;
        // With no banner shown yet, only the value is stored and the render or error callbacks
        // pick it up.
        if(bannerView != null){
            handler.removeCallbacks(refreshTask);
            if (refresh > 0) {
                handler.postDelayed(refreshTask, refresh * 1000);
            }
        }
    }

    /**
     * 设置是否显示关闭按钮
     */
    @Override
    public void setShowClose(boolean show) {
        // Stored so onRenderSuccess applies it to each later banner as well.
        showClose = show;
        if(bannerView != null) {
            try {
                // Only visibility changes here. The close click listener is attached whenever the
                // banner renders.
                if (bannerView instanceof AdNativeBanner) ((AdNativeBanner) bannerView).closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("ad", "banner setShowClose:", e);
            }
        }
    }

    /**
     * 请求广告
     */
    @Override
    public void loadAd() {
        // Cancels the pending timer so a manual load and a timed one don't both run; the load and
        // render callbacks re-arm it, and the early return below leaves it off.
        if(handler != null) handler.removeCallbacks(refreshTask);
        if (!CommonUtils.isActivityAlive(activity)){
            if(listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            return;
        };
        // Failures while firstLoadPending is set go to the listener instead of being retried (see
        // onError). Only the first load sets it, so a failed refresh is retried.
        if (ttAdNative != null) {
            // One event is reported per request, before the SDK call.
            if(isReport) Reporter.reportEvent(activity, 2, 3, codeId);
            ttAdNative.loadBannerExpressAd(buildSlot(), new NativeExpressLoadListener());
        }else{
            if(listener != null) listener.onError(new ADError(-1, "未创建对象"));
        }
    }

    /**
     * 移除广告
     */
    @Override
    public void removeBanner() {
        // Only views and the timer are released; ttAdNative and expressAd stay set.
        try {
            release();
        } catch (Exception e) {
            Logger.error("ad", "remove banner", e);
        }
    }

    /**
     * 设置是否可见
     */
    @Override
    public void setVisible(boolean visible) {
        // autoShow is stored because onRenderSuccess reapplies it to every newly rendered banner,
        // which also repeats the report below for each visible render.
        autoShow = visible;
        if(isReport && autoShow) Reporter.reportClick(activity, 2, 3, codeId);
        if (bannerContainer != null) {
            bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置背景色
     */
    @Override
    public void setBackgroupColor(String color) {
        // An empty color becomes transparent "#00000000"; a string parseColor rejects is ignored
        // here and on each render, leaving the old background.
        defaultBgColor = CommonUtils.isEmpty(color) ? "#00000000" : color;
        if(bannerView != null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 设置标题字体
     */
    @Override
    public void setTitleFontSize(float size) {
        // This and the three setters below share a pattern: store the value in the base field, and
        // apply it at once only when the current banner is an AdNativeBanner (the instanceof also
        // covers null).
        titleFontSize = size;
        if(bannerView != null && bannerView instanceof AdNativeBanner) ((AdNativeBanner)bannerView).setTitleFontSize(size);
    }

    /**
     * 设置标题颜色
     */
    @Override
    public void setTitleColor(String color) {
        titleColor = color;
        if(bannerView != null && bannerView instanceof AdNativeBanner) ((AdNativeBanner)bannerView).setTitleColor(color);
    }

    /**
     * 设置副标题字体
     */
    @Override
    public void setSubtitleFontSize(float size) {
        subtitleFontSize = size;
        if(bannerView != null && bannerView instanceof AdNativeBanner) ((AdNativeBanner)bannerView).setSubtitleFontSize(size);
    }

    /**
     * 设置副标题颜色
     */
    @Override
    public void setSubtitleColor(String color) {
        subtitleColor = color;
        if(bannerView != null && bannerView instanceof AdNativeBanner) ((AdNativeBanner)bannerView).setSubtitleColor(color);
    }

    /**
     * If ttAdNative is null or the activity is finishing or destroyed (destroyed is checked only
     * on API 17 and up), no message is sent and the refresh loop ends.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            boolean activityGone = activity == null || activity.isFinishing();
            if (!activityGone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                activityGone = activity.isDestroyed();
            }
            if (ttAdNative != null && !activityGone) {
                // The process lookup runs off the calling thread, and the handler message brings
                // the result back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivityManager asm = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            // Foreground or visible sends 1 and triggers loadAd; background sends
                            // 0 and only re-arms the timer. If the package's process is not in the
                            // list, nothing is sent and the loop ends.
                            for (ActivityManager.RunningAppProcessInfo appProcess : asm.getRunningAppProcesses()) {
                                if (appProcess.processName.equals(activity.getPackageName())) {
                                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        handler.sendEmptyMessage(1);
                                        Logger.debug("ad", "loop banner FOREGROUND");
                                    } else {
                                        handler.sendEmptyMessage(0);
                                        Logger.debug("ad", "loop banner BACKGROUND");
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception here, including a null process list, sends -1, which
                            // re-arms the timer like 0.
                            handler.sendEmptyMessage(-1);
                            Logger.debug("ad", "loop banner err:" + e);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * 原生模板广告加载回调
     *
     */
    class NativeExpressLoadListener implements TTAdNative.NativeExpressAdListener {
        @Override
        public void onError(int code, String msg) {
            handler.removeCallbacks(refreshTask);
            if(isReport) Reporter.reportWithCode(activity, 2, 3, codeId, msg);
            // Retries only after the first load has finished and with refresh on, for codes 20001,
            // 40020 or any code at or below 0; e.g. code -8 retries in 60000 ms, 40020 in 1800000
            // ms, others in 30000 ms.
            if ((code == 20001 || code == 40020 || code <= 0) && !firstLoadPending && refresh != 0) {
                int refreshDelay = 30;
                if (code == 40020) refreshDelay = 30 * 60;
                else if (code == -8) refreshDelay = 60;
                handler.postDelayed(refreshTask, refreshDelay * 1000);
            }else{
                // Other errors end the loop: no timer is armed, so refreshing resumes only when
                // loadAd is called again.
                firstLoadPending = false;
                Logger.error("ad", "banner没有原生模板", new Exception(code + msg));
                if (listener != null) listener.onError(new ADError(code, msg));
            }
        }
        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            // An empty or null result retries in 30 s when refresh is on, whatever the interval,
            // and firstLoadPending is left unchanged.
            if (ads == null || ads.size() == 0) {
                try {
                    handler.removeCallbacks(refreshTask);
                    if (refresh > 0) {
                        handler.postDelayed(refreshTask, 30 * 1000);
                    } else {
                        Logger.info("ad", "banner没有原生模板，取模板。");
                        if (listener != null) listener.onError(new ADError(-1, "onNoAD"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if(isReport) Reporter.reportImpression(activity, 2, 3, codeId);
            firstLoadPending = false;
            if (expressAd != null) {
                // Errors from destroying the old ad are ignored so the new one can still be shown.
                try {
                    expressAd.destroy();
                } catch (Exception e) {
                }
            }
            // Only the first ad of the list is shown.
            expressAd = ads.get(0);
            expressAd.setSlideIntervalTime(0);
            TTNativeExpressAd.ExpressAdInteractionListener adListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    if(isReport) Reporter.reportError(activity, 2, 3, codeId);
                }
                @Override
                public void onAdShow(View view, int type) {
                }
                @Override
                public void onRenderFail(View view, String msg, int code) {
                    try {
                        handler.removeCallbacks(refreshTask);
                        if (refresh > 0) {
                            handler.postDelayed(refreshTask, 30 * 1000);
                        } else {
                            try {
                                if (listener != null && activity != null) listener.onError(new ADError(-1, "没有原生模板"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    if(bannerContainer != null) bannerContainer.removeAllViews();
                    AdNativeBanner bv = new AdNativeBanner(activity);
                    bv.setHeight(defaultHeight);
                    TextView closeBtn = bv.closeButton;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeBtn.getLayoutParams();
                    // The close button is removed and re-added with its original params after the
                    // ad view so it stays the top child, drawn above the ad.
                    bv.removeView(closeBtn);
                    bv.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    bv.addView(closeBtn, params);
                    // 添加关闭按钮
                    closeBtn.setVisibility(showClose ? View.VISIBLE : View.GONE);
                    closeBtn.setOnClickListener(new CloseClickListener(bv));
                    // Assigned before the timer and layout steps so the setters and release see
                    // the new banner.
                    bannerView = bv;
                    // The next refresh is counted from the moment the banner appears.
                    handler.removeCallbacks(refreshTask);
                    if (refresh > 0) {
                        handler.postDelayed(refreshTask, refresh * 1000);
                    }
                    // A container with a fixed height is filled; one sized MATCH_PARENT or
                    // WRAP_CONTENT gets a banner defaultHeight pixels tall.
                    if (bannerContainer.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT && bannerContainer.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else bannerContainer.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight));
                    try {
                        bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
                    } catch (Exception e) {
                    }
                    // Applies the stored visibility to the container each time a banner renders.
                    setVisible(autoShow);
                }


            };
            expressAd.setExpressInteractionListener(adListener);
            // Download progress toasts are attached only for download-type ads.
            switch (expressAd.getInteractionType()) {
                // 下载类广告
                case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                    expressAd.setDownloadListener(new DownloadStatusListener());
                    break;
                default:
            }
            expressAd.render();
            // onSuccess is signalled right after render() is called, whatever onRenderSuccess or
            // onRenderFail later reports.
            if (listener != null && activity != null) listener.onSuccess();
        }
    }

    /**
     * Shows a toast for each download state; only onDownloadActive is gated by downloading, so it
     * shows once until another state clears the flag.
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

    /**
     * Notifies onClose, then releases the banner; if anything throws, release is tried once more
     * so the views still go away.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup banner;
        private CloseClickListener(ViewGroup banner) {
            this.banner = banner;
        }
        @Override
        public void onClick(View v) {
            try {
                if(listener != null) listener.onClose();
                release();
            }catch (Exception e){
                Logger.error("ad", "adnativecustombannerTT.closedClick", e);
                try {
                    release();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns every descendant in depth-first pre-order, e.g. a group holding B (which holds C)
     * and D gives [B, C, D]; a plain view gives an empty list.
     */
    private List<View> collectChildren(View v){
        List<View> views = new ArrayList<>();
        if(v instanceof ViewGroup){
            ViewGroup group = (ViewGroup) v;
            for(int i=0;i<group.getChildCount();i++){
                View child = group.getChildAt(i);
                views.add(child);
                views.addAll(collectChildren(child));
            }
        }
        return views;
    }

    /**
     * Cancels the timer and empties the container; a window container is detached from its parent
     * only when a banner was shown, and bannerView is cleared so setters stop touching the old
     * view.
     */
    private void release() {
        if(handler!= null) handler.removeCallbacks(refreshTask);
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            if(bannerView != null) {
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) bannerContainer.getParent();
                    if (parent != null) parent.removeView(bannerContainer);
                }
                bannerView = null;
            }
        }
    }

    @SneakyThrows
    private void checkPrecondition() {
        if (!CommonUtils.isActivityAlive(activity)){
            if(listener != null) listener.onError(new ADError(-1, "Activity is not running"));
            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adbannerTT.precondition", e);
            throw e;
        }
        if (bannerContainer == null) {
            if(listener != null) listener.onError(new ADError(-1, "广告位置容器不能为null"));
            Exception e = new Exception("广告位置容器不能为null");
            Logger.error("ad", "adbannerTT.precondition", e);
            throw e;
        }
    }

}
