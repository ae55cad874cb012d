/*
 * Stand-in for the FAD ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK. A load answers on
 * the main looper with ads made from the request, or with onNoAD when it can't be served.
 */
package com.ij.f.d.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FADNative {
    private final Context context;
    private final String appId;
    private final String codeId;
    private final FADNativeListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FADNative(Context context, String appId, String codeId, FADNativeListener listener) {
        this.context = context;
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void loadAd(final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    listener.onNoAD(new FADError(4001, "app id is empty"));
                } else if (TextUtils.isEmpty(codeId)) {
                    listener.onNoAD(new FADError(4002, "code id is empty"));
                } else if (count < 1) {
                    listener.onNoAD(new FADError(4003, "ad count must be at least 1"));
                } else {
                    List<FADNativeDataRef> ads = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        ads.add(new DataRef(i));
                    }
                    listener.onADLoaded(ads);
                }
            }
        });
    }

    private class DataRef implements FADNativeDataRef {
        private final int index;
        private boolean exposed;

        DataRef(int index) {
            this.index = index;
        }

        @Override
        public String getTitle() {
            return "FAD ad " + codeId + " #" + index;
        }

        @Override
        public String getDesc() {
            return "Ad " + (index + 1) + " of slot " + codeId;
        }

        @Override
        public String getImgUrl() {
            return "http://fad.example/img/" + codeId + "/" + index + ".png";
        }

        @Override
        public void onExposured(View view) {
            exposed = view != null;
        }

        @Override
        public void onClicked(View view) {
            if (!exposed) {
                listener.onADError(this, new FADError(4004, "clicked before exposure"));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://fad.example/land/" + codeId + "/" + index));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                listener.onADError(this, new FADError(4005, "no app opens the landing page"));
            }
        }
    }
}
