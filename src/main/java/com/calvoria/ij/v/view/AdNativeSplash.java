/*
 * A splash ad view: a centred container for a supplied ad view, a full-size image loaded through
 * AQuery, and a logo in the bottom-right corner. When a skip view has been set, setImage shows it
 * and starts a countdown that rewrites the skip view's text about once a second. When the count
 * reaches zero, or the skip view is tapped, finished is set and the listener's onDismissed is
 * called. setSkipView and setListener should come before setImage, because setImage starts the
 * countdown only if a skip view exists. The handler is created lazily in setImage and is shared by
 * the countdown and the skip click.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceIds;
import com.calvoria.ij.h.ADSplashListener;

public class AdNativeSplash extends RelativeLayout {

    private AQuery query;

    public FrameLayout adContainer;

    public ImageView imageView;

    private ImageView logoView;

    private View skipView;

    private Handler handler;

    private ADSplashListener listener;

    /**
     * Label captured from the skip view in setSkipView; setCountDown appends a space and the
     * number, so a label "Skip" with four seconds left shows "Skip 4".
     */
    private String skipText = "";

    /**
     * Seconds left; only countdownRunnable decrements it, and setImage resets it once finished.
     */
    private int countdown = 5;

    /**
     * Set by the skip click or by the countdown reaching zero; it stops countdownRunnable and
     * makes the next setImage restart the count from 5.
     */
    private boolean finished = false;

    public AdNativeSplash(Context context) {
        super(context);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNativeSplash(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativeSplash(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are added in the order container, image, logo, so the image draws over the ad
     * container and the logo over both. The container starts INVISIBLE; it is a public field, so
     * its visibility is left to callers.
     */
    private void initViews() {
        adContainer = new FrameLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(adContainer, lp);
        adContainer.setVisibility(View.INVISIBLE);

        imageView = new ImageView(getContext());
        imageView.setId(getResId("n1_t2_img"));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageView, lp);

        logoView = new ImageView(getContext());
        logoView.setId(getResId("n2_t2_img"));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(logoView, lp);

        query = new AQuery(this);
    }

    private int getResId(String id) {
        return ResourceIds.getInstance(getContext()).getViewId(id);
    }

    /**
     * The image load sits in its own try, so a failed load still lets the countdown start. Trace
     * from 5: the text shows 5 at once, the outer delay waits 1 s, then countdownRunnable waits
     * another 1 s before showing 4. The count then goes 3, 2, 1, and onDismissed fires about 6 s
     * after the call.
     */
    public void setImage(String url) {
        try {
            query.find(getResId("n1_t2_img")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (skipView != null) {
            skipView.setVisibility(VISIBLE);
            // After an earlier skip or finish the count starts again from 5.
            if (finished) countdown = 5;
            setCountDown(countdown);
            if (handler == null)
                handler = new Handler();
            finished = false;
            // Clearing pending callbacks before posting keeps repeated setImage calls from running
            // two countdown chains. If skip is tapped within the first second, this still posts
            // the runnable, but the runnable returns at once because finished is true.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(countdownRunnable);
                    handler.postDelayed(countdownRunnable, 1000L);
                }
            }, 1000L);
        }
    }

    public void setLogoImage(String url) {
        try {
            query.find(getResId("n2_t2_img")).image(url, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLogoImage(Bitmap bitmap) {
        try {
            query.find(getResId("n2_t2_img")).image(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With false, the height becomes wrap_content and adjustViewBounds keeps the image's aspect
     * ratio, centred in the parent. With true, the image keeps its full-size FIT_XY stretch.
     */
    public void setImageScaleType(boolean matchWidth) {
        if (!matchWidth && imageView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            lp.height = LayoutParams.WRAP_CONTENT;
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(lp);
            imageView.setAdjustViewBounds(true);
        }
    }

    public void setAdView(View view) {
        if (adContainer != null)
            adContainer.addView(view);
    }

    /**
     * The listener goes on the whole splash; the skip view keeps its own click listener from
     * setSkipView.
     */
    public void setOnClick(OnClickListener listener) {
        setClickable(true);
        setOnClickListener(listener);
    }

    private void setCountDown(int time) {
        if (skipView != null && skipView instanceof TextView) {
            ((TextView) skipView).setText(skipText + " " + time);
            Log.d("splash","countdown:"+countdown);
        }
    }

    /**
     * The label is read once here, so later edits to the TextView's text are lost on the next
     * tick.
     */
    public void setSkipView(View skipView) {
        this.skipView = skipView;
        if (this.skipView != null) {
            if (this.skipView instanceof TextView)
                skipText = ((TextView) this.skipView).getText().toString();

            this.skipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finished = true;
                    if (handler != null)
                        handler.removeCallbacks(countdownRunnable);
                    if (listener != null)
                        listener.onDismissed();
                }
            });
        }
    }

    public void setListener(ADSplashListener listener) {
        this.listener = listener;
    }

    /**
     * Each run lowers the count by one. At zero it finishes and dismisses; otherwise it updates
     * the text and reposts itself after one second.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (finished) return;
            countdown--;
            if (countdown <= 0) {
                finished = true;
                if (listener != null) {
                    listener.onDismissed();
                }
            } else {
                setCountDown(countdown);
                if (handler != null) {
                    handler.postDelayed(countdownRunnable, 1000l);
                }
            }
        }
    };
}
