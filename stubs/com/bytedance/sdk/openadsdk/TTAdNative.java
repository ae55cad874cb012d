/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads ads. Every load answers later on the main looper: with ads made from the AdSlot (its code
 * id, count and sizes), or with onError when the code id is empty or a test asked for an error
 * through {@link #setLoadError}.
 */
public class TTAdNative {
    /** The code of the error a load with an empty code id answers. */
    private static final int ERROR_EMPTY_CODE_ID = 40000;

    private static int errorCode;
    private static String errorMessage;

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    /**
     * For tests: every load after this call answers onError(code, message), until the next call
     * with a null message.
     */
    public static void setLoadError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    public interface BannerAdListener {
        void onError(int code, String message);

        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(TTSplashAd ad);

        void onTimeout();
    }

    public interface InteractionAdListener {
        void onError(int code, String message);

        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public void loadBannerAd(final AdSlot slot, final BannerAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal(slot) != null) {
                    listener.onError(refusalCode(slot), refusal(slot));
                } else {
                    listener.onBannerAdLoad(new TTBannerAd(context, slot));
                }
            }
        });
    }

    public void loadNativeAd(final AdSlot slot, final NativeAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal(slot) != null) {
                    listener.onError(refusalCode(slot), refusal(slot));
                } else {
                    List<TTNativeAd> ads = new ArrayList<>();
                    for (int i = 0; i < slot.adCount; i++) {
                        ads.add(new TTNativeAd(slot, i));
                    }
                    listener.onNativeAdLoad(ads);
                }
            }
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAds(slot, listener);
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAds(slot, listener);
    }

    private void loadExpressAds(final AdSlot slot, final NativeExpressAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal(slot) != null) {
                    listener.onError(refusalCode(slot), refusal(slot));
                } else {
                    List<TTNativeExpressAd> ads = new ArrayList<>();
                    for (int i = 0; i < slot.adCount; i++) {
                        ads.add(new TTNativeExpressAd(context, slot, i));
                    }
                    listener.onNativeExpressAdLoad(ads);
                }
            }
        });
    }

    /**
     * Answers at once, so within any timeout: onTimeout is never called.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeout) {
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal(slot) != null) {
                    listener.onError(refusalCode(slot), refusal(slot));
                } else {
                    listener.onSplashAdLoad(new TTSplashAd(context, slot));
                }
            }
        });
    }

    public void loadInteractionAd(final AdSlot slot, final InteractionAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal(slot) != null) {
                    listener.onError(refusalCode(slot), refusal(slot));
                } else {
                    listener.onInteractionAdLoad(new TTInteractionAd(slot));
                }
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal(slot) != null) {
                    listener.onError(refusalCode(slot), refusal(slot));
                } else {
                    listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
                    listener.onRewardVideoCached();
                }
            }
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (refusal(slot) != null) {
                    listener.onError(refusalCode(slot), refusal(slot));
                } else {
                    listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
                    listener.onFullScreenVideoCached();
                }
            }
        });
    }

    /**
     * The message of the error the load answers, or null when it can be served.
     */
    private static String refusal(AdSlot slot) {
        if (slot.codeId == null || slot.codeId.length() == 0) {
            return "code id is empty";
        }
        return errorMessage;
    }

    private static int refusalCode(AdSlot slot) {
        return slot.codeId == null || slot.codeId.length() == 0 ? ERROR_EMPTY_CODE_ID : errorCode;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * The title of the index-th ad of a request.
     */
    static String title(AdSlot slot, int index) {
        return "TT ad " + slot.codeId + " #" + (index + 1);
    }

    /**
     * A plain view where the SDK would draw the ad: its title on a grey ground.
     */
    static TextView placeholder(Context context, AdSlot slot, int index) {
        TextView view = new TextView(context);
        view.setText(title(slot, index));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * A click on a download ad starts its app's download.
     */
    static void startDownload(TTAppDownloadListener listener, String title) {
        if (listener != null) {
            listener.onDownloadActive(100, 0, title + ".apk", title);
        }
    }
}
