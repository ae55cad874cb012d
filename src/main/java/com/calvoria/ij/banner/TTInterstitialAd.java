/*
 * Loads one template-rendered interstitial ad through the ad SDK and shows it in a dialog that
 * only its own close button ends. When both an activity and a listener are given and the stored
 * APPID1 preference is empty, the constructor reports an error and stops. Otherwise it posts
 * loadAd 100 ms later. loadAd requests a square slot sized from the screen, and the load listener
 * hands the result to showExpressAd. On a successful render, the ad view gets a close button and
 * goes into the shared container; the dialog opens if autoShow is set. container, dialog and
 * expressAd are shared state that destroyViews clears before each load and on close, and
 * checkActivity aborts a step once the activity is no longer alive.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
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
import com.calvoria.ij.h.ao.AInterstitial;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.qq.e.ads.nativ.ADSize;

import java.util.List;

public class TTInterstitialAd extends AInterstitial {

    /**
     * The ad being displayed; showExpressAd replaces it and destroyViews destroys and nulls it.
     */
    private TTNativeExpressAd expressAd;
    /**
     * Stays null when the AppId check returns early, and loadAd then requests nothing.
     */
    private TTAdNative adNative;
    private Dialog dialog;
    /**
     * Position code from the platform config; it stays empty if the constructor returns at the
     * AppId check.
     */
    private String codeId;
    /**
     * Number of ads asked for per request; showExpressAd uses only the first one returned.
     */
    private int adCount = 1;
    /**
     * Set by DownloadStatusListener so the in-progress toast appears once per active stretch;
     * every other reported status clears it.
     */
    private boolean downloading = false;
    
    /**
     * A failure in the first destroyViews is only logged, and construction goes on.
     */
    public TTInterstitialAd (Activity activity, boolean autoShow, String target, ADListener listener, PlatformConfig platform) {
        this.codeId = "";

        try {
            destroyViews();
        } catch (Exception e) {
            Logger.error("ad", "initInterstitialTT.destory", e);
        }

        this.slot = platform;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;

        // The check runs only when activity and listener are both non-null; a null activity goes
        // straight on to the SDK calls.
        if (activity != null && CommonUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", "")) && this.listener != null) {
            this.listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }
        this.isReport = ADShow.isRt(activity);
        this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // platform is read here, so a null config throws out of the constructor.
        this.codeId = platform.getPositionCode();
        this.loadAfterDelay();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller needs one. checkActivity
     * can throw here and escape to the constructor.
     */
    private void loadAfterDelay() {
        this.destroyViews();
        this.checkActivity();
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                TTInterstitialAd.this.loadAd();
            }
        }, 100L);
    }

    /**
     * Builds the SDK request: a square image size in pixels, plus the same size converted to dp
     * for the template view. Without an activity it keeps 600 px.
     */
    private AdSlot createAdSlot() {
        int width = 600;
        int height = 600;
        if (this.activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            // The shorter screen side sets a square slot. On a 1080x2340 portrait screen the slot is 980x980 px. Any other orientation
            // keeps 600x600.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = metrics.heightPixels - 100;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = metrics.widthPixels - 100;
            }

            height = width;
        }

        AdSlot.Builder builder = (new AdSlot.Builder()).setSupportDeepLink(true).setImageAcceptedSize(width, height).setAdCount(this.adCount);
        // The express view size goes through DeviceInfo.pxToDp, while the image size above stays
        // in pixels.
        builder.setExpressViewAcceptedSize(DeviceInfo.pxToDp(this.activity, width), DeviceInfo.pxToDp(this.activity, height));
        builder.setCodeId(this.codeId);
        return builder.build();
    }

    /**
     * Gives the screen width in dp for the current orientation, with auto height.
     * createLayoutParams uses only the width; without an activity, or in an undefined orientation,
     * it starts from 340.
     */
    private ADSize createAdSize() {
        int width = 340;
        int height = ADSize.AUTO_HEIGHT;
        if (this.activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int orientation = this.activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Pixels are divided by density and rounded by adding 0.5 and truncating, so 1080
                // px at density 3.0 gives 360 dp, and 330 after the 30 dp cut.
                width = (int)(metrics.heightPixels / metrics.density + 0.5F);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = (int)(metrics.widthPixels / metrics.density + 0.5F);
            }
        }

        // The height wraps the content, and the width is narrowed by 30 dp.
        return new ADSize(width - 30, height);
    }

    /**
     * Synchronized on this instance, so two load results are handled one at a time against the
     * shared fields.
     */
    private synchronized void showExpressAd(List<TTNativeExpressAd> ads) {
        try {
            this.checkActivity();
            if (this.isReport) {
                Reporter.reportImpression(this.activity, 2, 11, this.codeId);
            }

            // The container is rebuilt here because loadAd's destroyViews always nulls it before a
            // request.
            if (this.container == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                this.container = new FrameLayout(this.activity);
            }

            if (this.container != null && this.container.getChildCount() > 0) {
                this.container.removeAllViews();
            }

            // Any previous ad is destroyed first and its failures ignored, so only one SDK ad is
            // held at a time.
            if (this.expressAd != null) {
                try {
                    this.expressAd.destroy();
                } catch (Exception ignored) {
                }
            }

            this.expressAd = null;
            // Only the first ad is used; an empty list throws and the catch below logs it.
            this.expressAd = ads.get(0);
            this.expressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                public void onAdDismiss() {
                }

                public void onAdClicked(View view, int type) {
                    if (TTInterstitialAd.this.isReport) {
                        Reporter.reportError(TTInterstitialAd.this.activity, 2, 11, TTInterstitialAd.this.codeId);
                    }

                }

                public void onAdShow(View view, int type) {
                }

                // Logs and reports the failure, then posts onError to the main looper so the
                // listener runs on the UI thread.
                public void onRenderFail(View view, String msg, final int code) {
                    Logger.error("ad", "adinterstitialTT.onRenderFail模板渲染失败", new Exception("-1;模板渲染失败"));
                    if (TTInterstitialAd.this.isReport) {
                        Reporter.reportWithCode(TTInterstitialAd.this.activity, 2, 11, TTInterstitialAd.this.codeId, msg);
                    }

                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        public void run() {
                            if (TTInterstitialAd.this.listener != null) {
                                TTInterstitialAd.this.listener.onError(new ADError(-1, "渲染失败"));
                            }

                        }
                    });
                }

                // Clears earlier frames so the container holds one ad frame, then wraps the
                // rendered view with a close button and sizes it with createLayoutParams.
                public void onRenderSuccess(View view, float width, float height) {
                    if (TTInterstitialAd.this.container != null && TTInterstitialAd.this.container.getChildCount() > 0) {
                        TTInterstitialAd.this.container.removeAllViews();
                    }

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    FrameLayout frameLayout = new FrameLayout(TTInterstitialAd.this.activity);
                    frameLayout.addView(view, layoutParams);
                    TextView closeView = TTInterstitialAd.this.addCloseButton(frameLayout);
                    closeView.setOnClickListener(TTInterstitialAd.this.new CloseClickListener(frameLayout));
                    ViewGroup.LayoutParams params = TTInterstitialAd.this.createLayoutParams();
                    TTInterstitialAd.this.container.addView(frameLayout, params);
                    // With autoShow, the dialog is requested before onSuccess is delivered.
                    if (TTInterstitialAd.this.autoShow) {
                        TTInterstitialAd.this.show();
                    }

                    if (TTInterstitialAd.this.listener != null) {
                        TTInterstitialAd.this.listener.onSuccess();
                    }

                }
            });
            // The listener is attached above before render, so render results reach
            // onRenderSuccess or onRenderFail.
            this.expressAd.render();
            // The download listener is added only for ads whose interaction type is an app
            // download.
            if (this.expressAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                this.expressAd.setDownloadListener(new DownloadStatusListener());
            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }

    }

    /**
     * Builds a round, semi-transparent close button, adds it to parent and returns it so the
     * caller can attach the click handler.
     */
    private TextView addCloseButton(ViewGroup parent) {
        TextView closeButton = new TextView(this.activity);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        closeButton.setText("╳");
        closeButton.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#4D000000"));
        bg.setCornerRadius(DeviceInfo.dpToPx(this.activity, 15.0F));
        // setBackground exists from API 16; older levels use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(bg);
        } else {
            closeButton.setBackgroundDrawable(bg);
        }

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(DeviceInfo.dpToPx(this.activity, 30.0F), DeviceInfo.dpToPx(this.activity, 30.0F));
        // The 30 dp button sits 2 dp in from the top right corner.
        closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        closeParams.topMargin = DeviceInfo.dpToPx(this.activity, 2.0F);
        closeParams.rightMargin = DeviceInfo.dpToPx(this.activity, 2.0F);
        parent.addView(closeButton, closeParams);
        return closeButton;
    }

    private ViewGroup.LayoutParams createLayoutParams() {
        int width = this.createAdSize().getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // FULL_WIDTH and AUTO_HEIGHT pass through as MATCH_PARENT and WRAP_CONTENT, and positive dp
        // becomes pixels (330 dp at density 3.0 gives 990 px). Zero or other negative values keep
        // MATCH_PARENT.
        if (width == ADSize.FULL_WIDTH) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ADSize.AUTO_HEIGHT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DeviceInfo.dpToPx(this.activity, width);
        }

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /**
     * Always discards the current ad, container and dialog before a new request; a failed teardown
     * is printed and loading still goes on.
     */
    public void loadAd() {
        try {
            this.destroyViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.checkActivity();
            if (this.adNative != null) {
                if (this.isReport) {
                    Reporter.reportEvent(this.activity, 2, 11, this.codeId);
                }
                // The result arrives in ExpressLoadListener; nothing is requested when adNative
                // was never created.
                this.adNative.loadInteractionExpressAd(this.createAdSlot(), new ExpressLoadListener());
            }
        } catch (Exception e) {
            Logger.error("ad", "AInterstitialTT.loadAd", e);
        }

    }

    /**
     * Tears everything down without notifying the listener, unlike the close button, which calls
     * onClose first.
     */
    public void closeAd() {
        try {
            this.destroyViews();
        } catch (Exception e) {
            Logger.error("ad", "closeAd", e);
        }

    }

    public void show() {
        this.showAsPopupWindow();
    }

    /**
     * Does nothing once the activity is gone; otherwise it moves showDialog onto the UI thread.
     */
    public void showAsPopupWindow() {
        if (CommonUtils.isActivityAlive(this.activity)) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    TTInterstitialAd.this.showDialog();
                }
            });
        }

    }

    /**
     * Expects container to have been built by showExpressAd; it is placed as the dialog's whole
     * content.
     */
    private void showDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        // The dismissed dialog still holds the container, which can have only one parent.
        if (this.container.getParent() != null) ((ViewGroup) this.container.getParent()).removeView(this.container);

        // A fresh dialog each time. Back and outside touches can't cancel it, so the close button
        // in the container is the way out.
        this.dialog = new Dialog(this.activity);
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        // Window features must be requested before show and setContentView, or Android throws.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.show();
        // The content view is set after show.
        this.dialog.setContentView(this.container);
        WindowManager.LayoutParams attributes;
        // API 14+ sets the dim amount directly. Older levels set it in the attributes and add
        // FLAG_DIM_BEHIND so the dim takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.dialog.getWindow().setDimAmount(0.5F);
        } else {
            attributes = this.dialog.getWindow().getAttributes();
            attributes.dimAmount = 0.5F;
            this.dialog.getWindow().setAttributes(attributes);
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // A transparent window background leaves only the ad frame and the dim visible.
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (this.isReport) {
            Reporter.reportClick(this.activity, 2, 11, this.codeId);
        }

    }

    /**
     * Tears down in order: container children, dialog, then the SDK ad. Each is nulled, so calling
     * it again does nothing; the constructor, loadAd, closeAd and the close button all go through
     * it.
     */
    private void destroyViews() {
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }

        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        this.dialog = null;
        if (this.expressAd != null) {
            this.expressAd.destroy();
        }

        this.expressAd = null;
    }

    /**
     * Notifies the listener and logs, then throws the checked exception unchecked so the caller
     * unwinds at once. loadAd and showExpressAd catch it, but loadAfterDelay lets it escape.
     */
    private void checkActivity() {
        if (!CommonUtils.isActivityAlive(this.activity)) {
            if (this.listener != null) {
                this.listener.onError(new ADError(-1, "Activity is not running"));
            }

            Exception e = new Exception("Activity is not running");
            Logger.error("ad", "adinterstitialTT.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Turns SDK download states into toasts; only onDownloadActive sets downloading, so its toast
     * shows once until another state clears the flag.
     */
    class DownloadStatusListener implements TTAppDownloadListener {
        DownloadStatusListener() {
        }

        public void onIdle() {
            TTInterstitialAd.this.downloading = false;
        }

        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!TTInterstitialAd.this.downloading) {
                TTInterstitialAd.this.downloading = true;
                CommonUtils.showToast(TTInterstitialAd.this.activity, "下载中...");
            }

        }

        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            CommonUtils.showToast(TTInterstitialAd.this.activity, "下载暂停");
            TTInterstitialAd.this.downloading = false;
        }

        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            CommonUtils.showToast(TTInterstitialAd.this.activity, "下载失败");
            TTInterstitialAd.this.downloading = false;
        }

        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            CommonUtils.showToast(TTInterstitialAd.this.activity, "下载完成");
            TTInterstitialAd.this.downloading = false;
        }

        /**
         * Installation shows no toast and leaves the flag as it is.
         */
        public void onInstalled(String fileName, String appName) {
        }
    }

    /**
     * Receives the result of the request made in loadAd.
     */
    class ExpressLoadListener implements TTAdNative.NativeExpressAdListener {
        ExpressLoadListener() {
        }

        /**
         * Successful loads go straight to showExpressAd, which renders before anything is shown.
         */
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            TTInterstitialAd.this.showExpressAd(ads);
        }

        /**
         * Logs and reports the failure, then posts onError with the SDK's code and message to the
         * main thread.
         */
        public void onError(final int code, final String msg) {
            Logger.error("ad", "adinterstitialTT.onNoAD无原生模板", new Exception(code + msg));
            if (TTInterstitialAd.this.isReport) {
                Reporter.reportWithCode(TTInterstitialAd.this.activity, 2, 11, TTInterstitialAd.this.codeId, msg);
            }

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    if (TTInterstitialAd.this.listener != null) {
                        TTInterstitialAd.this.listener.onError(new ADError(code, msg));
                    }

                }
            });
        }
    }

    /**
     * Created per rendered frame in onRenderSuccess; a click ends the whole ad, not just that
     * frame.
     */
    class CloseClickListener implements View.OnClickListener {
        private ViewGroup parent;

        private CloseClickListener(ViewGroup parent) {
            this.parent = parent;
        }

        /**
         * The listener hears onClose before teardown, so it can still see this instance's state.
         */
        public void onClick(View v) {
            if (TTInterstitialAd.this.listener != null) {
                TTInterstitialAd.this.listener.onClose();
            }

            // A failing teardown is retried once; a second failure is only printed.
            try {
                TTInterstitialAd.this.destroyViews();
            } catch (Exception e) {
                Logger.error("ad", "adnativecustomTT.closedClick", e);

                try {
                    TTInterstitialAd.this.destroyViews();
                } catch (Exception retryError) {
                    retryError.printStackTrace();
                }
            }

        }
    }
}
