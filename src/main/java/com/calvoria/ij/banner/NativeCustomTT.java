/*
 * Loads native express ads for one configured ad position through the TTAdSdk native ad client and
 * renders them into a container view, with optional close buttons and download toasts. Each
 * constructor stores its settings, checks for a stored app id, creates the ad client and posts a
 * delayed loadAd; the load listener passes each returned batch to showAds, which replaces the
 * previous batch and adds each ad's view to a vertical layout once that ad reports a successful
 * render. The current batch lives in expressAds, which showAds, destroyAds and the close handler
 * all change. destroy clears the container, and if this class created the container it also
 * detaches it.
 */
package com.calvoria.ij.banner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADShow;
import com.calvoria.ij.h.ao.ANativeCustom;
import com.calvoria.ij.util.CommonUtils;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.Reporter;
import com.calvoria.ij.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class NativeCustomTT extends ANativeCustom {
    private TTAdNative adNative;
    /**
     * Filled from the slot's position code in initAd, then used for every load request and report
     * event.
     */
    private String codeId = "";
    /**
     * Current batch of loaded ads; showAds refills it, the close handler removes single ads, and
     * destroyAds destroys every entry and empties it.
     */
    private List<TTNativeExpressAd> expressAds = new ArrayList<>();
    private int adCount = 1;
    /**
     * Shared by every ad in this instance: set by the first active download callback, cleared on
     * pause, failure, finish or idle, and read on click to show a wait toast.
     */
    private boolean downloading = false;

    /**
     * Places the ads in a white FrameLayout that it creates and adds to the activity's content
     * view, using dp margins and centred gravity.
     */
    @Deprecated
    public NativeCustomTT(Activity activity, int width, int height,
                          int leftMargin, int topMargin, boolean autoShow, boolean canClosed,
                          int adCount, String target,
                          ADNativeCustomListener adNativeCustomListener, PlatformConfig platformConfig) {
        try {
            // Runs before any field is assigned here, and its failures are only printed, so
            // construction goes on.
            destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        slot = platformConfig;
        this.width = width;
        this.height = height;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.activity = activity;
        this.autoShow = autoShow;
        // A count of zero or less becomes 1, e.g. -3 requests one ad.
        this.adCount = adCount <= 0 ? 1 : adCount;
        this.canClosed = canClosed;
        listener = adNativeCustomListener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        if (this.activity != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = DeviceInfo.dpToPx(activity, topMargin);
            params.leftMargin = DeviceInfo.dpToPx(activity, leftMargin);
            params.gravity = Gravity.CENTER;
            container = new FrameLayout(activity);
            container.setBackgroundColor(Color.parseColor("#ffffff"));
            this.activity.addContentView(container, params);
            // Marks the container as owned by this instance, so destroy detaches it from the
            // activity and showAds wraps the ads in a ScrollView.
            isWindow = true;
        }
        // An empty "APPID1" entry in default SharedPreferences ends construction before the ad
        // client exists, so no load is scheduled; the check stops construction only when a
        // listener is there to receive the error.
        if (activity != null && CommonUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
                && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }
        isReport = ADShow.isRt(activity);
        adNative = TTAdSdk
                .getAdManager()
                .createAdNative(activity);
        // Needs container to be non-null, because loadAfterDelay posts the load through it.
        initAd(container);
    }

    /**
     * Puts the ads into a container the caller supplies; no margins are applied and the container
     * is not added to any view here.
     */
    public NativeCustomTT(Activity activity, int width, int height, ViewGroup containerView,
                          boolean autoShow, boolean canClosed,
                          int adCount, String target,
                          ADNativeCustomListener adNativeCustomListener, PlatformConfig platformConfig) {
        try {
            destroy();
        } catch (Exception e) {
            Logger.error("ad", "initNativeCustomTT.destory", e);
        }
        slot = platformConfig;
        this.width = width;
        this.height = height;
        this.activity = activity;
        this.autoShow = autoShow;
        this.container = containerView;
        this.adCount = adCount <= 0 ? 1 : adCount;
        this.canClosed = canClosed;
        listener = adNativeCustomListener;
        this.target = target;
        isReport = ADShow.isRt(activity);
        // Same app id check as the other constructor: with a listener present, an empty id reports
        // an error and skips creating the ad client.
        if (activity != null && CommonUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(activity).getString("APPID1", ""))
                && listener != null) {
            listener.onError(new ADError(-1, "网盟AppId空"));
            return;
        }
        isReport = ADShow.isRt(activity);
        adNative = TTAdSdk
                .getAdManager()
                .createAdNative(activity);
        initAd(container);
    }

    private void initAd(ViewGroup containerView) {
        // Must run before the delayed load, because buildAdSlot and every report read codeId.
        codeId = slot.getPositionCode();
        loadAfterDelay(containerView);
    }

    private void loadAfterDelay(ViewGroup containerView) {
        // On failure this throws an undeclared checked exception, which goes straight out through
        // the constructor because nothing on this path catches it.
        checkPreconditions();
        // The load runs 100 ms later on the container's message queue and reads the adCount field
        // at that moment.
        containerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd(adCount);
            }
        }, 100);
    }

    @Override
    public void loadAd(int adCount) {
        // The container stays hidden until showAds makes it visible, which it does only when
        // autoShow is set.
        if (!autoShow) setVisible(false);
        this.adCount = adCount;
        try {
            // Precondition failures are sent to the listener, then caught and logged below, so
            // loadAd never throws.
            checkPreconditions();
            if (adNative != null) {
                if (isReport) {
                    Reporter.reportEvent(activity, 2, 13, codeId);
                }
                // The result comes back through NativeExpressLoadListener: an error goes to the
                // listener, and a batch goes to showAds.
                adNative.loadInteractionExpressAd(buildAdSlot(), new NativeExpressLoadListener());
            }
        } catch (Exception e) {
            Logger.error("ad", "NativeCustomTT.loadAd", e);
        }
    }

    /**
     * Works out the image size in pixels and the express view size in dp from the width and height
     * settings, with 600 px as the default for each when there is no activity.
     */
    private AdSlot buildAdSlot() {
        int width = 600;
        int height = 600;
        int expressHeight = 600;
        if (activity != null) {
            // -1 means the full screen width and -2 or 0 means the screen width minus 100 px; any
            // other value is read as dp, e.g. 300 dp at density 2 gives 600 px.
            if (this.width == -1) {
                width = ScreenUtil.getScreenWidth(activity);
            } else if (this.width == -2 || this.width == 0) {
                width = ScreenUtil.getScreenWidth(activity) - 100;
            } else {
                width = DeviceInfo.dpToPx(activity, this.width);
            }
            if (this.height == -1) {
                height = ScreenUtil.getScreenHeight(activity);
                expressHeight = height;
            } else if (this.height == -2 || this.height == 0) {
                expressHeight = 0;
            } else {
                height = DeviceInfo.dpToPx(activity, this.height);
                expressHeight = height;
            }
        }
        AdSlot.Builder builder = new AdSlot.Builder()
                .setSupportDeepLink(true)
                .setImageAcceptedSize(width, height)
                .setAdCount(adCount);

        // Converts the pixel sizes back to dp, so a 300 dp width set by the caller is sent as 300
        // after the round trip.
        builder.setExpressViewAcceptedSize(
                DeviceInfo.pxToDp(activity, width), DeviceInfo.pxToDp(activity, expressHeight));
        builder.setCodeId(codeId);
        return builder.build();
    }

    private synchronized void showAds(List<TTNativeExpressAd> ads) {
        // Destroys and clears the previous batch first, so a reload replaces the old ads instead
        // of stacking on top of them.
        destroyAds();
        try {
            checkPreconditions();
            if (container != null && autoShow)
                container.setVisibility(View.VISIBLE);
            if (container != null && container.getChildCount() > 0)
                container.removeAllViews();
            // expressAds starts as an empty list and nothing here sets it to null, so the new ads
            // are copied into it.
            if (expressAds == null) expressAds = ads;
            else {
                expressAds.clear();
                expressAds.addAll(ads);
            }
            if (isReport) {
                Reporter.reportImpression(activity, 2, 13, codeId);
            }
            if (container != null) {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // An owned window container gets a ScrollView so that several stacked ads can
                // scroll; a caller's container gets the layout directly.
                if (isWindow) {
                    ScrollView scrollView = new ScrollView(activity);
                    container.addView(scrollView);
                    scrollView.addView(layout, layoutParams);
                } else {
                    container.addView(layout, layoutParams);
                }
                // Views are added only in onRenderSuccess, so the layout shows ads in the order
                // their render callbacks arrive, and an ad that fails to render adds nothing.
                for (TTNativeExpressAd ad : ads) {
                    ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                        @Override
                        public void onAdDismiss() {

                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                            if (ad != null) {
                                if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
                                    if (downloading)
                                        CommonUtils.showToast(activity, "正在努力下载，请稍候");
                                }
                                if (isReport) {
                                    Reporter.reportClick(activity, 2, 13, codeId);
                                }
                            }
                        }

                        @Override
                        public void onAdShow(View view, int type) {

                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {

                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            FrameLayout adFrame = new FrameLayout(activity);
                            adFrame.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            if (canClosed) {
                                TextView closeView = addCloseButton(adFrame);
                                // Each close button is tied to its own frame and ad, so a click
                                // removes only that ad.
                                closeView.setOnClickListener(new CloseClickListener(adFrame, ad));
                            }
                            // Every ad frame gets the same size, taken from the caller's width and
                            // height settings.
                            ViewGroup.LayoutParams params = buildLayoutParams();
                            if (layout == null) container.addView(adFrame, params);
                            else layout.addView(adFrame, params);
                            view.setBackgroundResource(android.R.color.white);
                        }
                    });
                    // The download listener is attached after render is requested, and only for
                    // ads that use the download interaction type.
                    ad.render();
                    switch (ad.getInteractionType()) {
                        case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                            ad.setDownloadListener(new DownloadListener());
                            break;
                        default:
                            break;
                    }
                }
                // Once per batch shown, so a batch of several ads gives one show report.
                if (autoShow && ads.size() > 0)
                    setVisible(true);
                // onSuccess fires once rendering has been requested for the whole batch, whether
                // or not any onRenderSuccess has run yet.
                if (listener != null && adNative != null)
                    listener.onSuccess();
            } else {
                if (listener != null && adNative != null)
                    listener.onError(new ADError(-1, "广告容器为null"));
                // Without a container nothing can be shown, so the instance is torn down after the
                // error is reported.
                try {
                    destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "addAd", e);
        }
    }

    /**
     * Builds a 30 dp round close button with a translucent dark fill, pinned to the frame's
     * top-right corner 2 dp in from the edges, and returns it so the caller can attach the click
     * handler.
     */
    private TextView addCloseButton(ViewGroup adFrame) {
        TextView closeView = new TextView(activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#4D000000"));
        drawable.setCornerRadius(DeviceInfo.dpToPx(activity, 15.0F));
        // setBackground exists only from Jelly Bean onwards, so older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            closeView.setBackground(drawable);
        else closeView.setBackgroundDrawable(drawable);
        int closeButtonSize = DeviceInfo.dpToPx(activity, 30.0F);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.topMargin = DeviceInfo.dpToPx(activity, 2.0F);
        layoutParams.rightMargin = DeviceInfo.dpToPx(activity, 2.0F);
        adFrame.addView(closeView, layoutParams);
        return closeView;
    }

    /**
     * Maps each setting to layout params: -1 gives MATCH_PARENT, -2 gives WRAP_CONTENT and a
     * positive value is converted from dp; 0 or other negative values keep the default full width
     * and wrapped height.
     */
    private ViewGroup.LayoutParams buildLayoutParams() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (width == -1) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (width == -2) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (width > 0) {
            params.width = DeviceInfo.dpToPx(activity, width);
        }
        if (height == -1) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == -2) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height > 0) {
            params.height = DeviceInfo.dpToPx(activity, height);
        }
        return params;
    }

    /**
     * Switches between VISIBLE and GONE rather than INVISIBLE, so a hidden container takes up no
     * layout space; making it visible also sends a report event when reporting is on.
     */
    @Override
    public void setVisible(boolean isVisible) {
        if (container != null) {
            container.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (isVisible && isReport)
                Reporter.reportClick(activity, 1, 5, codeId);
        }
    }

    @Override
    public void destroy() {
        try {
            if (container != null) {
                container.removeAllViews();
                // Only a container created by this class is detached; a caller's container is
                // emptied but stays where it is.
                if (isWindow) {
                    ViewGroup parent = (ViewGroup) container.getParent();
                    if (parent != null) {
                        parent.removeView(container);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("ad", "destory", e);
        } finally {
            // In finally, so the ads are destroyed even when clearing the views fails.
            destroyAds();
        }
    }

    /**
     * Synchronized on the instance, the same lock showAds holds, so tearing down a batch and
     * refilling it cannot interleave.
     */
    private synchronized void destroyAds() {
        if (expressAds != null) {
            try {
                for (TTNativeExpressAd ad : expressAds) {
                    if (ad != null) {
                        ad.destroy();
                        ad = null;
                    }
                }
                expressAds.clear();
            } catch (Exception e) {
                Logger.error("ad", "destroy", e);
            }
        }
    }

    /**
     * Activity and container are both required; each failure reports to the listener, logs, then
     * throws an undeclared checked exception.
     */
    private void checkPreconditions() {
        if (activity == null) {
            if (listener != null)
                listener.onError(new ADError(-1, "Activity不能为null"));
            Exception e = new Exception("Activity不能为null");
            Logger.error("ad", "adnativecustomTT.precondition", e);
            throw sneakyThrow(e);
        }
        if (container == null) {
            if (listener != null)
                listener.onError(new ADError(-1, "广告位置容器不能为null"));
            Exception e = new Exception("广告容器不能为null");
            Logger.error("ad", "adnativecustomTT.precondition", e);
            throw sneakyThrow(e);
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged; callers write throw sneakyThrow(e) only so the compiler sees the statement
        // end.
        throw (T) thrown;
    }

    class NativeExpressLoadListener implements TTAdNative.NativeExpressAdListener {
        @Override
        public void onError(int code, String message) {
            Logger.error("ad", "adnativecustomExpTT.onADError", new Exception(code + message));
            if (isReport)
                Reporter.reportWithCode(activity, 2, 13, codeId, message);
            if (listener != null) listener.onError(new ADError(code, message));
        }

        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            showAds(ads);
        }
    }

    class DownloadListener implements TTAppDownloadListener {
        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // The flag makes the download-started toast appear once per run rather than on every
            // progress callback.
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
        public void onInstalled(String fileName, String appName) {

        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            CommonUtils.showToast(activity, "下载完成");
            downloading = false;
        }

        @Override
        public void onIdle() {
            downloading = false;
        }
    }

    class CloseClickListener implements View.OnClickListener {
        private ViewGroup adFrame;
        private TTNativeExpressAd ad;
        private boolean selected;

        private CloseClickListener(ViewGroup adFrame, TTNativeExpressAd ad) {
            this.adFrame = adFrame;
            this.ad = ad;
        }

        /**
         * Removes one ad: it reports the close, destroys that ad, and then removes its frame, or
         * tears down the whole instance when no ads are left.
         */
        @Override
        public void onClick(View v) {
            try {
                if (adFrame != null && expressAds != null && ad != null) {
                    // The index comes from expressAds before the removal, so it is the ad's
                    // position in the loaded batch, e.g. 1 for the second ad.
                    if (listener != null) listener.onClose(expressAds.indexOf(ad), adFrame);
                    if (expressAds.remove(ad)) {
                        // Out of the list, so destroyAds no longer reaches it.
                        ad.destroy();
                        // Closing the last ad runs the full destroy, which also detaches a
                        // container that this class created.
                        if (expressAds.size() == 0) {
                            destroy();
                        } else {
                            ViewGroup parent = (ViewGroup) adFrame.getParent();
                            if (parent.getChildCount() > 0) parent.removeView(adFrame);
                            else destroy();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("ad", "adnativecustomTT.closedClick", e);
                // Any failure during the close falls back to tearing down the whole instance.
                try {
                    destroy();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
