/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.AdServer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads native ads for a code id. The ads are made from the request: ad i of a load has pattern
 * type (i % 4) + 1 (1 image, 2 video, 3 three images, 4 icon) and texts and image urls naming the
 * code id.
 */
public class NativeUnifiedAD {
    private final String appId;
    private final String codeId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String appId, String codeId, NativeADUnifiedListener listener) {
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void loadData(final int count) {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                AdError error = AdServer.check(appId, codeId);
                if (error != null) {
                    listener.onNoAD(error);
                    return;
                }
                List<NativeUnifiedADData> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new NativeUnifiedADData(codeId, i, i % 4 + 1));
                }
                listener.onADLoaded(ads);
            }
        });
    }
}
