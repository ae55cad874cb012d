/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * An ad the SDK draws from a template. render() draws it at the express size of its AdSlot.
 */
public class TTNativeExpressAd {
    private final Context context;
    private final AdSlot slot;
    private final int index;
    private ExpressAdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private boolean destroyed;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    TTNativeExpressAd(Context context, AdSlot slot, int index) {
        this.context = context;
        this.slot = slot;
        this.index = index;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_DOWNLOAD;
    }

    /**
     * Template ads here are images, never video (5).
     */
    public int getImageMode() {
        return 3;
    }

    /**
     * Every call this project makes passes 0: one ad, no rotation, which is all the stand-in does.
     */
    public void setSlideIntervalTime(int millis) {
    }

    /**
     * Draws the ad on the main looper, then tells onRenderSuccess and onAdShow. A destroyed ad
     * draws nothing.
     */
    public void render() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ExpressAdInteractionListener shown = listener;
                if (destroyed || shown == null) {
                    return;
                }
                View view = TTAdNative.placeholder(context, slot, index);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAdClicked(v, getInteractionType());
                        }
                        TTAdNative.startDownload(downloadListener, TTAdNative.title(slot, index));
                    }
                });
                shown.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
                shown.onAdShow(view, getInteractionType());
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        downloadListener = null;
    }
}
