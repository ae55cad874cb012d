/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A native ad the app draws itself. The index-th ad of a request takes its image mode from the
 * cycle large image (3), small image (2), group of three images (4).
 */
public class TTNativeAd {
    private static final int[] IMAGE_MODES = {3, TTAdConstant.IMAGE_MODE_SMALL_IMG, TTAdConstant.IMAGE_MODE_GROUP_IMG};

    private final AdSlot slot;
    private final int index;
    private TTAppDownloadListener downloadListener;

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    TTNativeAd(AdSlot slot, int index) {
        this.slot = slot;
        this.index = index;
    }

    public String getTitle() {
        return TTAdNative.title(slot, index);
    }

    public String getDescription() {
        return slot.imageWidth + "x" + slot.imageHeight + " native ad";
    }

    public int getImageMode() {
        return IMAGE_MODES[index % IMAGE_MODES.length];
    }

    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_DOWNLOAD;
    }

    public TTImage getIcon() {
        return new TTImage(imageUrl("icon"), 64, 64);
    }

    public List<TTImage> getImageList() {
        List<TTImage> images = new ArrayList<>();
        int count = getImageMode() == TTAdConstant.IMAGE_MODE_GROUP_IMG ? 3 : 1;
        for (int i = 0; i < count; i++) {
            images.add(new TTImage(imageUrl("image" + i), slot.imageWidth, slot.imageHeight));
        }
        return images;
    }

    public Bitmap getAdLogo() {
        Bitmap logo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.GRAY);
        return logo;
    }

    /**
     * The stand-in downloads nothing itself, so it needs no activity.
     */
    public void setActivityForDownloadApp(Activity activity) {
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
    }

    /**
     * A click on one of the views reaches onAdClicked (click views) and onAdCreativeClick
     * (creative views); onAdShow follows the registration.
     */
    public void registerViewForInteraction(ViewGroup container, final List<View> clickViews,
                                           final List<View> creativeViews, final AdInteractionListener listener) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickViews.contains(v)) {
                    listener.onAdClicked(v, TTNativeAd.this);
                }
                if (creativeViews.contains(v)) {
                    listener.onAdCreativeClick(v, TTNativeAd.this);
                }
                TTAdNative.startDownload(downloadListener, getTitle());
            }
        };
        for (View view : clickViews) {
            view.setOnClickListener(click);
        }
        for (View view : creativeViews) {
            view.setOnClickListener(click);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow(TTNativeAd.this);
            }
        });
    }

    private String imageUrl(String name) {
        return "http://tt.example/" + slot.codeId + "/" + (index + 1) + "/" + name + ".png";
    }
}
