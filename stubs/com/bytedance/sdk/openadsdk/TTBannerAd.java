/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * A banner drawn by the SDK. With a slide interval it rotates to the next ad of its slot.
 */
public class TTBannerAd {
    private final AdSlot slot;
    private final TextView bannerView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index;
    private int slideIntervalTime;
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);
    }

    TTBannerAd(Context context, AdSlot slot) {
        this.slot = slot;
        bannerView = TTAdNative.placeholder(context, slot, 0);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(v, TTAdConstant.INTERACTION_TYPE_DOWNLOAD);
                }
                TTAdNative.startDownload(downloadListener, TTAdNative.title(TTBannerAd.this.slot, index));
            }
        });
    }

    public View getBannerView() {
        return bannerView;
    }

    /**
     * In milliseconds; 0 stops the rotation.
     */
    public void setSlideIntervalTime(int millis) {
        slideIntervalTime = millis;
        handler.removeCallbacks(slide);
        if (millis > 0) {
            handler.postDelayed(slide, millis);
        }
    }

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            index++;
            bannerView.setText(TTAdNative.title(slot, index));
            if (listener != null) {
                listener.onAdShow(bannerView, TTAdConstant.INTERACTION_TYPE_DOWNLOAD);
            }
            handler.postDelayed(slide, slideIntervalTime);
        }
    };

    public void setBannerInteractionListener(final AdInteractionListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(bannerView, TTAdConstant.INTERACTION_TYPE_DOWNLOAD);
            }
        });
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }
}
