/*
 * Loads a native self-rendered ad through the ad SDK's NativeUnifiedAD and shows it as a splash
 * screen inside the caller's container. The constructor stores the views, listener and slot,
 * checks preconditions and calls init, which reads the report flag and position code before
 * starting loadAd. The SDK's load callback picks one item into adData and posts showAd to the main
 * looper; showAd builds the view tree, binds the item and then calls onSuccess. Each failure path
 * shown ends in listener.onError, and every Reporter call is gated by isReport.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生自渲染开屏
 */
public class NativeSplashAd extends ASplash {

    /**
     * Set only by the load callback and read by showAd, which runs after it through the main
     * looper; showAd dereferences it without a null check.
     */
    private NativeUnifiedADData adData = null;
    private NativeUnifiedAD nativeAd;
    private int splashMode = 0;
    /**
     * Position code from the slot, passed to the SDK request and to each Reporter call.
     */
    private String posId = "";

    private NativeSplashAd() {
    }

    public NativeSplashAd(Activity activity, ViewGroup adContainer, View skipContainer, int splashMode, boolean isStretch, String target, final ADSplashListener listener, final PlatformConfig slot) {
        this.slot = slot;
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skipContainer;
        this.splashMode = splashMode;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;
        // Runs before init so that a dead activity or a null container fails before any SDK
        // request; on failure the listener gets onError and the exception is thrown out of the
        // constructor.
        checkPreconditions();
        init();
    }

    private void init() {
        // Computed once per ad; it gates every Reporter call in the load and event callbacks.
        isReport = ADShow.isRt(activity);
        posId = slot.getPositionCode();
        loadAd();
    }

    //加载广告
    private void loadAd() {
        // Repeats the constructor's check, so the SDK request is only made while the activity is
        // alive and the container is set.
        checkPreconditions();
        nativeAd = new NativeUnifiedAD(activity, resolveAppId(), posId, new NativeADUnifiedListener() {
            @Override
            public void onNoAD(final AdError adError) {
                Logger.error("ad", "onNoAD没有原生自渲染", new Exception(adError.getErrorCode() + ";" + adError.getErrorMsg()));
                if (isReport) {
                    Reporter.reportWithCode(activity,1, 9, posId, adError.getErrorMsg());
                }
                // Posting to the main looper runs the listener on the UI thread, whatever thread
                // the SDK used for this callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                        }
                    }
                });
            }

            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                if (list == null || list.size() == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(new ADError(-1, "没有原生自渲染"));
                            }
                        }
                    });
                    return;
                }
                // Keeps the first item whose pattern type is not 2. For example, with types [2, 1,
                // 2] the second item is chosen; if every type is 2, adData stays null and the
                // error below fires.
                for (int i = 0; i < list.size(); i++) {
                    //跳过视频素材
                    if (list.get(i).getAdPatternType() != 2) {
                        adData = list.get(i);
                        break;
                    }
                }
                if (adData == null) {
                    //没有获取到可以应用于开屏的广告位
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(new ADError(-1, "没有原生自渲染"));
                            }
                        }
                    });
                    return;
                }
                // The impression is reported as soon as a usable item is picked, before showAd has
                // run.
                if (isReport) {
                    Reporter.reportImpression(activity,1, 9, posId);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                    }
                });
            }
        });
        if (nativeAd == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "没有原生自渲染"));
            }
        } else {
            // The request event is reported just before loadData starts the fetch.
            if (isReport) {
                Reporter.reportEvent(activity,1, 9, posId);
            }
            //设置拉取的广告数量
            nativeAd.loadData(3);
        }
    }

    //展示广告
    private void showAd() {
        //移除广告视图
        if (adContainer != null) {
            // Clears earlier content so that the ad is the container's only child.
            adContainer.removeAllViews();
        }
        // The SDK's NativeAdContainer wraps the custom splash view so that bindAdToView can attach
        // to it; the wrapper fills adContainer and the splash view fills the wrapper.
        NativeAdContainer container = new NativeAdContainer(activity);
        AdNativeSplash adNativeSplash = new AdNativeSplash(activity);
        ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adContainer.addView(container, adParams);

        // The stretch flag, the skip view and the listener are handed to the splash view before it
        // is attached.
        adNativeSplash.setImageScaleType(isStretch);
        adNativeSplash.setSkipView(skipContainer);
        adNativeSplash.setListener(listener);

        // Uses the main image URL when it is non-empty, otherwise the first entry of the image
        // list; if both are absent, no image is set.
        if (!CommonUtils.isEmpty(adData.getImgUrl()))
            adNativeSplash.setImage(adData.getImgUrl());
        else if (adData.getImgList() != null && adData.getImgList().size() > 0)
            adNativeSplash.setImage(adData.getImgList().get(0));

        // The splash view is the only entry in the clickable list passed to bindAdToView.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adNativeSplash);
        container.addView(adNativeSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Binding happens after the view is attached, and the event listener is set right after it
        // so that exposure, click and error events reach this class.
        adData.bindAdToView(activity, container, null, clickableViews);
        adData.setNativeAdEventListener(eventListener);
        // onSuccess fires only after binding, and is skipped when the activity is null.
        if (listener != null && activity != null)
            listener.onSuccess();
    }



    /**
     * Each failed check notifies the listener with onError before throwing, so callers get both
     * the callback and the exception.
     */
    private void checkPreconditions() {
        if (!CommonUtils.isActivityAlive(activity)) {
            if (listener != null) {
                listener.onError(new ADError(-1, "Activity is not running"));
            }
            Exception exception = new Exception("Activity is not running");
            Logger.error("ad", "adsplash.precondition", exception);
            throw sneakyThrow(exception);
        }

        if (adContainer == null) {
            if (listener != null) {
                listener.onError(new ADError(-1, "广告容器不能为null"));
            }
            Exception exception = new Exception("广告容器不能为null");
            Logger.error("ad", "adsplash.precondition", exception);
            throw sneakyThrow(exception);
        }
    }

    /**
     * A non-empty app id on the slot wins; otherwise ADShow resolves one from the activity and
     * target.
     */
    private String resolveAppId() {
        if (CommonUtils.isEmpty(slot.getAppId())) {
            return ADShow.getInstance().getAppId(activity, 9, target,1);
        } else {
            return slot.getAppId();
        }
    }

    //抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast a no-op, so the checked exception passed in escapes without
        // a throws clause. The RuntimeException return type lets callers write throw
        // sneakyThrow(...), so the compiler sees that path end.
        throw (T) thrown;
    }


    /**
     * Receives events for the bound item; showAd sets it on adData after binding.
     */
    private NativeADEventListener eventListener = new NativeADEventListener() {
        @Override
        public void onADExposed() {
            if(isReport){
                Reporter.reportClick(activity,1, 9, posId);
            }
        }

        @Override
        public void onADClicked() {
            // A click notifies the listener first, then reports when isReport is set.
            if (listener != null) {
                listener.onClicked();
            }
            if(isReport){
                Reporter.reportClick(activity,1, 9, posId);
            }
        }

        @Override
        public void onADError(final AdError adError) {
            // Errors after binding are logged, reported and passed to the listener on the main
            // looper, the same way onNoAD handles them.
            Logger.error("ad", "adsplash.onADError", new Exception(adError.getErrorCode() + "," + adError.getErrorMsg()));
            if (isReport) {
                Reporter.reportWithCode(activity,1, 9, posId, adError.getErrorMsg());
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                }
            });
        }

        @Override
        public void onADStatusChanged() {
        }
    };
}
