/*
 * Shows a native ad as a cover image or, for video ads, as a MediaView in the same FrameLayout,
 * with a countdown label at top left and a "╳" close button at top right. setNativeAd binds a
 * video ad to the MediaView and hides the cover. It also installs a MediaListener that forwards
 * playback events to the ADNativeMediaPasterListener and drives the countdown, progress and close
 * button. Fields such as countdownView, closeView, query, mode, handler, listener, mediaData and
 * wasPlaying are inherited from AdNativePasterView and shared with it. stop and start pause, and
 * later resume, a video that this view halted.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class AdNative2I2T extends AdNativePasterView {

    private final String logTag = "AdNative2I2T";

    public MediaView mediaView;
    public ImageView coverView;
    /**
     * Small and full-screen params for the media view and the cover, filled lazily by
     * setMediaViewLayoutParams and reused on each later switch.
     */
    private FrameLayout.LayoutParams mediaLayoutDefault;
    private FrameLayout.LayoutParams mediaLayoutFull;
    private FrameLayout.LayoutParams coverLayoutDefault;
    private FrameLayout.LayoutParams coverLayoutFull;

    /**
     * As in the other constructors, a failure in initViews is only printed, leaving later fields
     * null. The methods below null-check those fields.
     */
    public AdNative2I2T(Context context) {
        super(context);
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public AdNative2I2T(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2I2T(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Children stack in the order they are added. The media view and the cover sit underneath, and
     * the countdown and close button draw over them.
     */
    private void initViews() {
        mediaView = new MediaView(getContext());
        mediaView.setId(getResId("n2_t2_gdt_media"));
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mediaView,layoutParams1);
        // Hidden until setNativeAd receives a video ad.
        mediaView.setVisibility(GONE);

        coverView = new ImageView(getContext());
        coverView.setId(getResId("n2_t2_img2"));
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Visible by default, so ads that are not videos show only the cover.
        addView(coverView, layoutParams2);

        countdownView = new TextView(getContext());
        countdownView.setId(getResId("n2_t2_desc"));
        countdownView.setTextColor(Color.WHITE);
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        countdownView.setGravity(Gravity.CENTER);

        // Padding of 6dp horizontally and 3dp vertically keeps the text inside the rounded
        // background.
        countdownView.setPadding(dpToPx(getContext(), 6), dpToPx(getContext(), 3), dpToPx(getContext(), 6), dpToPx(getContext(), 3));
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding5 = dpToPx(getContext(), 5);
        layoutParams3.setMargins(padding5, padding5, padding5, padding5);
        layoutParams3.gravity = (Gravity.LEFT | Gravity.TOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            countdownView.setBackground(getRoundDrawable());
        } else {
            //noinspection deprecation
            countdownView.setBackgroundDrawable(getRoundDrawable());
        }
        // Stays hidden until onVideoReady shows it.
        countdownView.setVisibility(GONE);
        addView(countdownView, layoutParams3);

        closeView = new TextView(getContext());
        closeView.setId(getResId("n2_t2_btn"));
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeView.setBackground(getDrawable());
        } else {
            //noinspection deprecation
            closeView.setBackgroundDrawable(getDrawable());

        }

        // A 28dp square pinned to the top right with no margin.
        int closeSize = dpToPx(getContext(), 28);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        layoutParams.gravity = (Gravity.RIGHT | Gravity.TOP);
        addView(closeView, layoutParams);
        // Hidden until setDelayShowClosed, onVideoReady with mode -1, or onVideoError shows it.
        closeView.setVisibility(GONE);

        // Bound to this view, so find() locates the cover by its id.
        query = new AQuery(AdNative2I2T.this);
    }

    @Override
    public void setBigImage(String imageUrl){
        try {
            // Loads into the cover through AQuery, without the memory cache but with the file
            // cache.
            query.find(getResId("n2_t2_img2")).image(imageUrl,false,true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String imageUrl){
        try {
            // Uses the same cache settings, but through a callback that sets the bitmap only while
            // the cover is visible. A bitmap that arrives after a video ad has hidden the cover is
            // dropped.
            query.find(getResId("n2_t2_img2")).image(imageUrl, false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (iv.getVisibility() == View.VISIBLE) {
                        iv.setImageBitmap(bm);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setImages(List<String> imageUrls){
    }

    @Override
    public void setDelayShowClosed(int delayTime) {
        // mode 0 shows the close button at once. A positive value shows it after that many
        // seconds; for example, 5 becomes a 5000 ms delay. A negative value shows nothing here,
        // and -1 is picked up later by onVideoReady. The mode is stored even when closeView is
        // null.
        mode = delayTime;
        if (closeView != null) {
            if (mode == 0) {
                closeView.setVisibility(View.VISIBLE);
            } else {
                if (delayTime>0) {
                    closeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (closeView != null) {
                                closeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }, delayTime * 1000);
                }
            }
        }
    }

    // id = 1 小窗  id = 2 为全屏
    @Override
    public void setMediaViewLayoutParams(int id) {

        // id 2 switches to full screen (MATCH_PARENT both ways, centered); any other id returns to
        // the small layout. The cover is resized along with the media view. Params for each mode
        // are created once and reused. On the first call the params already in place are kept as
        // the small layout's, so switching back restores them.
        if (mediaView != null) {
            if (2 == id) {
                // The small-layout params are captured in both branches, so they are kept
                // whichever branch runs first.
                if (mediaLayoutDefault == null) {
                    mediaLayoutDefault = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                if (mediaLayoutFull == null) {
                    mediaLayoutFull = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mediaLayoutFull.gravity = Gravity.CENTER;
                }
                mediaView.setLayoutParams(mediaLayoutFull);

                if (coverLayoutDefault == null) {
                    coverLayoutDefault = (FrameLayout.LayoutParams) coverView.getLayoutParams();
                }
                if (coverLayoutFull == null) {
                    coverLayoutFull = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    coverLayoutFull.gravity = Gravity.CENTER;
                }
                coverView.setLayoutParams(coverLayoutFull);
            } else {
                if (mediaLayoutDefault == null) {
                    mediaLayoutDefault = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                // Fallback when the view has no params of its own: full width and wrapped height,
                // the same as initViews uses.
                if (mediaLayoutDefault == null) {
                    mediaLayoutDefault = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                mediaView.setLayoutParams(mediaLayoutDefault);

                if (coverLayoutDefault == null) {
                    coverLayoutDefault = (FrameLayout.LayoutParams) coverView.getLayoutParams();
                }
                if (coverLayoutDefault == null) {
                    coverLayoutDefault = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                coverView.setLayoutParams(coverLayoutDefault);
            }
        }
    }


    @Override
    public void setNativeAd(final NativeMediaADData adItem, final boolean autoPlay, final boolean muted,
                            boolean detailPage, ADNativeMediaPasterListener pasterListener) {
        // These are stored before the video check, so they are updated for every ad, video or not.
        this.autoPlay = autoPlay;
        this.detailPage = detailPage;
        listener = pasterListener;
        // pattern type 2 is a video ad
        if (adItem.getAdPatternType() == 2 && mediaView != null) {
            mediaData = adItem;
            if (coverView != null) {
                coverView.setVisibility(GONE);
            }
            if (mediaView != null) {
                mediaView.setVisibility(View.VISIBLE);
            }
            // detailPage goes straight to bindView. play() is called explicitly only when autoPlay
            // is true.
            adItem.bindView(mediaView, detailPage);

            if (autoPlay) {
                adItem.play();
            }

            adItem.setMediaListener(new MediaListener() {

                @Override
                public void onVideoReady(long videoDuration) {
                    Logger.info(logTag, "onVideoReady, videoDuration = " + videoDuration);
                    // Stored so the close-button delay below can use it; postDelayed treats the
                    // value as milliseconds.
                    duration = videoDuration;
                    if (countdownView != null) {
                        countdownView.setVisibility(VISIBLE);
                    }
                    // With mode -1, the close button appears once the video's duration has passed
                    // after the video became ready.
                    if (mode == -1) {
                        if (closeView != null) {
                            closeView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (closeView != null) {
                                        closeView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, duration);
                        }
                    }
                }

                @Override
                public void onVideoStart() {
                    // Starts the inherited progress task on the handler; onVideoComplete and
                    // onVideoError end it through stopProgress.
                    if (handler != null) {
                        handler.post(progressRunnable);
                    }
                    if (listener != null) {
                        listener.onPlayStart();
                    }
                    // The volume setting is re-applied from muted on every start and again
                    // on each full-screen change: a muted ad plays with the volume off.
                    mediaData.setVolumeOn(!muted);
                }

                @Override
                public void onVideoPause() {
                    // A pause is reported to the listener as a stop.
                    if (listener != null) {
                        listener.onPlayStop();
                    }
                }

                @Override
                public void onVideoComplete() {
                    stopProgress();
                    if (listener != null) {
                        listener.onPlayComplete();
                    }
                }

                @Override
                public void onVideoError(AdError adError) {
                    // The SDK's AdError is logged and passed on as an ADError with the same code
                    // and message.
                    Log.i(logTag, String.format("onVideoError, errorCode: %d, errorMsg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                    stopProgress();
                    if (listener != null) {
                        listener.onPlayError(new ADError(adError.getErrorCode(),adError.getErrorMsg()));
                    }
                    //视频异常 显示关闭按钮
                    if (closeView != null) {
                        closeView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReplayButtonClicked() {
                    // Replay and AD-button clicks are only logged.
                    Log.i(logTag, "onReplayButtonClicked");
                }

                @Override
                public void onADButtonClicked() {
                    Log.i(logTag, "onADButtonClicked");
                }

                @Override
                public void onFullScreenChanged(boolean isFullScreen) {
                    Log.i(logTag, "onFullScreenChanged, inFullScreen = " + isFullScreen);
                    if (mediaData != null) {
                        mediaData.setVolumeOn(!muted);
                    }
                }

            });
        }
    }

    @Override
    public void stop() {
        // wasPlaying records that this view stopped a playing video, so start() resumes only videos
        // it halted itself.
        if (mediaData != null) {
            // Only a video that is playing now is stopped and marked. One that is already paused
            // is left alone, so start will not resume it.
            if (mediaData.isPlaying()) {
                mediaData.stop();
                wasPlaying = true;
            }
        }
    }

    @Override
    public void start() {
        if (mediaData != null) {
            // Resumes only a video ad that stop halted, and clears the flag so a second call to
            // start does not play it again.
            if (mediaData.isVideoAD()) {
                if (wasPlaying) {
                    mediaData.play();
                    wasPlaying = false;
                }
            }
        }
    }
}
