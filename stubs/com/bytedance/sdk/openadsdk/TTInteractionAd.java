/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An interstitial the SDK shows in its own dialog: the ad and a close button. Closing the dialog
 * tells onAdDismiss.
 */
public class TTInteractionAd {
    private final AdSlot slot;
    private AdInteractionListener listener;
    private TTAppDownloadListener downloadListener;

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdDismiss();
    }

    TTInteractionAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    /**
     * Always the download type in this stub, whatever the request; the TT SDK reports the
     * interaction type of the ad it actually served.
     */
    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_DOWNLOAD;
    }

    public void showInteractionAd(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        FrameLayout content = new FrameLayout(activity);
        View ad = TTAdNative.placeholder(activity, slot, 0);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
                TTAdNative.startDownload(downloadListener, TTAdNative.title(slot, 0));
            }
        });
        content.addView(ad, new ViewGroup.LayoutParams(slot.imageWidth, slot.imageHeight));
        TextView close = new TextView(activity);
        close.setText("╳");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        dialog.setContentView(content);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onAdDismiss();
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShow();
        }
    }
}
