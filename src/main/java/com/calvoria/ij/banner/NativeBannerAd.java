/*
 * Loads a single native ad through the SDK's NativeUnifiedAD, renders it as a custom
 * AdNativeBanner inside a NativeAdContainer, and places that in a host container that is passed
 * in, looked up by view id, or created as an overlay on the activity. Each constructor resolves
 * the container and default height, then init reads the reporting flag and slot code and starts
 * the first load. A successful load posts renderAd to the handler, and renderAd builds the views
 * and schedules refreshRunnable. That runnable checks on a background thread whether the app's
 * process is foreground or visible, and messages the handler to reload or to wait another period.
 * Style setters store their values for the next render and also apply them to the current banner,
 * while destroyBanner cancels the refresh loop and clears the container.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.util.ResourceIds;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class NativeBannerAd extends ABanner{
    /**
     * SDK loader created once in loadNativeAd and reused for every later reload by loadAd,
     * onADLoaded and the handler.
     */
    private NativeUnifiedAD nativeAd = null;
    /**
     * The ad currently rendered; it is replaced on each successful load before renderAd runs.
     */
    private NativeUnifiedADData nativeData = null;
    /**
     * The rendered custom view, kept so the style and close-button setters can change a banner
     * that is already shown; it is assigned only in renderAd.
     */
    private AdNativeBanner nativeBanner = null;
    /**
     * Number of ads requested per loadData call; onADLoaded uses only the first entry whose
     * pattern type is not 2.
     */
    private int adCount = 1;
    /**
     * True until the first load outcome. While it is true, or when refresh is 0, a failed load
     * goes to the listener; afterwards failures are retried silently. loadAd sets it back to true.
     */
    private boolean firstLoad = true;
    private NativeBannerAd(){}

    @Override
    public void setRefresh(int refresh) {
        this.refresh = refresh;
        // Clamps the period in seconds: 0 keeps auto refresh off, any other value below 30
        // (negatives included) becomes 30, and anything above 120 becomes 120, so 10 gives 30 and
        // 200 gives 120.
        if(this.refresh < 30 && this.refresh != 0) {this.refresh = 30;}
        if(this.refresh > 120) {this.refresh = 120;}
        // The timer is rescheduled only once a banner is rendered; before that, renderAd picks up
        // the stored value. The pending run is removed first, so the new period replaces the old
        // one instead of adding a second tick.
        if(bannerView != null){
            handler.removeCallbacks(refreshRunnable);
            if(this.refresh > 0)
                handler.postDelayed(refreshRunnable,this.refresh *1000);
        }
    }

    @Override
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
        if(bannerView != null){
                // A missing view is logged, not thrown, so the stored flag still
                // takes effect at the next render.
                try {
                    // bannerView and nativeBanner are assigned together in renderAd, so a non-null
                    // bannerView means nativeBanner is set here.
                    nativeBanner.closeButton.setVisibility(showClose?View.VISIBLE:View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("ad", "banner setShowClose:",e);
                }
        }
    }

    /**
     * Uses the given container. The banner height is the container's layout height when that is
     * positive, otherwise 50 dp converted to pixels.
     */
    public NativeBannerAd(Activity activity, ViewGroup bannerContainer, boolean autoShow, String target, ADListener listener, PlatformConfig slot){
        try {
            // Field initializers have already run at this point, so handler and refreshRunnable
            // exist when this cleanup executes; any error only prints a trace and construction
            // continues.
            destroyBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.target = target;
        this.listener = listener;
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if(this.bannerContainer != null){
            int height = this.bannerContainer.getLayoutParams().height;
            if(height > 0){
                defaultHeight = height;
            }
        }
        init(bannerContainer);
    }

    /**
     * Looks up the container by view id in the activity. An exception during the lookup or cast is
     * logged and rethrown as a checked Exception, while an id that finds nothing leaves the
     * container null for checkPrecondition to reject.
     */
    public NativeBannerAd(Activity activity, int containerViewId, boolean autoShow, String target, ADListener listener, PlatformConfig slot) throws Exception {
        try{
            destroyBanner();
        }catch (Exception e){
            Logger.error("ad","initBanner.destory",e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if(this.activity != null) {
            try {
                bannerContainer = (ViewGroup) this.activity.findViewById(containerViewId);
                if (bannerContainer != null) {
                    int height = bannerContainer.getLayoutParams().height;
                    if (height > 0) {
                        defaultHeight = height;
                    }
                }
            } catch (Exception e) {
                Logger.error("ad", "initBanner", e);
                bannerContainer = null;
                throw new Exception("\u521d\u59cb\u5316\u5931\u8d25,\u5e7f\u544a\u5bb9\u5668\u672a\u627e\u5230");
            }
        }
        init(bannerContainer);
    }

    /**
     * Creates its own full-width FrameLayout, 50 dp high, and adds it over the activity content.
     * TOP anchors it to the top with positionValue as top margin; any other position anchors it to
     * the bottom with positionValue as bottom margin.
     */
    public NativeBannerAd(Activity activity, BannerPosition position, int positionValue, boolean autoShow, String target, ADListener listener, PlatformConfig slot){
        try{
            destroyBanner();
        }catch (Exception e){
            Logger.error("ad","initBanner.destory",e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        defaultHeight = DeviceInfo.dpToPx(activity, 50.0F);
        if(this.activity != null) {
            FrameLayout.LayoutParams layoutParamsBanner = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, defaultHeight);
            if (position == BannerPosition.TOP) {
                layoutParamsBanner.topMargin = positionValue;
                layoutParamsBanner.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                layoutParamsBanner.bottomMargin = positionValue;
                layoutParamsBanner.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(bannerContainer, layoutParamsBanner);
            // Marks the container as one this object added to the window itself.
            isWindow = true;
        }
        init(bannerContainer);
    }


    /**
     * Shared by all three constructors. It reads the reporting switch, caches the slot's position
     * code for reports, then starts the first load; slot must be non-null by this point.
     */
    private void init(ViewGroup bannerContainer){
        isReport = ADShow.isRt(activity);
        slotId = slot.getPositionCode();
        loadNativeAd();
    }

    /**
     * Position code used as the id in the request, impression, error and click-event reports.
     */
    private String slotId = "";
    private void loadNativeAd(){
        // Throws after telling the listener when the activity is not alive or no container was
        // found, so no loader is created in that case.
        checkPrecondition();
        nativeAd = new NativeUnifiedAD(activity, resolveAppId(), slot.getPositionCode(), new NativeADUnifiedListener() {

                    @Override
                    public void onADLoaded(List<NativeUnifiedADData> adList) {
                        // A null or empty result gives no error to the listener; a retry is
                        // scheduled in 30 seconds whatever the refresh setting is.
                        if (adList == null || adList.size() == 0){
                            try {
                                handler.removeCallbacks(refreshRunnable);
                                handler.postDelayed(refreshRunnable,30 * 1000);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            return;
                        }
                        // take the first ad that is not a video (pattern type 2)
                        NativeUnifiedADData data = null;
                        for(int i=0;i<adList.size();i++){
                            if(adList.get(i).getAdPatternType() != 2){
                                data = adList.get(i);
                                break;
                            }
                        }
                        // Every returned ad had pattern type 2. On the first load, or with refresh
                        // off, the listener gets an error once; otherwise the loader is asked
                        // again straight away with no delay.
                        if(data == null){
                            try {
                                handler.removeCallbacks(refreshRunnable);
                                if (listener != null && (firstLoad || refresh == 0)) {
                                    Logger.info("ad", "\u6ca1\u6709\u53d6\u5230\u539f\u751f\u81ea\u6e32\u67d3(video)");
                                    firstLoad = false;
                                    listener.onError(new ADError(-1, "\u6ca1\u6709\u53d6\u5230\u539f\u751f\u81ea\u6e32\u67d3(video)"));
                                } else {
                                    nativeAd.loadData(adCount);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            return;
                        }
                        // Clearing firstLoad means later failures in this cycle are retried
                        // instead of reported.
                        nativeData = data;
                        firstLoad = false;
                        if(isReport){
                            Reporter.reportImpression(activity, 1,10,slotId);
                        }
                        // Rendering is posted to the handler, so the views are built on its looper
                        // thread rather than directly inside the SDK callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                renderAd();
                            }
                        });
                    }

                    @Override
                    public void onNoAD(AdError error) {
                        Logger.info("ad","\u539f\u751f\u81ea\u6e32\u67d3onNoAD:"+error.getErrorCode()+";"+error.getErrorMsg());
                        // Any pending refresh is cancelled first, so at most one retry is queued
                        // by this callback.
                        handler.removeCallbacks(refreshRunnable);
                        if(isReport){
                            Reporter.reportWithCode(activity, 1,10,slotId,error.getErrorMsg());
                        }
                        try {
                            // Same rule as the empty-result path: report once on the first load or
                            // when refresh is 0, otherwise retry after 30 seconds.
                            if(listener != null && (firstLoad || refresh == 0)) {
                                Logger.info("ad","\u6ca1\u6709\u539f\u751f\u81ea\u6e32\u67d3");
                                firstLoad = false;
                                listener.onError(new ADError(-1, "\u6ca1\u6709\u53d6\u5230\u539f\u751f\u81ea\u6e32\u67d3"));
                            }else {
                                handler.postDelayed(refreshRunnable, 30 * 1000);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // If notifying the listener threw, the listener is tried once more,
                            // this time with the SDK's own error code and message.
                            if(listener != null && activity != null){
                                listener.onError(new ADError(error.getErrorCode(),error.getErrorMsg()));
                            }
                        }
                    }
                });
        // The request is reported before it is issued; loadAd reports the same way before each
        // manual reload.
        if(isReport){
            Reporter.reportEvent(activity, 1,10,slotId);
        }
        nativeAd.loadData(adCount);
    }

    private void renderAd(){
        // Old content, including any previous ad, is removed before the new one is added.
        if(bannerContainer != null)
            bannerContainer.removeAllViews();

        // 当前广告的图片信息
        List<String> imgUrls = new ArrayList<>();
        // Picks one image source in order: the icon URL, else the main image URL, else the whole
        // image list. An ad with an empty icon and a set image URL yields a one-item list holding
        // that URL.
        if(!CommonUtils.isEmpty(nativeData.getIconUrl()))
            imgUrls.add(nativeData.getIconUrl());
        else if(!CommonUtils.isEmpty(nativeData.getImgUrl())){
            imgUrls.add(nativeData.getImgUrl());
        }else{
            imgUrls.addAll(nativeData.getImgList());
        }

        // The SDK container wraps the custom view so that bindAdToView can attach the ad to it.
        NativeAdContainer nativeContainer = new NativeAdContainer(activity);
        AdNativeBanner banner = new AdNativeBanner(activity);
        banner.setHeight(defaultHeight);
        banner.setImages(imgUrls);
        banner.setTitle(nativeData.getTitle());
        banner.setText(nativeData.getDesc());
        banner.setTitleFontSize(titleFontSize);
        banner.setSubtitleFontSize(subtitleFontSize);
        banner.setTitleColor(titleColor);
        banner.setSubtitleColor(subtitleColor);

        banner.closeButton.setVisibility(showClose?View.VISIBLE:View.GONE);
        // The click listener is attached whatever showClose is, so a button shown later by
        // setShowClose closes the banner too.
        banner.closeButton.setOnClickListener(new CloseClickListener(banner,nativeData));

        // A missing or invalid background drawable only prints a trace; the rest of the render
        // continues.
        try{
            int bgImageid = ResourceIds.getInstance(activity).getDrawableId(defaultBgImage);
            banner.bigImage.setScaleType(ImageView.ScaleType.FIT_XY);
            banner.setBigImage(bgImageid);
        }catch (Exception e){e.printStackTrace();}

        // Only the whole banner view is registered as the clickable area for the ad.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(banner);

        nativeContainer.addView(banner,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Binds the ad data to the wrapper with the clickable list; the event listener set next
        // receives click and error events for this ad.
        nativeData.bindAdToView(activity, nativeContainer, null, clickableViews);
        nativeData.setNativeAdEventListener(eventListener);
        // Both references are kept so the setters and destroyBanner act on the banner that is
        // displayed.
        bannerView = nativeContainer;
        nativeBanner = banner;

        // An unparsable colour string leaves the background unchanged, and the error is swallowed.
        try{
            bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
        }catch (Exception e){

        }
        // The height is defaultHeight, meaning the container's own positive height or 50 dp.
        bannerContainer.addView(nativeContainer,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,defaultHeight));
        // Each successful render restarts the refresh timer. With refresh 0 the loop stops here
        // until setRefresh or loadAd starts it again.
        handler.removeCallbacks(refreshRunnable);
        if(refresh > 0)
            handler.postDelayed(refreshRunnable,refresh*1000);
        if(listener != null && activity != null){
            listener.onSuccess();
        }
        // setVisible(false) also clears autoShow, so a hidden banner stays hidden across
        // refreshes.
        if(autoShow){
            setVisible(true);
        }
    }

    @Override
    public void loadAd() {
        // Cancels the timed reload and marks the next outcome as a first load, so a failure
        // reaches the listener again.
        if(handler != null)
            handler.removeCallbacks(refreshRunnable);
        firstLoad = true;
        // Without a loader, the listener gets an error instead of a request being made.
        if(nativeAd != null) {
            if(isReport){
                Reporter.reportEvent(activity, 1,10,slotId);
            }
            nativeAd.loadData(adCount);
        }else{
            if(listener != null){
                listener.onError(new ADError(-1,"\u672a\u521b\u5efa\u5bf9\u8c61"));
            }
        }
    }
    /**
     * Cancels refresh and clears the container's children. The container itself stays in the
     * layout, including one added by the position constructor.
     */
    @Override
    public void removeBanner() {
        try{
            destroyBanner();
        }catch (Exception e){
            Logger.error("ad","remove banner",e);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The flag doubles as the auto-show setting that renderAd reads.
        this.autoShow = visible;
        if(isReport && visible){
            Reporter.reportClick(activity, 1,10,slot.getPositionCode());
        }
        if(bannerContainer != null){
            bannerContainer.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void setBackgroupColor(String color) {
        // An empty colour becomes fully transparent, #00000000. The value is stored even if
        // parsing fails, and the parse error is ignored.
        defaultBgColor = CommonUtils.isEmpty(color)?"#00000000":color;
        if(bannerView != null){
                try{
                    bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
                }catch (Exception e){

                }
        }
    }

    @Override
    public void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
        // The value is stored for the next render and applied live to a shown banner.
        if(nativeBanner != null){
            nativeBanner.setTitleFontSize(titleFontSize);
        }
    }

    @Override
    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
        if(nativeBanner != null){
            nativeBanner.setTitleColor(titleColor);
        }
    }

    @Override
    public void setSubtitleFontSize(float subtitleFontSize) {
        this.subtitleFontSize = subtitleFontSize;
        if(nativeBanner != null){
            nativeBanner.setSubtitleFontSize(subtitleFontSize);
        }
    }

    @Override
    public void setSubtitleColor(String subtitleColor) {
        this.subtitleColor = subtitleColor;
        if(nativeBanner != null){
            nativeBanner.setSubtitleColor(subtitleColor);
        }
    }

    /**
     * Prefers the app id from the slot; when that is empty, asks ADShow using the target and the
     * constants 10 and 1 that also appear in the report calls.
     */
    private String resolveAppId(){
        if(CommonUtils.isEmpty(slot.getAppId())){
            return ADShow.getInstance().getAppId(activity, 10, target, 1);
        }
        return slot.getAppId();
    }
    /**
     * Close handler for a rendered banner: it tells the listener, then tears the banner down. If
     * either step throws, destroyBanner is attempted again so the view is still removed.
     */
    class CloseClickListener implements View.OnClickListener{
        private ViewGroup container;
        private NativeUnifiedADData adData;
        private CloseClickListener(ViewGroup container,NativeUnifiedADData adData){
            this.container = container;
            this.adData = adData;
        }
        @Override
        public void onClick(View v) {
            try{
                if(listener != null){
                    listener.onClose();
                }
                destroyBanner();
            }catch (Exception e){
                Logger.error("ad","adnativecustombanner.closedClick",e);
                try{
                    destroyBanner();
                }catch (Exception ex){ex.printStackTrace();}
            }
        }
    }

    /**
     * Receives per-ad events for the bound ad; exposure and status-change events are ignored.
     */
    private NativeADEventListener eventListener = new NativeADEventListener() {

        @Override
        public void onADExposed() {
        }

        @Override
        public void onADClicked() {
            if(isReport){
                Reporter.reportError(activity, 1,10,slotId);
            }
        }

        @Override
        public void onADError(AdError error) {
            // Cancels any pending refresh, so only the delay chosen below, if any, is queued.
            handler.removeCallbacks(refreshRunnable);
            if(isReport){
                Reporter.reportWithCode(activity, 1,10,slotId,error.getErrorMsg());
            }
            int errCode = error.getErrorCode();
            // these codes schedule a retry instead of reporting the error
            if(errCode == 5005 ||
                    errCode == 5004 ||
                    errCode == 5009 ||
                    errCode == 3001 ||
                    errCode == 3003) {
                // Delay in seconds: 5005 waits 1800 (30 minutes), 5009 waits 60, and 5004, 3001
                // and 3003 wait 30. Any other code is passed to the listener with no retry.
                int second = 30;
                if(errCode == 5005)
                    second =30 * 60*1;
                else if(errCode == 5009)
                    second = 60;
                try {
                    handler.postDelayed(refreshRunnable, second * 1000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(listener != null && activity != null){
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }

        @Override
        public void onADStatusChanged() {

        }
    };

    /**
     * Can run before any ad is shown, since each step checks for null. Removing the callbacks
     * stops the refresh loop, and a UnifiedBannerView has its own refresh turned off before
     * destroy.
     */
    private void destroyBanner(){
        if(handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        if(bannerView != null && bannerView instanceof UnifiedBannerView){
            ((UnifiedBannerView)bannerView).setRefresh(0);
            ((UnifiedBannerView)bannerView).destroy();
        }
        if (bannerContainer != null)
            bannerContainer.removeAllViews();
    }

    /**
     * SneakyThrows lets the checked Exception escape without a throws clause, so a constructor
     * reaching this through init fails with it after the listener has been told.
     */
    @SneakyThrows
    private void checkPrecondition() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception exception = new Exception("Activity is not running");
            Logger.error("ad", "adbanner.precondition", exception);
            throw exception;
        }
        if (bannerContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "\u5e7f\u544a\u4f4d\u7f6e\u5bb9\u5668\u4e0d\u80fd\u4e3anull"));
            }
            Exception exception = new Exception("\u5e7f\u544a\u4f4d\u7f6e\u5bb9\u5668\u4e0d\u80fd\u4e3anull");
            Logger.error("ad", "adbanner.precondition", exception);
            throw exception;
        }
    }

    /**
     * Refresh tick run on the handler. It skips when the activity is gone or finishing; otherwise
     * it checks process importance on a new thread, and the handler acts on the message that
     * thread sends.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            boolean destroyed = (activity == null || activity.isFinishing());
            // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
            if(!destroyed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()){
                destroyed = true;
            }
            if(nativeAd != null && !destroyed) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                            // Only this app's own process entry matters: foreground or visible
                            // sends 1 to reload, and anything else sends 0 to wait one more
                            // period. If no entry matches, no message is sent and the loop stops
                            // until something reschedules it.
                            for (ActivityManager.RunningAppProcessInfo app : list) {
                                if (app.processName.equals(activity.getPackageName())) {
                                    if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                                        handler.sendEmptyMessage(1);
                                        Logger.debug("ad", "loop banner FOREGROUND");
                                    } else {
                                        handler.sendEmptyMessage(0);
                                        Logger.debug("ad", "loop banner BACKGROUND");
                                    }
                                    return;
                                }
                            }
                        }catch (Exception e){
                            // Any failure, including a null process list, sends -1, which the
                            // handler treats like the background case.
                            handler.sendEmptyMessage(-1);
                            Logger.debug("ad", "loop banner err:"+e);
                        }
                    }
                }).start();

            }
        }
    };

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds this
     * object; renders, reloads and refresh ticks all go through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 and -1 (background, or the check failed) only reschedule the next tick. 1
            // (foreground) requests a new ad, whose callbacks then render the ad and reschedule.
            switch (msg.what) {
                case 0:
                case -1:
                    // A UnifiedBannerView is left to manage its own refresh, so no tick is
                    // scheduled for it.
                    if (bannerView != null && bannerView instanceof UnifiedBannerView) {
                        return;
                    } else {
                        try {
                            handler.removeCallbacks(refreshRunnable);
                            if (refresh > 0) {
                                handler.postDelayed(refreshRunnable, refresh * 1000);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    // The activity is checked again because it may have finished between the
                    // background check and the arrival of this message.
                    if(nativeAd != null && CommonUtils.isActivityAlive(activity)) {
                        nativeAd.loadData(adCount);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
