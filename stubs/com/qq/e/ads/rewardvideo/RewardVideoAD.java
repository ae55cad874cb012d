/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.qq.e.comm.AdServer;
import com.qq.e.comm.util.AdError;

/**
 * Loads one reward video for a code id; it expires 30 minutes after the load (elapsedRealtime
 * clock). showAD plays it in a dialog: shown and exposed, after AdServer.VIDEO_MILLIS completed
 * and rewarded, and closed when the user closes the dialog (cancel; the back key does it once
 * the video has completed). A click on the video is the ad's click.
 */
public class RewardVideoAD {
    private final Context context;
    private final String appId;
    private final String codeId;
    private final RewardVideoADListener listener;
    private boolean loaded;
    private boolean shown;
    private long expireTimestamp;

    public RewardVideoAD(Context context, String appId, String codeId, RewardVideoADListener listener) {
        this.context = context;
        this.appId = appId;
        this.codeId = codeId;
        this.listener = listener;
    }

    public void loadAD() {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                AdError error = AdServer.check(appId, codeId);
                if (error != null) {
                    listener.onError(error);
                    return;
                }
                loaded = true;
                shown = false;
                expireTimestamp = SystemClock.elapsedRealtime() + 30 * 60 * 1000;
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    public boolean hasShown() {
        return shown;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void showAD() {
        if (!loaded || shown)
            return;
        shown = true;
        final Dialog dialog = new Dialog(context);
        TextView video = new TextView(context);
        video.setText("video: " + codeId);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClick();
            }
        });
        dialog.setContentView(video);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onADClose();
            }
        });
        dialog.show();
        listener.onADShow();
        listener.onADExpose();
        AdServer.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onVideoComplete();
                listener.onReward();
                dialog.setCancelable(true);
            }
        }, AdServer.VIDEO_MILLIS);
    }
}
