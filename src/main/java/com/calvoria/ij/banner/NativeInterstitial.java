package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 自渲染
 */
public class NativeInterstitial extends AInterstitial {

    /**
     * Self-rendered interstitial. It loads one native unified ad, builds a view for its pattern
     * type inside container, and shows container in a Dialog.
     */
    private String placementId = "";

    private NativeUnifiedAD nativeAd;
    private NativeUnifiedADData adData;
    private Dialog dialog;


    public NativeInterstitial(final Activity activity, final boolean isAutoShow,
                              final String target,
                              final ADListener listener,
                              final PlatformConfig slot) {
        try {
            // Runs before any field is assigned. It only clears references and detaches views, so
            // it also works on a fresh instance.
            release();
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
        // Loading starts at construction. autoShow decides whether renderAd also opens the dialog.
        requestAd();
    }

    private void requestAd() {
        // release() always sets container to null, so the check below always builds a new
        // FrameLayout for each request.
        release();
        // Throws if the activity is not alive, after the listener has already received onError.
        checkActivity();
        if (container == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        // resolveAppId() supplies the app id. placementId is the slot's position code.
        nativeAd = new NativeUnifiedAD(activity, resolveAppId(), placementId, new NativeLoadListener());
        if (isReport) {
            Reporter.reportEvent(activity, 1, 12, placementId);
        }
        // new Handler() binds to the calling thread's Looper, so requestAd must run on a thread
        // that has one. The null check skips the load if release() ran during the 100 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nativeAd != null) {
                    // Requests a single ad. renderAd only reads ads.get(0).
                    nativeAd.loadData(1);//自渲染
                }
            }
        }, 100);
    }

    /**
     * The width is in dp: the screen's pixel width in portrait, or pixel height in landscape,
     * divided by density and rounded, minus 30. Example: 1080 px at density 3.0 gives 360 dp, then
     * 330. With no activity or an undefined orientation, it stays at 340 - 30 = 310. The height is
     * always -2.
     */
    private ADSize getAdSize() {
        int adWidth = 340;
        int adHeight;
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth;
            int orientation = activity.getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE://横屏时以屏幕高度作为宽度
                    screenWidth = dm.heightPixels;
                    adWidth = (int) (screenWidth / dm.density + 0.5f);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    screenWidth = dm.widthPixels;
                    adWidth = (int) (screenWidth / dm.density + 0.5f);
                    break;
            }
            adHeight = ADSize.AUTO_HEIGHT;
        } else {
            adHeight = ADSize.AUTO_HEIGHT;
        }
        adWidth = adWidth - 30;
        return new ADSize(adWidth, adHeight);
    }

    /**
     * Runs on the main thread because NativeLoadListener posts it there. An empty list makes
     * ads.get(0) throw. The outer catch only logs that, and the listener is not called.
     */
    private synchronized void renderAd(final List<NativeUnifiedADData> ads) {
        try {
            checkActivity();
            if (isReport) {
                Reporter.reportImpression(activity, 1, 12, placementId);
            }
            adData = null;
            adData = ads.get(0);
            if (container != null) {
                View aView = null;
                if (adData != null) {
                    final NativeUnifiedADData adDataRef = adData;
                    // Pattern 3 uses the three-image view, 1 or 2 the big-image view, and 4 the
                    // icon view. Any other type only logs, and the listener gets onError below.
                    if (adDataRef.getAdPatternType() == 3) {
                        AdNative3Image v3 = new AdNative3Image(activity);
                        v3.setText(adDataRef.getDesc());
                        v3.setTitle(adDataRef.getTitle());
                        v3.setImages(adDataRef.getImgList());
                        v3.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        // Each template's own close button is hidden. createCloseButton adds the
                        // one that is wired to release().
                        v3.closeButton.setVisibility(View.GONE);
                        aView = v3;
                    } else if (adDataRef.getAdPatternType() == 1 || adDataRef.getAdPatternType() == 2) {
                        AdNative2Image2Text v2 = new AdNative2Image2Text(activity);
                        v2.setTitle(adDataRef.getTitle());
                        v2.setText(adDataRef.getDesc());
                        v2.setBigImage(adDataRef.getImgUrl());
                        v2.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        v2.mediaView.setVisibility(View.GONE);
                        v2.bigImageView.setVisibility(View.VISIBLE);
                        v2.closeButton.setVisibility(View.GONE);
                        aView = v2;
                    } else if (adDataRef.getAdPatternType() == 4) {
                        AdNative1Image2Text v1 = new AdNative1Image2Text(activity);
                        v1.setBigImage(adDataRef.getIconUrl());
                        v1.setLogoImage("http://qzonestyle.gtimg.cn/qzone/biz/gdt/mob/sdk/v2/android01/images/tsa_ad_logo.png");
                        v1.setTitle(adDataRef.getTitle());
                        v1.setText(adDataRef.getDesc());
                        v1.closeButton.setVisibility(View.GONE);
                        aView = v1;
                    } else {
                        Logger.info("ad", "不支持的原生广告模板类型：" + adDataRef.getAdPatternType());
                    }
                    if (aView != null) {
                        // Clears any earlier ad so the outer container holds only one
                        // NativeAdContainer.
                        if (container != null && container.getChildCount() > 0) {
                            container.removeAllViews();
                        }
                        // This local shadows the field. this.container is the outer FrameLayout,
                        // and the NativeAdContainer is passed as the root to bindAdToView.
                        NativeAdContainer container = new NativeAdContainer(activity);
                        ViewGroup.LayoutParams lp = getContainerParams();
                        this.container.addView(container, lp);
                        aView.setBackgroundResource(android.R.color.white);
                        List<View> clickableViews = new ArrayList<View>();
                        // Only the ad view is registered as clickable. The close button is added
                        // after it and is not in this list.
                        clickableViews.add(aView);
                        ViewGroup.LayoutParams aViewLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        container.addView(aView, aViewLp);
                        // Added last so the FrameLayout draws it on top of the ad view at the
                        // top-right corner.
                        createCloseButton(container).setOnClickListener(new CloseClickListener(adDataRef));
                        adData.bindAdToView(activity, container, null, clickableViews);
                        adData.setNativeAdEventListener(adEventListener);
                        // Auto-show opens the dialog before the listener gets onSuccess.
                        if (autoShow) {
                            show();
                        }
                    }
                }
                // nativeAd is null once release() has run, for example after closeAd, and then no
                // callback is sent.
                if (listener != null && nativeAd != null) {
                    if (aView != null)
                        listener.onSuccess();
                    else
                        listener.onError(new ADError(-1, "onNoAD"));
                }
            } else {
                if (listener != null && nativeAd != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp round button with a translucent black fill and a 2 dp margin from the
     * top-right corner. setBackground exists only from API 16; older versions use
     * setBackgroundDrawable.
     */
    private TextView createCloseButton(ViewGroup adContainer) {
        TextView closeBtn = new TextView(activity);
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeBtn.setText("╳");
        closeBtn.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor("#4D000000"));
        shape.setCornerRadius(DeviceInfo.dpToPx(activity, 15));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            closeBtn.setBackground(shape);
        } else {
            closeBtn.setBackgroundDrawable(shape);
        }
        int size = DeviceInfo.dpToPx(activity, 30);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.topMargin = DeviceInfo.dpToPx(activity, 2);
        lp.rightMargin = DeviceInfo.dpToPx(activity, 2);
        adContainer.addView(closeBtn, lp);
        return closeBtn;
    }

    /**
     * adWidth holds the width from getAdSize. The ADSize constants map to MATCH_PARENT or
     * WRAP_CONTENT, a positive value is converted from dp to px, and the height is always
     * WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams getContainerParams() {
        int adWidth = getAdSize().getWidth();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (adWidth == ADSize.FULL_WIDTH) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (adWidth == ADSize.AUTO_HEIGHT) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (adWidth > 0) {
            lp.width = DeviceInfo.dpToPx(activity, adWidth);
        }
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lp;
    }

    private NativeADEventListener adEventListener = new NativeADEventListener() {
        @Override
        public void onADClicked() {
            if (isReport) {
                Reporter.reportError(activity, 1, 12, placementId);
            }
        }

        @Override
        public void onADError(final AdError error) {
            Logger.error("ad", "adinterstitial.onADError无原生自渲染", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (isReport) {
                Reporter.reportWithCode(activity, 1, 12, placementId, error.getErrorMsg());
            }
            //通知UI线程更新UI
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            });
        }

        @Override
        public void onADExposed() {
        }

        @Override
        public void onADStatusChanged() {
        }
    };

    class DataRefClickListener implements View.OnClickListener {

        private NativeADDataRef adDataRef;

        private DataRefClickListener(NativeADDataRef adDataRef) {
            this.adDataRef = adDataRef;
        }

        @Override
        public void onClick(View v) {
            if (this.adDataRef != null) this.adDataRef.onClicked(v);
        }
    }

    /**
     * Notifies onClose before tearing down. If release() throws, it is tried once more, and a
     * second failure is only printed.
     */
    class CloseClickListener implements View.OnClickListener {

        private NativeUnifiedADData adData;
        private boolean closeHandled;

        private CloseClickListener(NativeUnifiedADData adDataRef) {
            this.adData = adDataRef;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onClose();
            try {
                release();
            } catch (Exception e) {
                Logger.error("ad", "adnativecustom.closedClick", e);
                try {
                    release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * requestAd() calls release() again itself. Failures, including an inactive activity, are only
     * logged here.
     */
    @Override
    public void loadAd() {
        try {
            release();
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
            release();
        } catch (Exception e) {
            Logger.error("ad", "closeAd", e);
        }
    }

    /**
     * show and showAsPopupWindow both open the same dialog. They do nothing once release() has
     * cleared container.
     */
    @Override
    public void show() {
        if (container != null) {
            showDialog();
        }
    }

    @Override
    public void showAsPopupWindow() {
        if (container != null) {
            showDialog();
        }
    }

    class NativeLoadListener implements NativeADUnifiedListener {

        @Override
        public void onADLoaded(final List<NativeUnifiedADData> ads) {
            //通知UI线程更新UI
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    renderAd(ads);
                }
            });
        }

        @Override
        public void onNoAD(final AdError error) {
            Logger.error("ad", "adinterstitial.onNoAD无原生自渲染", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
            if (isReport) {
                Reporter.reportWithCode(activity, 1, 12, placementId, error.getErrorMsg());
            }
            //通知UI线程更新UI
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                }
            });
        }
    }

    /**
     * Any dialog that is still showing is dismissed before a new one replaces it. The dialog is
     * not cancelable by back press or by touching outside, so only the close button ends it.
     */
    private void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The dismissed dialog still holds the container, which can have only one parent.
        if (container.getParent() != null) ((ViewGroup) container.getParent()).removeView(container);
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);//外部点击不关闭
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // The content is set after show().
        dialog.setContentView(container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // From API 14 setDimAmount is used. Earlier versions set dimAmount and FLAG_DIM_BEHIND
            // on the attributes directly.
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The transparent window background leaves only the ad view and the dim behind it visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (isReport) {
            Reporter.reportClick(activity, 2, 12, placementId);
        }
    }

    /**
     * Clearing nativeAd makes a pending delayed load skip, and it also suppresses the listener
     * callbacks in renderAd. The dialog reference is cleared even when the dialog was not showing.
     */
    private void release() {
        adData = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        nativeAd = null;
    }

    /**
     * Reports the failure to the listener and then rethrows the checked exception unchecked, so
     * callers need no throws clause.
     */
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
     * A non-empty app id on the slot takes precedence. Otherwise ADShow looks one up with type 12
     * and target.
     */
    private String resolveAppId() {
        if (CommonUtils.isEmpty(slot.getAppId())) {
            return ADShow.getInstance().getAppId(activity, 12, target, 1);
        } else {
            return slot.getAppId();
        }
    }

    // 抛出受检异常而无需在方法上声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
