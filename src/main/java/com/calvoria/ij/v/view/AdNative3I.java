/*
 * Builds, in code, a native ad view that shows either a video in a MediaView or a row of three
 * equal-width images. A countdownView and a close button sit over the top corners. setNativeAd
 * binds a video-pattern ad to the MediaView, hides the image row, and installs a MediaListener
 * that forwards playback events to the ADNativeMediaPasterListener and posts or stops the progress
 * updates. The close mode stored by setDelayShowClosed is read again in onVideoReady, so it
 * decides whether the close button appears at once, after a fixed delay or after the video's
 * duration. stop and start pause and resume playback through a shared wasPlaying flag, and
 * setMediaViewLayoutParams switches both content views between full-size and wrap-content layout.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class AdNative3I extends AdNativePasterView {
    private final String TAG = "AdNative3I";
    public LinearLayout imageRow;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    public MediaView mediaView;
    /**
     * Saved layout params for swapping mediaView and imageRow between their wrap-content and
     * full-size layouts. setMediaViewLayoutParams fills them lazily and reuses them on later
     * calls.
     */
    private FrameLayout.LayoutParams mediaDefaultParams;
    private FrameLayout.LayoutParams mediaFullParams;
    private FrameLayout.LayoutParams imageRowDefaultParams;
    private FrameLayout.LayoutParams imageRowFullParams;

    public AdNative3I(Context context) {
        super(context);
        // Any exception while building the child views is printed and swallowed, so construction
        // always finishes; the null checks on closeView, mediaView and imageRow elsewhere cover
        // views that were never created.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four-argument super constructor exists only from API 21, which the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3I(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are added in drawing order: mediaView, imageRow, countdownView, closeView. Later
     * children are drawn above earlier ones, so the countdown and close views overlay whichever
     * content is visible.
     */
    private void initViews() {
        mediaView = new MediaView(getContext());
        // The id comes from getResId by name. The images are looked up again through AQuery by the
        // same names, so the names here and in setImages must match.
        mediaView.setId(getResId("n2_t2_gdt_media"));
        LayoutParams mediaParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mediaView, mediaParams);
        // Hidden until setNativeAd binds a video-pattern ad, which also hides imageRow in its
        // place.
        mediaView.setVisibility(GONE);

        // 多图View
        imageRow = new LinearLayout(getContext());
        LinearLayout.LayoutParams imageRowLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(imageRow, imageRowLp);
        // With a weight sum of 3 and weight 1 on each image, each image takes a third of the row
        // width.
        imageRow.setWeightSum(3);
        imageRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams ilp1 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        // ilp1 is shared by image1 and image2, so both get the 3 dp right margin as a gap; image3
        // gets its own params with no margin, so the row ends flush at the right edge.
        ilp1.rightMargin = dpToPx(getContext(), 3);
        image1 = new ImageView(getContext());
        image1.setId(getResId("n3_img1"));
        image1.setAdjustViewBounds(true);
        // FIT_XY stretches each bitmap to fill its third of the row without keeping its aspect
        // ratio.
        image1.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image1, ilp1);
        image2 = new ImageView(getContext());
        image2.setId(getResId("n3_img2"));
        image2.setAdjustViewBounds(true);
        image2.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image2, ilp1);

        LinearLayout.LayoutParams ilp2 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        image3 = new ImageView(getContext());
        image3.setId(getResId("n3_img3"));
        image3.setAdjustViewBounds(true);
        image3.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image3, ilp2);
        // 多图View

        countdownView = new TextView(getContext());
        countdownView.setId(getResId("n2_t2_desc"));
        countdownView.setTextColor(Color.WHITE);
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setPadding(dpToPx(getContext(), 6), dpToPx(getContext(),  3),
                dpToPx(getContext(), 6), dpToPx(getContext(),  3));
        LayoutParams downParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int downMargin = dpToPx(getContext(),  5);
        downParams.setMargins(downMargin, downMargin, downMargin, downMargin);
        // Pinned to the top-left corner with a 5 dp margin on every side.
        downParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            countdownView.setBackground(getRoundDrawable());
        } else {
            countdownView.setBackgroundDrawable(getRoundDrawable());
        }
        countdownView.setVisibility(GONE);
        addView(countdownView, downParams);

        closeView = new TextView(getContext());
        closeView.setId(getResId("n3_btn"));
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        closeView.setText("╳");
        closeView.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeView.setBackground(getDrawable());
        } else {
            closeView.setBackgroundDrawable(getDrawable());
        }
        // The close button is a 28 dp square pinned to the top-right corner.
        int cwh = dpToPx(getContext(), 28);
        LayoutParams cp = new LayoutParams(cwh, cwh);
        cp.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(closeView, cp);
        // Hidden here; setDelayShowClosed, onVideoReady or onVideoError makes it visible,
        // depending on the close mode.
        closeView.setVisibility(GONE);
        // AQuery rooted at this view, so query.find can reach the image children by id; it is
        // created last, so setImages can only use it once initViews has finished.
        this.query = new AQuery(this);
    }

    @Override
    public void setImages(List<String> urlList) {
        try {
            // Needs at least three URLs. A shorter list throws IndexOutOfBoundsException at the
            // first missing index, which is caught, so images already requested still load. The
            // flags turn the memory cache off and the file cache on.
            query.find(getResId("n3_img1")).image(urlList.get(0), false, true);
            query.find(getResId("n3_img2")).image(urlList.get(1), false, true);
            query.find(getResId("n3_img3")).image(urlList.get(2), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String url) {

    }

    @Override
    public void setMediaImage(String url) {

    }

    /**
     * mode 0 shows the close button at once. A positive value shows it after that many seconds,
     * for example 3 gives a postDelayed of 3000 ms. -1 leaves it to onVideoReady, which waits for
     * the video's duration. Any other negative value schedules nothing here. mode is stored even
     * when closeView is null.
     */
    @Override
    public void setDelayShowClosed(int secs) {
        mode = secs;
        if (closeView != null) {
            if (mode == 0) {
                closeView.setVisibility(VISIBLE);
            } else {
                if (secs > 0) {
                    closeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (closeView != null) {
                                closeView.setVisibility(VISIBLE);
                            }
                        }
                    }, secs * 1000);
                }
            }
        }
    }

    /**
     * type 2 stretches mediaView and imageRow to fill the parent. Any other type makes them full
     * width, wrap-content height, with mediaView at the top. On the first call, the params the
     * views already have are kept as the wrap-content params, so switching back later restores
     * them.
     */
    @Override
    public void setMediaViewLayoutParams(int type) {
        if (mediaView != null) {
            if (type == 2) {
                // The current params are captured before being replaced, so a later call with
                // another type can restore them.
                if (mediaDefaultParams == null) {
                    mediaDefaultParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                if (mediaFullParams == null) {
                    mediaFullParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    mediaFullParams.gravity = Gravity.CENTER;
                }
                mediaView.setLayoutParams(mediaFullParams);
                // 多图
                if (imageRowDefaultParams == null) {
                    imageRowDefaultParams = (FrameLayout.LayoutParams) imageRow.getLayoutParams();
                }
                if (imageRowFullParams == null) {
                    imageRowFullParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    imageRowFullParams.gravity = Gravity.CENTER;
                }
                imageRow.setLayoutParams(imageRowFullParams);
            } else {
                if (mediaDefaultParams == null) {
                    mediaDefaultParams = (FrameLayout.LayoutParams) mediaView.getLayoutParams();
                }
                // Fallback when mediaView had no params of its own: full width, wrap-content
                // height, pinned to the top.
                if (mediaDefaultParams == null) {
                    mediaDefaultParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    mediaDefaultParams.gravity = Gravity.TOP;
                }
                mediaView.setLayoutParams(mediaDefaultParams);
                // 多图
                if (imageRowDefaultParams == null) {
                    imageRowDefaultParams = (FrameLayout.LayoutParams) imageRow.getLayoutParams();
                }
                // Same fallback for imageRow, but with no gravity set.
                if (imageRowDefaultParams == null) {
                    imageRowDefaultParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                imageRow.setLayoutParams(imageRowDefaultParams);
            }
        }
    }

    @Override
    public void setNativeAd(final NativeMediaADData adData, final boolean autoPlay, final boolean muted, final boolean detailPage, final ADNativeMediaPasterListener listener) {
        // These are stored before the pattern check, so they are kept for every ad, including
        // those that are not bound here.
        this.autoPlay = autoPlay;
        this.detailPage = detailPage;
        this.listener = listener;
        // video pattern type
        if (adData.getAdPatternType() == 2 && mediaView != null) {
            mediaData = adData;
            if (imageRow != null) {
                imageRow.setVisibility(GONE);
            }
            if (mediaView != null) {
                mediaView.setVisibility(VISIBLE);
            }
            // bindView comes before play so that playback renders into this MediaView; with
            // autoPlay off, the ad stays bound but does not play.
            adData.bindView(mediaView, detailPage);
            if (autoPlay) {
                adData.play();
            }
            adData.setMediaListener(new MediaListener() {
                @Override
                public void onVideoReady(long duration) {
                    // duration is stored on the view and also used as the postDelayed delay in
                    // milliseconds when mode is -1. For example, a duration of 15000 shows the
                    // close button after 15 seconds.
                    Logger.info(TAG, "onVideoReady, videoDuration = " + duration);
                    AdNative3I.this.duration = duration;
                    if (countdownView != null) {
                        countdownView.setVisibility(VISIBLE);
                    }
                    if (mode == -1) {
                        if (closeView != null) {
                            closeView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (closeView != null) {
                                        closeView.setVisibility(VISIBLE);
                                    }
                                }
                            }, duration);

                        }
                    }
                }

                @Override
                public void onVideoStart() {
                    // Starts the progress updates on the superclass handler; onVideoComplete and
                    // onVideoError stop them.
                    if (handler != null) {
                        handler.post(progressRunnable);
                    }
                    if (AdNative3I.this.listener != null) {
                        AdNative3I.this.listener.onPlayStart();
                    }
                    // The volume is applied on every start because muted is captured from
                    // setNativeAd, so each restart keeps the requested sound state.
                    mediaData.setVolumeOn(!muted);
                }

                @Override
                public void onVideoPause() {
                    if (AdNative3I.this.listener != null) {
                        AdNative3I.this.listener.onPlayStop();
                    }
                }

                @Override
                public void onVideoComplete() {
                    stopProgress();
                    if (AdNative3I.this.listener != null) {
                        AdNative3I.this.listener.onPlayComplete();
                    }
                }

                @Override
                public void onVideoError(AdError adError) {
                    // The SDK's AdError is converted into the app's ADError before it reaches the
                    // listener.
                    Log.i(TAG, String.format("onVideoError, errorCode: %d, errorMsg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                    stopProgress();
                    if (AdNative3I.this.listener != null) {
                        AdNative3I.this.listener.onPlayError(new ADError(adError.getErrorCode(), adError.getErrorMsg()));
                    }
                    // Shows the close button whatever the close mode, so a failed video can still
                    // be dismissed.
                    if (closeView != null) {
                        closeView.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onReplayButtonClicked() {
                    Log.i(TAG, "onReplayButtonClicked");
                }

                @Override
                public void onADButtonClicked() {
                    Log.i(TAG, "onADButtonClicked");
                }

                @Override
                public void onFullScreenChanged(boolean fullScreen) {
                    Log.i(TAG, "onFullScreenChanged, inFullScreen = " + fullScreen);
                    // Reapplies the captured volume setting after each full-screen switch.
                    if (mediaData != null) {
                        mediaData.setVolumeOn(!muted);
                    }
                }
            });
        }
    }

    /**
     * stop() sets wasPlaying only when it actually stopped a playing video. start() then resumes only
     * in that case and clears the flag. So a start() without an earlier stop(), or a second
     * start(), does nothing.
     */
    @Override
    public void stop() {
        if (mediaData != null && mediaData.isPlaying()) {
            mediaData.stop();
            wasPlaying = true;
        }
    }

    @Override
    public void start() {
        // isVideoAD is checked as well, so a non-video ad is never resumed even if wasPlaying is
        // set.
        if (mediaData != null && mediaData.isVideoAD() && wasPlaying) {
            mediaData.play();
            wasPlaying = false;
        }
    }
}
