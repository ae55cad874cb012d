/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.AdServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One native ad made by NativeUnifiedAD. Once bound to a container, it is exposed when the
 * container is attached to a window, and a click on any of the registered views is its click.
 */
public class NativeUnifiedADData {
    private final String title;
    private final String url;
    private final int patternType;
    private NativeADEventListener eventListener;

    NativeUnifiedADData(String codeId, int index, int patternType) {
        this.title = codeId + " ad " + index;
        this.url = "http://ad.example/" + codeId + "/" + index;
        this.patternType = patternType;
    }

    public int getAdPatternType() {
        return patternType;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return "about " + title;
    }

    public String getIconUrl() {
        return patternType == 4 ? url + "/icon.png" : "";
    }

    public String getImgUrl() {
        return patternType == 3 ? "" : url + "/img.png";
    }

    public List<String> getImgList() {
        if (patternType != 3)
            return new ArrayList<>();
        return Arrays.asList(url + "/1.png", url + "/2.png", url + "/3.png");
    }

    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews) {
        for (View v : clickViews) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventListener != null)
                        eventListener.onADClicked();
                }
            });
        }
        final Runnable exposed = new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    eventListener.onADExposed();
            }
        };
        if (container.isAttachedToWindow()) {
            AdServer.post(exposed);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    AdServer.post(exposed);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        eventListener = listener;
    }
}
