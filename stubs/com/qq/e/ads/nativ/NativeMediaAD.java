/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.AdServer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads native media ads for a code id. The ads are made from the request: ad i of a load has
 * pattern type (i % 4) + 1 (2 is a video of AdServer.VIDEO_MILLIS) and texts and image urls
 * naming the code id. Their exposure, click and video preload are told to the listener.
 */
public class NativeMediaAD {
    private final String appId;
    private final String codeId;
    private final NativeMediaADListener listener;
    private DownAPPConfirmPolicy policy;

    public NativeMediaAD(Context context, String appId, String codeId, NativeMediaADListener listener) {
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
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
                List<NativeMediaADData> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new MediaAd(i % 4 + 1, codeId + " ad " + i, "http://ad.example/" + codeId + "/" + i));
                }
                listener.onADLoaded(ads);
            }
        });
    }

    public interface NativeMediaADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeMediaADData> ads);

        void onADStatusChanged(NativeMediaADData ad);

        void onADError(NativeMediaADData ad, AdError error);

        void onADVideoLoaded(NativeMediaADData ad);

        void onADExposure(NativeMediaADData ad);

        void onADClicked(NativeMediaADData ad);
    }

    private class MediaAd extends NativeMediaADData {
        MediaAd(int patternType, String title, String url) {
            super(patternType, title, "about " + title, url + "/icon.png", patternType == 3 ? "" : url + "/img.png",
                    patternType == 3 ? Arrays.asList(url + "/1.png", url + "/2.png", url + "/3.png") : new ArrayList<String>(),
                    false, 0, AdServer.VIDEO_MILLIS);
        }

        @Override
        public void preLoadVideo() {
            if (!isVideoAD())
                return;
            super.preLoadVideo();
            AdServer.post(new Runnable() {
                @Override
                public void run() {
                    listener.onADVideoLoaded(MediaAd.this);
                }
            });
        }

        @Override
        public void onExposured(View view) {
            listener.onADExposure(this);
        }

        @Override
        public void onClicked(View view) {
            listener.onADClicked(this);
        }
    }
}
