/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.AdServer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads express ads of the asked size for a code id. A loaded view, once rendered, tells the
 * listener it rendered and was exposed; a click on it is its click, and its close button
 * (top right) is its close.
 */
public class NativeExpressAD {
    private final Context context;
    private final ADSize adSize;
    private final String appId;
    private final String codeId;
    private final NativeExpressADListener listener;
    private VideoOption videoOption;
    private DownAPPConfirmPolicy policy;

    public NativeExpressAD(Context context, ADSize adSize, String appId, String codeId, NativeExpressADListener listener) {
        this.context = context;
        this.adSize = adSize;
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
    }

    /**
     * Stored but never applied in this stub; the SDK uses the option for how video express ads
     * play.
     */
    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    public void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
        this.policy = policy;
    }

    public void loadAD(final int count) {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                AdError error = AdServer.check(appId, codeId);
                if (error != null) {
                    listener.onNoAD(error);
                    return;
                }
                List<NativeExpressADView> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new ExpressView());
                }
                listener.onADLoaded(ads);
            }
        });
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onRenderSuccess(NativeExpressADView view);

        void onRenderFail(NativeExpressADView view);

        void onADLoaded(List<NativeExpressADView> views);

        void onADClicked(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);
    }

    private class ExpressView extends NativeExpressADView {
        private TextView closeView;

        ExpressView() {
            super(context, adSize);
            // A click only reaches the listener here; the SDK also opens the ad's landing page or
            // download.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onADClicked(ExpressView.this);
                }
            });
        }

        @Override
        public void render() {
            super.render();
            if (closeView == null) {
                closeView = new TextView(getContext());
                closeView.setText("\u2573");
                closeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClosed(ExpressView.this);
                    }
                });
                addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
            }
            // Exposure follows render success at once here, whereas the SDK reports it only when
            // the view is shown on screen.
            AdServer.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRenderSuccess(ExpressView.this);
                    listener.onADExposure(ExpressView.this);
                }
            });
        }

        @Override
        public void destroy() {
            super.destroy();
            closeView = null;
        }
    }
}
