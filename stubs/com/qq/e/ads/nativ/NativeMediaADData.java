/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK, and isVolumeOn,
 * which lets a test read the volume the library set.
 */
package com.qq.e.ads.nativ;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * A native media ad: the data of NativeADDataRef and, for pattern type 2, a video of the given
 * length in ms. The video is a clock, not a picture: bindView answers onVideoReady, play
 * onVideoStart and, once the rest of the length has run, onVideoComplete; stop answers
 * onVideoPause. A video of no length can't be played and answers onVideoError. The callbacks run
 * on the main looper, after the call that caused them.
 */
public class NativeMediaADData extends NativeADDataRef {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long videoDuration;
    private MediaListener mediaListener;
    private MediaView mediaView;
    private boolean videoLoaded;
    private boolean playing;
    private boolean volumeOn;
    private long position;
    private long startedAt;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            playing = false;
            position = videoDuration;
            if (mediaListener != null) mediaListener.onVideoComplete();
        }
    };

    public NativeMediaADData(int adPatternType, String title, String desc, String iconUrl, String imgUrl,
                             List<String> imgList, boolean app, int appStatus, long videoDuration) {
        super(adPatternType, title, desc, iconUrl, imgUrl, imgList, app, appStatus);
        this.videoDuration = videoDuration;
    }

    public boolean isVideoAD() {
        return getAdPatternType() == 2;
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    public void preLoadVideo() {
        if (isVideoAD()) videoLoaded = true;
    }

    public void setMediaListener(MediaListener listener) {
        this.mediaListener = listener;
    }

    public void bindView(MediaView view, boolean detailPage) {
        this.mediaView = view;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null) mediaListener.onVideoReady(videoDuration);
            }
        });
    }

    public void play() {
        if (!isVideoAD() || playing || mediaView == null) {
            return;
        }
        if (videoDuration <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaListener != null) mediaListener.onVideoError(new AdError(5003, "video has no content"));
                }
            });
            return;
        }
        if (position >= videoDuration) position = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null) mediaListener.onVideoStart();
            }
        });
        handler.postDelayed(completion, videoDuration - position);
    }

    public void resume() {
        play();
    }

    public void stop() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null) mediaListener.onVideoPause();
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return playing ? Math.min(videoDuration, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }

    public boolean isVolumeOn() {
        return volumeOn;
    }

    public void onScroll(int position, View view) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        mediaListener = null;
        mediaView = null;
    }
}
