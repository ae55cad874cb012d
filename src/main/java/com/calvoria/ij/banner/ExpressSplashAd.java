/*
 * Loads a template-rendered ad through the TT ad SDK and shows it full screen in the caller's
 * container as a splash. The constructor copies its arguments into the inherited ASplash fields
 * and checks preconditions. initAd then creates the SDK loader and starts loadAd, and from there
 * everything runs in SDK callbacks. A loaded ad is filtered, rendered and, on render success,
 * wrapped in an AdNativeSplash before the listener gets onSuccess; load and render failures go to
 * listener.onError. Reporter calls run only when isReport is set, and the downloading flag is
 * shared by the download callbacks.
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
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ADSplashListener;
import com.calvoria.ij.h.ao.ASplash;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.v.view.AdNativeSplash;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;

import java.util.List;

/**
 * 开屏广告(模板渲染的广告)
 */
public class ExpressSplashAd extends ASplash {

    /**
     * Created in initAd and needed by loadAd, so initAd must run first.
     */
    private TTAdNative adNative;
    private int timeout = 3;
    /**
     * Zero from the caller becomes 3000; no code in this class passes it to the SDK load call.
     */
    private int timeoutMillis = 0;
    private TTSplashAd splashAd;
    /**
     * Taken from slot in initAd; used both as the slot code id and as the id in every Reporter
     * call.
     */
    private String codeId = "";
    /**
     * Set true by the first active-download callback so its toast shows once; pause, failure,
     * finish and idle reset it.
     */
    private boolean downloading = false;

