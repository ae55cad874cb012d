/*
 * Loads one native feed ad through FADNative and renders it itself: title, description and big
 * image in an AdNative2Image2Text view with a round close button, inside a centered FrameLayout
 * shown in a dimmed dialog that cannot be cancelled. The constructor stores its arguments and
 * calls requestAd, which creates FADNative with a FadListener and calls loadAd 100 ms later.
 * FadListener hands results to addAd, which builds the view, records exposure and calls show when
 * autoShow is set. The container, dialog and current data reference are shared fields cleared by
 * destroyAd, which runs before every load and on close. Errors reach the caller only through
 * ADListener.onError.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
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
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.ij.f.d.ad.FADError;
import com.ij.f.d.ad.FADNative;
import com.ij.f.d.ad.FADNativeDataRef;
import com.ij.f.d.ad.FADNativeListener;
import com.qq.e.ads.nativ.ADSize;

import java.util.List;

/** 信息流插屏广告 **/
public class FadInterstitial extends AInterstitial {

    /**
     * Created once in requestAd; destroyAd does not clear it, so loadAd can request again with the
     * same instance.
     */
    private FADNative nativeAd;
    private String slotId = "";
    private Dialog dialog;
    /**
     * The ad item now rendered; destroyAd sets it to null.
     */
    private FADNativeDataRef currentDataRef;

    private int displayMode = 1;

    /**
     * Set by requestAd and left set by destroyAd; addAd creates a container only when it is true.
     */
    private boolean initialized;// 是否初始化

    public FadInterstitial(Activity activity, boolean autoShow, String target, ADListener listener, PlatformConfig slot) {
        try {
            destroyAd();
        } catch (Exception e) {
            Logger.error("ad", "initInterstitialFAD.destory", e);
        }
        this.slot = slot;
        this.activity = activity;
        this.autoShow = autoShow;
        this.listener = listener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        slotId = slot.getPositionCode();
        // If the activity is gone, requestAd throws unchecked after onError, so construction
        // fails.
        requestAd();
    }

    private void requestAd() {
        // loadAd repeats this teardown and the activity check before the actual request.
        destroyAd();
        checkActivity();
        initialized = true;
        // The FadListener sends loaded items to addAd and errors to onError.
        nativeAd = new FADNative(activity, resolveAppId(), slotId, new FadListener());
        // new Handler() uses the calling thread's looper; after 100 ms, loadAd tears down again
        // and calls nativeAd.loadAd(1).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, 100);

    }

