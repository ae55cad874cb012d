/*
 * Stand-in for the FAD ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK. A load answers on
 * the main looper with a placeholder view made from the request; once the host puts that view on
 * screen it reports the show and counts down, and a click on the caller's skip view or the end of
 * the countdown ends it (removing the view ends it silently).
 */
package com.ij.f.d.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class FADSplash {
    private static final long SHOW_MILLIS = 5000;

    private final Context context;
    private final View skipView;
    private final String appId;
    private final String codeId;
    private final FADSplashLisener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView adView;
    private boolean ended;

    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            end();
            listener.onAdTimeOver();
        }
    };

    public FADSplash(Context context, View skipView, String appId, String codeId, FADSplashLisener listener) {
        this.context = context;
        this.skipView = skipView;
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    listener.onADError(new FADError(4001, "app id is empty"));
                } else if (TextUtils.isEmpty(codeId)) {
                    listener.onADError(new FADError(4002, "code id is empty"));
                } else {
                    adView = createView();
                    listener.onADLoaded();
                }
            }
        });
    }

    /** The loaded ad's view, null before onADLoaded. */
    public View getView() {
        return adView;
    }

    private TextView createView() {
        TextView view = new TextView(context);
        view.setText("FAD splash " + codeId);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ended) listener.onAdClicked();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (ended) return;
                if (skipView != null) {
                    skipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ended) return;
                            end();
                            listener.onAdSkip();
                        }
                    });
                }
                listener.onAdShow();
                handler.postDelayed(timeOver, SHOW_MILLIS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Taken off screen: the splash is over without a callback.
                end();
            }
        });
        return view;
    }

    private void end() {
        ended = true;
        handler.removeCallbacks(timeOver);
    }
}