    private ExpressSplashAd() {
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
    public ExpressSplashAd(
            Activity activity,
            ViewGroup adContainer,
            View skip,
            int timeoutMillis,
            boolean isStretch,
            String target,
            ADSplashListener listener,
            PlatformConfig slot) {

        // Fields are assigned before checkPreconditions because it reads activity, adContainer and
        // listener.
        this.slot = slot;
        this.activity = activity;
        this.adContainer = adContainer;
        this.skipContainer = skip;
        this.timeoutMillis = timeoutMillis;
        this.target = target;
        this.listener = listener;
        this.isStretch = isStretch;

        // Only exactly zero is replaced; a negative value is kept as given.
        if (this.timeoutMillis == 0) {
            this.timeoutMillis = 3000;
        }
        // On failure the listener, when present, gets onError and the exception escapes the
        // constructor, so no load starts.
        this.checkPreconditions();
        this.initAd();
    }

    private void initAd() {
        // isReport is read once here; every later report in the callbacks uses this value.
        this.isReport = ADShow.isRt(activity);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // codeId must be set before loadAd, because buildAdSlot puts it into the request.
        codeId = slot.getPositionCode();
        this.loadAd();
    }

    private void loadAd() {
        // Repeats the constructor's checks, so this call can also throw out of initAd.
        this.checkPreconditions();
        // Uses the interaction-style express loader, not the splash loader; the result arrives
        // later in the listener below.
        adNative.loadInteractionExpressAd(this.buildAdSlot(), new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                // The code and message are joined as "code;message" in an Exception so the log
                // carries a stack trace.
                Logger.error("ad", "adsplashTT.onError没有原生模板", new Exception(code + ";" + message));
                if (isReport) {
                    Reporter.reportWithCode(activity, 2, 14, codeId, message);
                }

                if (listener != null) {
                    listener.onError(new ADError(code, message));
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                TTNativeExpressAd expressAd = null;
                // A null or empty list is treated the same as a load error, with code -1.
                if (list == null || list.size() == 0) {
                    if (listener != null) {
                        listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                    }
                    return;
                }
                // Takes the first ad whose image mode is not 5; for modes [5, 3, 2] it picks index
                // 1, and an all-5 list leaves expressAd null.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getImageMode() != 5) {
                        expressAd = list.get(i);
                        break;
                    }
                }
                if (expressAd == null) {
                    if (listener != null) {
                        listener.onError(new ADError(-1, "adsplashTT没有原生模板"));
                    }
                    return;
                }
                // The impression is reported at load time, before render has succeeded.
                if (isReport) {
                    Reporter.reportImpression(activity, 2, 14, codeId);
                }
                //设置广告互动监听回调
                expressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {

                    @Override
                    public void onAdDismiss() {
                    }

                    @Override
                    public void onAdClicked(View view, int type) {
                        // A click is only passed to Reporter; listener.onClicked is not called
                        // from this class.
                        if (isReport) {
                            Reporter.reportError(activity, 2, 14, codeId);
                        }
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        //not used
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        // Render failure reaches the listener but, unlike a load error, is not
                        // sent to Reporter.
                        Logger.error("ad", "adsplashTT.onRenderFail没有原生模板", new Exception(code + ";" + msg));
                        if (listener != null) {
                            listener.onError(new ADError(code, msg));
                        }
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // With a null container the rendered view is dropped and onSuccess never
                        // fires.
                        if (adContainer != null) {
                            // Clearing first leaves exactly one splash wrapper in the container.
                            adContainer.removeAllViews();
                            AdNativeSplash adNativeSplash = new AdNativeSplash(activity);
                            adContainer.addView(adNativeSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            adNativeSplash.setImageScaleType(isStretch);
                            adNativeSplash.setSkipView(skipContainer);
                            adNativeSplash.setListener(listener);
                            // The rendered express view replaces the wrapper's image, so the image
                            // view is hidden and the wrapper's ad container is shown.
                            adNativeSplash.imageView.setVisibility(View.INVISIBLE);
                            adNativeSplash.adContainer.setVisibility(View.VISIBLE);
                            adNativeSplash.setAdView(view);
                            if (skipContainer != null) {
                                skipContainer.setVisibility(View.VISIBLE);
                            }
                            // onSuccess comes only after the view is attached, and needs a
                            // non-null activity.
                            if (listener != null && activity != null) {
                                listener.onSuccess();
                            }
                        }
                    }
                });
                //调用render开始渲染广告
                expressAd.render();
                //绑定下载监听器
                if (expressAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                    // The download listener is bound only for download-type ads and after render
                    // was requested.
                    expressAd.setDownloadListener(new ExpressDownloadListener());
                }
            }
        });
    }

    /*
     * @return AdSlot
     * default layout{1080,1920}
     */
    private AdSlot buildAdSlot() {
        // With a null activity the requested image size stays 1080x1920.
        int w = 1080;
        int h = 1920;
        if (null != activity) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Configuration configuration = activity.getResources().getConfiguration(); //获取设置的配置信息
            int ori = configuration.orientation; //获取屏幕方向
            // This width survives only when the orientation is neither landscape nor portrait; on
            // a 720 px wide screen that gives 720x1920.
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
        float expressViewWidth;
        float expressViewHeight;
        // Unlike the block above, this part needs a non-null activity; the express view size is
        // the full display converted from px to dp.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        expressViewWidth = DeviceInfo.pxToDp(activity, widthPixels);
        expressViewHeight = DeviceInfo.pxToDp(activity, heightPixels);
        builder.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight);
        builder.setCodeId(codeId);
        return builder.build();
    }

    /**
     * Turns SDK download events into toasts, using downloading so a run of active callbacks shows
     * "下载中..." only once until a reset.
     */
    class ExpressDownloadListener implements TTAppDownloadListener {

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

    /**
     * Checks run in order: live activity, non-null container, then a stored app id. The first two
     * always log and throw. The app id check throws only when a listener exists, so with a null
     * listener an empty app id passes.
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
            // The app id comes from default shared preferences under "APPID1"; a missing key reads
            // as empty.
            String appId = PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "");
            if (CommonUtils.isEmpty(appId) && listener != null) {
                listener.onError(new ADError(-1, "网盟AppId空"));
                throw new Exception("网盟AppId空");
            }
        } catch (Throwable thrown) {
            // The caught exception is rethrown unchanged, so callers see its original type even
            // though no throws clause declares it.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased and checked at no point, so any Throwable passes through; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
