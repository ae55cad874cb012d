/*
 * Shows a banner ad from an external ad SDK inside a host view group that the caller passes in,
 * looks up by id, or gets created as an overlay on the activity's content. Each constructor resets
 * state, works out the banner's pixel size, and calls initAd. initAd checks preconditions and
 * schedules loadAd; loadAd builds an AdSlot and sends the request to LoadListener. On success,
 * LoadListener wraps the SDK view in an AdNativeBanner with a close button and attaches it to the
 * container. The SDK ad, the shown view and the container are shared state that releaseBanner
 * tears down, and refresh, loadAd and the close button all go through it.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTBannerAd;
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
import com.calvoria.ij.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner implementation of ABanner whose size, colours, visibility and refresh interval live in
 * base-class fields that the setters update and each newly loaded ad reads.
 */
public class TTBanner extends ABanner {
    private TTAdNative adNative;
    /**
     * Ad position code taken from the slot config in initAd and sent with every request and
     * report.
     */
    private String codeId = "";
    /**
     * Number of ads requested in one fetch.
     */
    private int adCount =1;
    /**
     * While true, a failure with code 20001 still reaches the listener; loadAd sets it and the
     * first such failure or any success clears it.
     */
    private boolean reportErrors = true;
    /**
     * Set while an ad-triggered download is running, so the first active callback shows one toast
     * and clicks can warn the user.
     */
    private boolean downloading = false;
    /**
     * The SDK banner currently held; its slide interval is set to zero before it is dropped so it
     * stops rotating.
     */
    private TTBannerAd bannerAd = null;

    private TTBanner() {}

