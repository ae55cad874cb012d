/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.AdServer;
import com.qq.e.comm.util.AdError;

/**
 * Fetches one splash ad for a code id and shows it in the given container for five seconds,
 * ticking each second, then dismisses it. A click on the skip view dismisses it at once, a click
 * on the ad is the ad's click.
 */
public class SplashAD {
    private static final long SHOW_MILLIS = 5000;
    private final Activity activity;
    private final View skipView;
    private final String appId;
    private final String codeId;
    private final SplashADListener listener;
    private long left;
    private boolean dismissed;

    public SplashAD(Activity activity, View skipView, String appId, String codeId, SplashADListener listener, int fetchDelay) {
        this.activity = activity;
        this.skipView = skipView;
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                AdError error = AdServer.check(appId, codeId);
                if (error != null) {
                    listener.onNoAD(error);
                    return;
                }
                listener.onADLoaded(SystemClock.elapsedRealtime() + 30 * 60 * 1000);
                TextView ad = new TextView(activity);
                ad.setText("splash: " + codeId);
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (skipView != null) {
                    skipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }
                listener.onADPresent();
                listener.onADExposure();
                left = SHOW_MILLIS;
                tick.run();
            }
        });
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (dismissed)
                return;
            if (left <= 0) {
                dismiss();
                return;
            }
            listener.onADTick(left);
            left -= 1000;
            AdServer.postDelayed(this, 1000);
        }
    };

    private void dismiss() {
        if (dismissed)
            return;
        dismissed = true;
        AdServer.cancel(tick);
        listener.onADDismissed();
    }
}
