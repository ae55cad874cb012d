/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.AdServer;
import com.qq.e.comm.util.AdError;

/**
 * Loads one interstitial (an image ad, pattern type 1) for a code id and shows it in a dialog,
 * full size by show and as a popup by showAsPopupWindow: opened and exposed on show, a click on
 * the ad is its click, and the user's closing of the dialog (cancel) is the close. close() and
 * destroy() dismiss it without a callback.
 */
public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String appId;
    private final String codeId;
    private final UnifiedInterstitialADListener listener;
    private VideoOption videoOption;
    private int videoPlayPolicy;
    private UnifiedInterstitialMediaListener mediaListener;
    private boolean loaded;
    private Dialog dialog;

    public UnifiedInterstitialAD(Activity activity, String appId, String codeId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    public void setVideoPlayPolicy(int policy) {
        videoPlayPolicy = policy;
    }

    public void setMediaListener(UnifiedInterstitialMediaListener listener) {
        mediaListener = listener;
    }

    public int getAdPatternType() {
        return 1;
    }

    public void loadAD() {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                AdError error = AdServer.check(appId, codeId);
                if (error != null) {
                    listener.onNoAD(error);
                    return;
                }
                loaded = true;
                listener.onADReceive();
            }
        });
    }

    public void show() {
        show(activity);
    }

    public void show(Activity activity) {
        open(activity, false);
    }

    public void showAsPopupWindow() {
        showAsPopupWindow(activity);
    }

    public void showAsPopupWindow(Activity activity) {
        open(activity, true);
    }

    private void open(Activity activity, boolean popup) {
        if (!loaded || dialog != null)
            return;
        dialog = new Dialog(activity);
        TextView ad = new TextView(activity);
        ad.setText((popup ? "popup: " : "interstitial: ") + codeId);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        dialog.setContentView(ad);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dialog = null;
                listener.onADClosed();
            }
        });
        dialog.show();
        listener.onADOpened();
        listener.onADExposure();
    }

    public void close() {
        if (dialog != null) {
            Dialog d = dialog;
            dialog = null;
            d.dismiss();
        }
    }

    public void destroy() {
        close();
        loaded = false;
    }
}
