package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceIds;
import com.calvoria.ij.h.ADNativeMediaPasterListener;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * The Class AdNativePasterView.
 */
public abstract class AdNativePasterView extends FrameLayout {

    /**
     * The Constant COUNTDOWN_FORMAT.
     */
    private static final String COUNTDOWN_FORMAT = "倒计时:%s ";

    /**
     * The query.
     */
    protected AQuery query;

    /**
     * The handler.
     */
    protected final Handler handler = new Handler();

    /**
     * The detail-page flag that setNativeAd passes to bindView.
     */
    protected boolean detailPage;

    /**
     * Whether stop() halted a playing video.
     */
    protected boolean wasPlaying;

    /**
     * Whether the video plays at once.
     */
    protected boolean autoPlay;

    /**
     * The position.
     */
    protected long position;

    /**
     * The duration.
     */
    protected long duration;

    /**
     * The countdown view.
     */
    public TextView countdownView;

    /**
     * The close view.
     */
    public TextView closeView;

    /**
     * The last position.
     */
    protected long lastPosition;

    /**
     * The listener.
     */
    protected ADNativeMediaPasterListener listener;

    /**
     * The mode.
     */
    protected int mode;

    /**
     * The media data.
     */
    protected NativeMediaADData mediaData;

    /**
     * The progress runnable.
     */
    protected Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls playback every 500ms while the ad plays. countdownView is used unchecked, so
            // it must exist before mediaData is set and this is posted.
            if (mediaData != null) {
                position = mediaData.getCurrentPosition();
                long currentPosition = position;
                // An unchanged position across two ticks while playing counts as buffering, so the
                // loading text replaces the countdown.
                if (lastPosition == currentPosition && mediaData.isPlaying()) {
                    countdownView.setTextColor(Color.WHITE);
                    countdownView.setText("加载中...");
                } else {
                    countdownView.setTextColor(Color.WHITE);
                    // Remaining whole seconds from millisecond values: duration 15000 and position
                    // 9400 leave 5600ms, which rounds to 6.
                    long s = Math.round((duration - currentPosition) / 1000.0);
                    countdownView.setText(String.format(COUNTDOWN_FORMAT, s + ""));
                }

                // Saved after the comparison so the next tick compares against this one.
                lastPosition = currentPosition;

                // Reschedules only while playing; once paused or ended the loop stops and must be
                // posted again to resume.
                if (mediaData.isPlaying()) {
                    handler.postDelayed(progressRunnable, 500);
                }
            }

        }
    };

    /**
     * Instantiates a new ad native paster view.
     *
     * @param context the context
     */
    public AdNativePasterView(Context context) {
        // The handler field binds to the Looper of the thread running this constructor, so the
        // view must be built on the main thread for the countdown updates.
        super(context);
    }

    /**
     * Instantiates a new ad native paster view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public AdNativePasterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new ad native paster view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Instantiates a new ad native paster view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     * @param defStyleRes  the def style res
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativePasterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void setMediaViewLayoutParams(int type);

    /**
     * Sets the images.
     *
     * @param urls the new images
     */
    public abstract void setImages(List<String> urls);

    /**
     * Sets the big image.
     *
     * @param url the new big image
     */
    public abstract void setBigImage(String url);

    /**
     * Sets the media image.
     *
     * @param url the new media image
     */
    public abstract void setMediaImage(String url);

    /**
     * Sets the delay show closed.
     *
     * @param delay the new delay show closed
     */
    public abstract void setDelayShowClosed(int delay);

    /**
     * Sets the native ad.
     *
     * @param adData         the ad data
     * @param autoPlay       the auto play
     * @param muted          the muted
     * @param detailPage     the detail page
     * @param pasterListener the paster listener
     */
    public abstract void setNativeAd(NativeMediaADData adData, boolean autoPlay, boolean muted, boolean detailPage, ADNativeMediaPasterListener pasterListener);

    /**
     * Gets the res id.
     *
     * @param id the id
     * @return the res id
     */
    protected int getResId(String id) {
        return ResourceIds.getInstance(getContext()).getViewId(id);
    }

    /**
     * Gets the drawable.
     *
     * @return the drawable
     */
    protected GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#A0888888"));
        drawable.setCornerRadius(dpToPx(getContext(), 14));
        return drawable;
    }

    /**
     * Gets the round drawable.
     *
     * @return the round drawable
     */
    protected GradientDrawable getRoundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#80000000"));
        // A 45dp radius turns the ends of views up to 90dp tall into a pill shape.
        drawable.setCornerRadius(dpToPx(getContext(), 45));
        return drawable;
    }

    /**
     * Stop progress.
     */
    protected void stopProgress() {
        // Drops any queued tick so the countdown text stops changing.
        if (handler != null && progressRunnable != null)
            handler.removeCallbacks(progressRunnable);
    }

    /**
     * Dp to px.
     *
     * @param context the context
     * @param dipValue the dip value
     * @return the int
     */
    protected static int dpToPx(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Same rounding as in AdNativeBanner: 9dp at density 1.5 gives 14px.
        return (int) (dipValue * metrics.density + 0.5f);
    }

    /**
     * Stop.
     */
    public abstract void stop();

    /**
     * Start.
     */
    public abstract void start();

}