    /**
     * The ad width in dp is the screen's short side minus 30. For example, portrait 1080 px at
     * density 3.0 gives 360 dp, so 330. An undefined orientation keeps 340, giving 310. The height
     * stays auto.
     */
    private ADSize getAdSize() {
        int width = 340;
        int height = ADSize.AUTO_HEIGHT;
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

    /**
     * Synchronized on this instance, so overlapping load callbacks build the container one at a
     * time.
     */
    private synchronized void addAd(List<FADNativeDataRef> ads) {
        try {
            // A dead activity throws here; the catch at the end only logs it, since checkActivity
            // has already called onError.
            checkActivity();
            // loadAd's teardown set the container to null, so it is normally recreated here,
            // guarded by initialized.
            if (container == null && initialized) {
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                containerParams.gravity = Gravity.CENTER;
                container = new FrameLayout(activity);
            }
            if (container != null && container.getChildCount() > 0) {
                container.removeAllViews();
            }
            currentDataRef = null;
            // A null or empty list throws here, and the catch at the end only logs it, with no
            // listener callback.
            currentDataRef = ads.get(0);
            if (container != null) {
                if (currentDataRef != null) {
                    final FADNativeDataRef fdr = currentDataRef;
                    ViewGroup feedAdView;
                    // The view shows only the big image, with its media view and built-in close
                    // button hidden; createCloseButton adds the replacement.
                    AdNative2Image2Text adView = new AdNative2Image2Text(activity);
                    adView.setTitle(fdr.getTitle());
                    adView.setText(fdr.getDesc());
                    adView.setBigImage(fdr.getImgUrl());
                    adView.mediaView.setVisibility(View.GONE);
                    adView.bigImageView.setVisibility(View.VISIBLE);
                    adView.closeButton.setVisibility(View.GONE);
                    feedAdView = adView;
                    if (container != null && container.getChildCount() > 0) {
                        container.removeAllViews();
                    }
                    // 关闭按钮
                    TextView closeView = createCloseButton(feedAdView);
                    closeView.setOnClickListener(new CloseClickListener(feedAdView, fdr));
                    // 将自定义渲染View添加到container中
                    ViewGroup.LayoutParams param = createLayoutParams();
                    container.addView(feedAdView, param);
                    feedAdView.setBackgroundResource(android.R.color.white);
                    // Exposure is recorded as soon as the view is attached, before the dialog
                    // opens.
                    fdr.onExposured(feedAdView);
                    // 点击跳转到广告落地页
                    feedAdView.setOnClickListener(new AdClickListener(fdr));
                    if (autoShow) {
                        // show goes through runOnUiThread, which runs at once on the UI thread and
                        // is queued otherwise.
                        show();
                    }
                }
                // success
                if (listener != null && nativeAd != null) {
                    listener.onSuccess();
                }
            } else {
                // With no container, the caller gets code -1 and everything is torn down.
                if (listener != null && nativeAd != null) {
                    listener.onError(new ADError(-1, "广告容器为null"));
                }
                try {
                    destroyAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp oval text button pinned top-right with 2 dp margins, adds it to the ad view
     * and returns it so the caller can attach the close handler.
     */
    private TextView createCloseButton(ViewGroup feedAdView) {
        TextView closeView = new TextView(activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeView.setText("\u2573");
        closeView.setGravity(Gravity.CENTER);
        // 背景
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#4D000000"));
        bg.setCornerRadius(DeviceInfo.dpToPx(activity, 15));
        // setBackground needs API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeView.setBackground(bg);
        } else {
            closeView.setBackgroundDrawable(bg);
        }
        int width = DeviceInfo.dpToPx(activity, 30);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.topMargin = DeviceInfo.dpToPx(activity, 2);
        params.rightMargin = DeviceInfo.dpToPx(activity, 2);
        feedAdView.addView(closeView, params);
        return closeView;
    }

    /**
     * Converts the dp width from getAdSize to pixels; for example, 330 dp at density 3.0 is 990
     * px. FULL_WIDTH and AUTO_HEIGHT map to MATCH_PARENT and WRAP_CONTENT, while zero or other negatives keep
     * MATCH_PARENT.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        int width = getAdSize().getWidth();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == ADSize.FULL_WIDTH) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == ADSize.AUTO_HEIGHT) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            // 传进来的宽高是正常的dp值
            params.width = DeviceInfo.dpToPx(activity, width);
        }
        // Height is always WRAP_CONTENT, whatever getAdSize returned.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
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
            if (nativeAd != null) {
                nativeAd.loadAd(1);
            }
        } catch (Exception e) {
            Logger.error("ad", "AInterstitialTT.loadAd", e);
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
        showAsPopupWindow();
    }

    @Override
    public void showAsPopupWindow() {
        // With a dead activity, nothing happens and no error is reported.
        if (CommonUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
        }
    }

    private void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The dismissed dialog still holds the container, which can have only one parent.
        if (container.getParent() != null) ((ViewGroup) container.getParent()).removeView(container);
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before setContentView; the title feature was requested before
        // content was set.
        dialog.show();
        dialog.setContentView(container);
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
    }

    /**
     * nativeAd and initialized are left alone, so a later loadAd can reuse the same FADNative.
     */
    private void destroyAd() {
        currentDataRef = null;
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Calls onError and logs, then throws the checked Exception unchecked through sneakyThrow.
     * requestAd passes it on, while loadAd and addAd catch and log it.
     */
    private void checkActivity() {
        try {
            if (!CommonUtils.isActivityAlive(activity)) {
                if (listener != null) {
                    listener.onError(new ADError(-1, "Activity is not running"));
                }
                Exception e = new Exception("Activity is not running");
                Logger.error("ad", "adinterstitialTT.precondition", e);
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private String resolveAppId() {
        // An empty slot app id falls back to ADShow with this class's fixed arguments.
        if (CommonUtils.isEmpty(slot.getAppId())) {
            return ADShow.getInstance().getAppId(activity, 12, target, 4);
        }
        return slot.getAppId();
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Calls go straight through on whatever thread the SDK uses; both error callbacks copy the SDK
     * code and message into an ADError.
     */
    class FadListener implements FADNativeListener {
        @Override
        public void onADLoaded(List<FADNativeDataRef> list) {
            addAd(list);
        }

        @Override
        public void onNoAD(FADError error) {
            Logger.error("ad", "adinterstitialFAD.onNoAD", new Exception(error.getErrorCode() + ";" + error.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }

        @Override
        public void onADError(FADNativeDataRef fadNativeDataRef, FADError error) {
            Logger.error("ad", "adinterstitialFAD.onADError", new Exception(error.getErrorCode() + ";" + error.getErrorMsg()));
            if (listener != null) {
                listener.onError(new ADError(error.getErrorCode(), error.getErrorMsg()));
            }
        }
    }

    /**
     * Passes the view click to FADNativeDataRef.onClicked, which handles click tracking; a null
     * reference is ignored.
     */
    class AdClickListener implements View.OnClickListener {

        private FADNativeDataRef dataRef;

        private AdClickListener(FADNativeDataRef dataRef) {
            this.dataRef = dataRef;
        }

        @Override
        public void onClick(View view) {
            if (dataRef != null) {
                dataRef.onClicked(view);
            }
        }
    }

    /**
     * Closes the ad: tells the listener, then tears down. If destroyAd throws, the error is logged
     * and the teardown is tried once more.
     */
    class CloseClickListener implements View.OnClickListener {

        private ViewGroup group;
        private FADNativeDataRef dataRef;
        private boolean flag = false;

        private CloseClickListener(ViewGroup group, FADNativeDataRef dataRef) {
            this.group = group;
            this.dataRef = dataRef;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onClose();
            }
            try {
                // Dismissing the dialog and dropping the container means a new display needs
                // loadAd first.
                destroyAd();
            } catch (Exception e) {
                Logger.error("ad", "adnativecustomFAD.closedClick", e);
                try {
                    destroyAd();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}
