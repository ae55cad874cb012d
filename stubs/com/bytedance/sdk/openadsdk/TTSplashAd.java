/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A splash the SDK draws: the ad with a skip button. Once its listener is set it shows for
 * SHOW_MILLIS, then tells onAdTimeOver, unless skip was clicked (onAdSkip).
 */
public class TTSplashAd {
    private static final long SHOW_MILLIS = 5000;

    private final AdSlot slot;
    private final FrameLayout splashView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    TTSplashAd(Context context, AdSlot slot) {
        this.slot = slot;
        splashView = new FrameLayout(context);
        View ad = TTAdNative.placeholder(context, slot, 0);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(v, getInteractionType());
                }
                TTAdNative.startDownload(downloadListener, TTAdNative.title(TTSplashAd.this.slot, 0));
            }
        });
        splashView.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView skip = new TextView(context);
        skip.setText("skip");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(timeOver);
                if (listener != null) {
                    listener.onAdSkip();
                }
            }
        });
        splashView.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public View getSplashView() {
        return splashView;
    }

    /**
     * Always the download type in this stub, whereas the SDK gives the loaded ad's own type
     * (browser, landing page, download or dial).
     */
    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_DOWNLOAD;
    }

    /**
     * Here onAdShow and the countdown start as soon as a listener is set, even if the view never
     * reaches the screen; the SDK reports the show once its view is displayed.
     */
    public void setSplashInteractionListener(final AdInteractionListener listener) {
        this.listener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(splashView, getInteractionType());
            }
        });
        handler.postDelayed(timeOver, SHOW_MILLIS);
    }

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            listener.onAdTimeOver();
        }
    };

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }
}