    /**
     * Uses a container supplied by the caller; its explicit layout size, when positive, overrides
     * the default banner size.
     */
    public TTBanner(Activity activity, ViewGroup bannerContainer, boolean autoShow,String target, ADListener listener, PlatformConfig slot) throws Exception {
        //销毁并重置广告位
        try {
            // Exceptions are printed and ignored so construction always goes on to set the fields.
            releaseBanner();
        }catch (Exception e) {
            e.printStackTrace();
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.bannerContainer = bannerContainer;
        this.listener = listener;
        this.target = target;

        // Default height is 50 dp in pixels, kept unless the container declares a fixed height.
        defaultHeight = DeviceInfo.dpToPx(activity,50.0F);
        if (this.bannerContainer!=null) {
            // MATCH_PARENT and WRAP_CONTENT are negative constants, so only an explicit pixel
            // height or width replaces the defaults.
            int height = this.bannerContainer.getLayoutParams().height;
            if (height>0) {
                defaultHeight = height;
            }
            int width = this.bannerContainer.getLayoutParams().width;
            if (width>0) {
                defaultWidth = width;
            }
        }

        initAd(this.bannerContainer);
    }

    /**
     * Looks the container up by id in the activity; with a null activity the lookup is skipped and
     * initAd's precondition check decides.
     */
    public TTBanner(Activity activity, int containerId, boolean autoShow,String target, ADListener listener, PlatformConfig slot) throws Exception {
        //销毁并重置广告位
        try {
            releaseBanner();
        }catch (Exception e) {
            Logger.error("ad","initBannerTT.destory",e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;

        defaultHeight = DeviceInfo.dpToPx(activity,50.0F);
        if (this.activity!=null) {
            try {
                // A failed cast or lookup error lands in the catch, which clears the container and
                // turns it into a generic init failure.
                this.bannerContainer = (ViewGroup) this.activity.findViewById(containerId);
                if (this.bannerContainer!=null) {
                    int height = this.bannerContainer.getLayoutParams().height;
                    if (height>0) {
                        defaultHeight = height;
                    }
                    int width = this.bannerContainer.getLayoutParams().width;
                    if (width>0) {
                        defaultWidth = width;
                    }
                }
            }catch (Exception e) {
                Logger.error("ad","initBannerTT",e);
                this.bannerContainer = null;
                throw new Exception("初始化失败,广告容器未找到");
            }
        }

        initAd(this.bannerContainer);
    }

    //覆盖模式
    public TTBanner(Activity activity, BannerPosition bannerPosition, int offset,boolean autoShow,String target, ADListener listener, PlatformConfig slot) throws Exception {
        //销毁并重置广告位
        try {
            releaseBanner();
        }catch (Exception e) {
            Logger.error("ad","initBannerTT.destory",e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;

        defaultHeight = DeviceInfo.dpToPx(activity,50.0F);
        if (this.activity!=null) {
            // Full width and the default height; offset becomes the top or bottom margin, and any
            // position other than TOP is treated as bottom.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,defaultHeight);
            if (bannerPosition==BannerPosition.TOP) {
                params.topMargin = offset;
                params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL; //顶部水平居中
            }else {
                params.bottomMargin = offset;
                params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL; //底部水平居中
            }
            this.bannerContainer = new FrameLayout(activity);
            this.activity.addContentView(this.bannerContainer,params);
            // Marks the container as an overlay owned here, so releaseBanner removes it from its
            // parent as well as emptying it.
            isWindow = true;
        }
        initAd(this.bannerContainer);
    }

    /**
     * Throws when the activity is dead or there is no container. With an empty APPID1 preference
     * it only stops early when a listener exists to receive the error.
     */
    private void initAd(ViewGroup bannerContainer ) throws Exception {
        checkPreconditions();
        if (CommonUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1",""))
                && listener!=null) {
            listener.onError(new ADError(-1,"网盟AppId空"));
            return;
        }
        // Every Reporter call in this class is gated on this flag.
        this.isReport = ADShow.isRt(activity);

        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        codeId = slot.getPositionCode();
        scheduleLoad();
    }

    /**
     * Posts loadAd on the container's message queue to run at least 100 ms later, so the first
     * request starts after the constructor returns.
     */
    private void scheduleLoad() throws Exception {
        checkPreconditions();
        try {
            this.bannerContainer.postDelayed(new Runnable(){
                @Override
                public void run() {
                    loadAd();
                }
            }, 100);
        }catch (Exception e) {
            Logger.error("ad","init",e);
            // Only tears down if a banner view exists, then rethrows as a generic init failure.
            if (bannerView!=null) {
                releaseBanner();
            }
            throw new Exception("初始化失败");
        }
    }

    /**
     * Requested size is 600x90 without an activity. Otherwise it is the default height and either
     * the container's width or the screen width; a container laid out at 720x150 px asks for
     * 720x150.
     */
    private AdSlot buildAdSlot() {
        int width = 600;
        int height = 90;
        if (activity!=null) {
            height = defaultHeight;
            if (defaultWidth<=0) {
                width = ScreenUtil.getScreenWidth(activity);
            }else {
                width = defaultWidth;
            }
            Log.e("=========",""+width+":"+height);
        }
        AdSlot.Builder builder = new AdSlot.Builder()
                //是否支持deeplink的跳转
                .setSupportDeepLink(true)
                //广告视图的期望大小
                .setImageAcceptedSize(width, height)
                //一次拉取的广告个数
                .setAdCount(adCount);
        builder.setCodeId(codeId);
        return builder.build();
    }

    @Override
    public void setRefresh(int refresh) {
        if (refresh==this.refresh) {
            return;
        }
        this.refresh = refresh;
        if (this.refresh<30&&this.refresh!=0) {
            this.refresh = 30;
        }
        if (this.refresh>120) {
            this.refresh = 120;
        }

        // A banner already shown is torn down and reloaded so the new interval takes effect in
        // onBannerAdLoad; with nothing shown the value just waits for the next load.
        if (bannerView!=null) {
            try {
                releaseBanner();
            }catch (Exception e) {}
            // releaseBanner detaches an overlay container; the reload shows the banner in it, so
            // it goes back over the content with its own layout params.
            if (isWindow&&bannerContainer.getParent()==null) {
                activity.addContentView(bannerContainer,bannerContainer.getLayoutParams());
            }
            loadAd();
        }
    }

    @Override
    public void setShowClose(boolean show) {
        this.showClose = show;
        if (bannerView!=null) {
            try {
                if (bannerView instanceof AdNativeBanner) {
                    ((AdNativeBanner)bannerView).closeButton.setVisibility(show?View.VISIBLE:View.GONE);
                }
            }catch (Exception e) {
                e.printStackTrace();
                Logger.error("ad","banner setShowClose:",e);
            }
        }
    }

    @Override
    public void loadAd() {
        if (bannerAd!=null){
            bannerAd.setSlideIntervalTime(0);
            bannerAd = null;
        }
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            return;
        }
        // Re-arms error delivery so the first failure of this fresh request reaches the listener.
        reportErrors = true;
        if (adNative!=null) {
            if (isReport) {
                Reporter.reportEvent(activity,2,0,codeId);//上报请求广告
            }
            adNative.loadBannerAd(buildAdSlot(), new LoadListener());
        }
    }

    @Override
    public void removeBanner() {
        try {
            releaseBanner();
        }catch (Exception e) {
            Logger.error("ad","remove banner",e);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        autoShow = visible;
        if (isReport&&visible) {
            Reporter.reportClick(activity,2,0,codeId);
        }
        if (bannerContainer!=null) {
            bannerContainer.setVisibility(visible ? View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void setBackgroupColor(String color) {
        // An empty colour means fully transparent. A colour that fails to parse is still stored,
        // and the error is swallowed here and again at each later load.
        defaultBgColor = CommonUtils.isEmpty(color)?"#00000000":color;
        if (bannerView!=null) {
            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            }catch (Exception e) {}
        }
    }

    @Override
    public void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
        if (this.bannerView!=null&&this.bannerView instanceof AdNativeBanner ) {
            ((AdNativeBanner) this.bannerView).setTitleFontSize(titleFontSize);
        }
    }

    @Override
    public void setTitleColor(String color) {
        this.titleColor = color;
        if (this.bannerView!=null&&this.bannerView instanceof AdNativeBanner ) {
            ((AdNativeBanner) this.bannerView).setTitleColor(color);
        }
    }

    @Override
    public void setSubtitleFontSize(float subtitleFontSize) {
        this.subtitleFontSize = subtitleFontSize;
        if (this.bannerView!=null&&this.bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) this.bannerView).setSubtitleFontSize(subtitleFontSize);
        }
    }

    @Override
    public void setSubtitleColor(String color) {
        this.subtitleColor = color;
        if (this.bannerView!=null&&this.bannerView instanceof AdNativeBanner) {
            ((AdNativeBanner) this.bannerView).setSubtitleColor(color);
        }
    }

    /**
     * Receives the result of one load request and, on success, builds and attaches the banner
     * view.
     */
    class LoadListener implements TTAdNative.BannerAdListener {

        @Override
        public void onError(int code, String msg) {
            Logger.error("ad","adbannerTT.onError",new Exception(""+code+","+msg));

            if (isReport) {
                Reporter.reportWithCode(activity,2,0,codeId,msg);
            }
            //20001只在首次加载或不自动刷新时回调
            if (code==20001) {
                // reportErrors is cleared after delivery, so while auto-refresh is on, repeated
                // 20001 failures stay silent until the next loadAd.
                if (listener!=null
                        &&(reportErrors||refresh==0)) {
                    reportErrors = false;
                    listener.onError(new ADError(code,msg));
                }
            }else {
                // Every other error code is always forwarded.
                if (listener!=null) {
                    listener.onError(new ADError(code,msg));
                }
            }
        }

        @Override
        public void onBannerAdLoad(TTBannerAd ad) {
            // A null ad is dropped with no callback.
            if (ad==null) {
                return;
            }
            // When the SDK delivers a newer ad, the old one's rotation is stopped before the
            // reference is replaced.
            if (bannerAd!=null){
                bannerAd.setSlideIntervalTime(0);
            }
            bannerAd = ad;

            View view = ad.getBannerView();
            if (view==null) {
                if (listener!=null) {
                    listener.onError(new ADError(-1,"onNoAD"));
                }
                return;
            }
            // After a success, later 20001 failures are suppressed while refresh is non-zero.
            reportErrors = false;
            if (isReport) {
                Reporter.reportImpression(activity,2,0,codeId);
            }

            //隐藏反馈图标
            try {
                // Finds the first ImageView whose current drawable has the same constant state as
                // the feedback icon resource and hides it. Any exception, such as a missing
                // resource or an ImageView with no drawable, is printed and the banner is still
                // shown.
                int feedbackResId = ResourceIds.getInstance(activity).getDrawableId("tt_dislike_icon");
                Drawable feed = ContextCompat.getDrawable(activity,feedbackResId);
                if (feed!=null) {
                    Drawable.ConstantState state = feed.getConstantState();
                    if (state!=null) {
                        List<View> all = findAllViews(view);
                        for (View curr:all) {
                            if (curr instanceof ImageView) {
                                boolean same = state.equals(((ImageView)curr).getDrawable().getCurrent().getConstantState());
                                if (same) {
                                    curr.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            // Seconds to milliseconds, so 30 becomes 30000; 0 turns rotation off.
            ad.setSlideIntervalTime(refresh*1000);
            if (bannerContainer!=null) {
                // Empties the container before adding the new view, so only one banner is shown at
                // a time.
                bannerContainer.removeAllViews();
            }

            //构造视图
            AdNativeBanner bannerView = new AdNativeBanner(activity);
            bannerView.setHeight(defaultHeight);

            // The close button is taken out and added back after the ad view so it stays on top,
            // and it keeps its original RelativeLayout params.
            TextView closeButton = bannerView.closeButton;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();

            bannerView.removeView(closeButton);

            bannerView.addView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            bannerView.addView(closeButton,params);

            closeButton.setVisibility(showClose?View.VISIBLE:View.GONE);
            closeButton.setOnClickListener(new CloseClickListener(bannerView));
            // The local variable shadows the outer field, so the outer field is assigned
            // explicitly for the setters and releaseBanner to use.
            TTBanner.this.bannerView = bannerView;

            // A container with a fixed pixel height is filled completely; with MATCH_PARENT or
            // WRAP_CONTENT the banner gets the default height.
            if (bannerContainer.getLayoutParams().height!=RelativeLayout.LayoutParams.MATCH_PARENT
                    &&bannerContainer.getLayoutParams().height!=RelativeLayout.LayoutParams.WRAP_CONTENT) {
                bannerContainer.addView(bannerView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            }else {
                bannerContainer.addView(bannerView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,defaultHeight));
            }

            try {
                bannerView.setBackgroundColor(Color.parseColor(defaultBgColor));
            }catch (Exception e) {}
            // Applies the stored visibility, which also sends the show report when reporting is
            // on.
            setVisible(autoShow);

            //显示回调
            if (listener!=null) {
                listener.onSuccess();
            }

            //监听下载
            ad.setDownloadListener(new DownloadListener());

            //广告交互监听器
            ad.setBannerInteractionListener(new TTBannerAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    // A click of type 4 while a download is running shows a wait toast instead of
                    // starting anything here.
                    if (type==4
                            &&downloading) {
                        CommonUtils.showToast(activity,"正在努力下载，请稍候");
                    }
                    if (isReport) {
                        Reporter.reportError(activity,2,0,codeId);//上报广告点击
                    }
                }
                @Override
                public void onAdShow(View view, int i) {

                }
            });
        }
    }

    /**
     * Keeps the downloading flag in step with the SDK's download states and shows progress toasts;
     * only the change from idle to active shows a toast.
     */
    class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            downloading = false;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!downloading) {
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


    /**
     * Handles the close button: tells the listener and tears the banner down.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup container;

        private CloseClickListener(ViewGroup container) {
            this.container = container;
        }

        @Override
        public void onClick(View v) {
            try {
                if (TTBanner.this.listener!=null) {
                    TTBanner.this.listener.onClose();
                }
                // If onClose or the first release throws, the catch logs the error and runs
                // releaseBanner once more so the banner is still removed.
                releaseBanner();
            }catch (Exception e) {
                Logger.error("ad","adnativecustombannerTT.closedClick",e);

                try {
                    TTBanner.this.releaseBanner();
                }catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * The overlay container is only detached when a banner view was shown; with no view it stays
     * attached and empty. bannerView is cleared only inside that branch.
     */
    private void releaseBanner() {
        if (bannerAd!=null){
            bannerAd.setSlideIntervalTime(0);
            bannerAd = null;
        }
        if (this.bannerContainer!=null) {
            this.bannerContainer.removeAllViews();
            if (bannerView!=null) {
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) this.bannerContainer.getParent();
                    if (parent!=null) {
                        parent.removeView(this.bannerContainer);
                    }
                }
                bannerView = null;
            }
        }
    }

    /**
     * Each failed check both notifies the listener and throws, so callers get the error twice
     * over.
     */
    private void checkPreconditions() throws Exception {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener!=null) {
                listener.onError(new ADError(-1,"Activity is not running"));
            }
            Exception exception = new Exception("Activity is not running");
            Logger.error("ad","adbannerTT.precondition",exception);
            throw exception;
        }
        if (bannerContainer==null) {
            if (listener!=null) {
                listener.onError(new ADError(-1,"广告位置容器不能为null"));
            }
            Exception exception = new Exception("广告位置容器不能为null");
            Logger.error("ad","adbannerTT.precondition",exception);
            throw exception;
        }
    }

    /**
     * Depth-first list of every descendant, parent before its children, without the root. A root
     * holding A (with child A1) and B gives [A, A1, B], and a non-group view gives an empty list.
     */
    private List<View> findAllViews(View view) {
        List<View> viewList = new ArrayList<>();

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View subview = viewGroup.getChildAt(i);
                viewList.add(subview);
                viewList.addAll(findAllViews(subview));
            }
        }

        return viewList;
    }
}
