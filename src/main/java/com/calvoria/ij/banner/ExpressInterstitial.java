/*
 * Loads one GDT native express template ad and shows it centered in a dimmed dialog that cannot be
 * cancelled. The constructor copies its arguments into inherited fields and calls loadExpressAd,
 * which builds a fresh container and a NativeExpressAD whose listener drives everything after
 * that. A loaded view goes into the container, and when autoShow is set, show() opens the dialog;
 * load and render failures reach the caller as ADError through onError. The container, dialog and
 * ad objects are shared fields that destroyAd tears down, and every load and close starts with
 * that teardown. Reporter calls happen only when isReport is set.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/** GDT插屏广告 **/
public class ExpressInterstitial extends AInterstitial {

    /**
     * The slot's position code, passed to the SDK and to every Reporter call.
     */
    private String slotId = "";
    private Dialog dialog;
    /**
     * Rebuilt on each load and set to null by destroyAd, so the delayed load request checks it
     * first.
     */
    private NativeExpressAD expressAd;
    /**
     * The first view from the latest load; it fills the container and is rendered when the dialog
     * opens.
     */
    private NativeExpressADView expressView;

    public ExpressInterstitial(Activity activity, boolean autoShow, String target, ADListener listener, PlatformConfig slot) {
        try {
            // Any failure here is only logged, so construction goes on to store the arguments and
            // start loading.
            destroyAd();
        } catch (Exception e) {
            Logger.error("ad", "initInterstitial.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        // Every Reporter call in this class is gated on this flag.
        isReport = ADShow.isRt(activity);
        slotId = slot.getPositionCode();
        // Loading starts inside the constructor, so the listener can get callbacks as soon as the
        // SDK answers.
        loadExpressAd();
    }

    private void loadExpressAd() {
        // Teardown first drops any previous view, container and dialog; checkActivity then throws
        // unchecked if the activity is gone, after calling onError, so nothing below runs.
        destroyAd();
        checkActivity();
        // destroyAd has just set the container to null, so a new FrameLayout is normally made
        // here; it has no parent until showDialog.
        if (container == null) {
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
        }
        // Width comes from getAdSize in dp, and the app id comes from the slot or from the ADShow
        // fallback in resolveAppId.
        expressAd = new NativeExpressAD(activity, getAdSize(), resolveAppId(), slotId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(final AdError error) {
                Logger.error("ad", "adinterstitial.onNoAD无原生模板", new Exception(error.getErrorCode() + "," + error.getErrorMsg()));
                if (isReport) {
                    Reporter.reportWithCode(activity, 1, 11, slotId, error.getErrorMsg());
                }
                // Posting to the main looper makes onError run on the UI thread, whatever thread
                // this callback comes in on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
                        }
                    }
                });
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                Logger.error("ad", "adinterstitial.onRenderFail原生模板渲染失败", new Exception("原生模板渲染失败"));
                // Render failures also reach the caller only as onError with code -1, posted to
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(new ADError(-1, "原生模板渲染失败"));
                        }
                    }
                });
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> ads) {
                // A null or empty result counts as no fill and is reported as code -1.
                if (ads == null || ads.size() == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.error("ad", "adinterstitial.onNoAD无原生模板", new Exception("无原生模板"));
                            if (listener != null) {
                                listener.onError(new ADError(-1, "无原生模板"));
                            }
                        }
                    });
                } else {
                    if (isReport) {
                        Reporter.reportImpression(activity, 1, 11, slotId);
                    }
                    // Only the first view is used, matching the single ad requested in loadAD(1).
                    expressView = ads.get(0);
                    // If destroyAd ran between the request and this callback, the container is
                    // null, so the view is not shown, but onSuccess still fires below.
                    if (container != null) {
                        // Clearing the container keeps exactly one ad view in it.
                        if (container.getChildCount() > 0) {
                            container.removeAllViews();
                        }
                        container.addView(expressView);   // 将返回的NativeExpressADView添加到需要展示的ViewGroup中
                        if (autoShow) {
                            // With autoShow, the dialog is opened before the listener hears
                            // onSuccess.
                            show();
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                if (isReport) {
                    Reporter.reportError(activity, 1, 11, slotId);
                }
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                // After onClose, the teardown dismisses the dialog and drops the container, so the
                // next display needs loadAd.
                if (listener != null && activity != null) {
                    listener.onClose();
                }
                try {
                    destroyAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
            }
        });
        // Video and download-confirm options are set here, before loadAD runs on the delayed post
        // below.
        expressAd.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(false)
                .build());
        expressAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
        if (isReport) {
            Reporter.reportEvent(activity, 1, 11, slotId);
        }
        // new Handler() binds to the calling thread's looper, so the caller must be on a looper
        // thread such as the main one. The null check covers destroyAd running during the 100 ms
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (expressAd != null) {
                    expressAd.loadAD(1);
                }
            }
        }, 100);
    }

    /**
     * The ad width in dp is the short side minus 30. Portrait 1080 px at density 3.0 gives 360 dp,
     * so 330. An undefined orientation keeps 340, giving 310. The height is left for the SDK.
     */
    private ADSize getAdSize() {
        int width = 340, height = ADSize.AUTO_HEIGHT;
        if (activity != null) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int ori = activity.getResources().getConfiguration().orientation;
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the height is the short side; adding 0.5f before the cast rounds to
                // the nearest dp.
                width = (int) (outMetrics.heightPixels / outMetrics.density + 0.5f);
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                width = (int) (outMetrics.widthPixels / outMetrics.density + 0.5f);
            }
        }
        return new ADSize(width - 30, height);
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
            loadExpressAd();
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

    private void showDialog() {
        // The previous dialog is dismissed, so at most one is on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The dismissed dialog still holds the container, which can have only one parent.
        if (container.getParent() != null) ((ViewGroup) container.getParent()).removeView(container);
        // The dialog cannot be cancelled or closed by an outside touch, so only onADClosed or
        // closeAd dismisses it.
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A window feature must be requested before content is set, so this comes before
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setContentView(container);
        if (expressView != null) {
            // render runs once the view is attached, and its result arrives in onRenderSuccess or
            // onRenderFail.
            expressView.render();
        }
        // Below API 14 the dim is applied through window attributes and FLAG_DIM_BEHIND.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.5f);
        } else {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        //将window的背景设置成透明
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Each opening of the dialog is sent through Reporter.reportClick.
        if (isReport) {
            Reporter.reportClick(activity, 2, 11, slotId);
        }
    }

    private void destroyAd() {
        // The view is destroyed, the container is emptied and dropped, and the dialog is
        // dismissed. After this, show does nothing until the next load.
        if (expressView != null) {
            expressView.destroy();
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        expressAd = null;
    }

    /**
     * Calls onError and logs before throwing. sneakyThrow lets the checked Exception escape with
     * no throws clause: the constructor and loadExpressAd pass it on, while loadAd catches it.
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
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private String resolveAppId() {
        // An empty slot app id falls back to ADShow with this class's fixed arguments.
        if (CommonUtils.isEmpty(slot.getAppId())) {
            return ADShow.getInstance().getAppId(activity, 11, target, 1);
        }
        return slot.getAppId();
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Passes a click on to NativeADDataRef.onClicked and ignores a null reference.
     */
    class ExpressClickListener implements View.OnClickListener {

        private NativeADDataRef nativeAd;

        private ExpressClickListener(NativeADDataRef ad) {
            this.nativeAd = ad;
        }

        @Override
        public void onClick(View view) {
            if (nativeAd != null) {
                nativeAd.onClicked(view);
            }
        }

    }

}
