/*
 * Builds a native ad card entirely in code: a description of up to two lines, a 180dp image area
 * with a small logo over its bottom-right corner, a media view stacked in the same frame, a row
 * with a fixed label and a title, and a 40dp close control floating at the card's bottom-right.
 * All four constructors run initViews, which creates the views, gives them ids looked up by name
 * through ResourceIds, and binds an AQuery to this view. The setters use those ids to find the
 * image views and load URLs or bitmaps into them. playVideo binds a video ad to the media view and
 * keeps it in mediaAd, so showBar and hideBar can stop and later resume that same ad through the
 * wasPlaying flag.
 */
package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.calvoria.ij.util.Logger;
import com.calvoria.ij.util.ResourceIds;
import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * Callers fill the card through the AdNativeView methods; several child views are also public
 * fields and can be changed directly from outside.
 */
public class AdNative2Image2Text extends FrameLayout implements AdNativeView {

    /**
     * Created at the end of initViews; every image setter finds its target child through it by id.
     * If initViews threw before that point, query stays null and each setter's call fails inside
     * its own try block, leaving the image unset.
     */
    private AQuery query;

    private final String logTag = "ADShow";

    private TextView descView;
    public TextView closeButton;

    public ImageView bigImageView;
    public ImageView logoImageView;
    public TextView titleView;
    public TextView flagView;
    public MediaView mediaView;


    /**
     * Set only by playVideo when the ad's pattern type is 2; showBar and hideBar do nothing while
     * it is null.
     */
    private NativeMediaADData mediaAd;
    /**
     * Both are copied from the latest playVideo call: autoPlay decides whether play starts at
     * once, and enableDetail is passed to bindView.
     */
    private boolean autoPlay;
    private boolean enableDetail;
    /**
     * True only between a showBar that stopped a playing video and the next hideBar that resumes
     * it, so hideBar never starts a video that was not playing when showBar ran.
     */
    private boolean wasPlaying;

    public AdNative2Image2Text(Context context) {
        super(context);
        // Each constructor catches any exception from building the views and only prints it, so
        // the object still exists but may lack some children; the setters' null checks and try
        // blocks then turn their calls into no-ops.
        try{
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public AdNative2Image2Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        try{
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public AdNative2Image2Text(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try{
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2Image2Text(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try{
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Layout tree: this FrameLayout holds a vertical column (description, image/media frame,
     * label-and-title row) and then the close control. Because the close control is added after
     * the column, it draws above the column's bottom-right corner.
     */
    private void initViews(){
        int pad = dpToPx(getContext(), 13);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(pad, pad, pad, pad);
        addView(linearLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        descView = new TextView(getContext());
        descView.setId(getResId("n2_t2_desc"));
        descView.setTextColor(Color.BLACK);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        linearLayout.addView(descView, descLp);

        // This frame stacks the image layer and the media view in one space, so the media view,
        // added second, draws over the image where they overlap.
        FrameLayout fl = new FrameLayout(getContext());
        LinearLayout.LayoutParams flLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        flLp.topMargin = dpToPx(getContext(), 6);
        linearLayout.addView(fl, flLp);

        RelativeLayout rl = new RelativeLayout(getContext());
        fl.addView(rl, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bigImageView = new ImageView(getContext());
        bigImageView.setId(getResId("n2_t2_img2"));
        // The minimum height and the fixed 180dp layout height both keep the image area at 180dp
        // before any bitmap arrives.
        bigImageView.setMinimumHeight(dpToPx(getContext(), 180));
        bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rlLpImage2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlLpImage2.height = dpToPx(getContext(), 180);
        rl.addView(bigImageView, rlLpImage2);
        // INVISIBLE rather than GONE, so the 180dp space stays reserved. No method in this class
        // makes it VISIBLE, and setMediaImage's callback sets a bitmap only while it is VISIBLE.
        bigImageView.setVisibility(View.INVISIBLE);

        logoImageView = new ImageView(getContext());
        logoImageView.setId(getResId("n2_t2_img"));
        logoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Aligning the logo's bottom and right edges with the big image puts it over that image's
        // bottom-right corner. These rules hold only if the name resolves to the same id passed to
        // setId above.
        rlLp.addRule(RelativeLayout.ALIGN_BOTTOM, getResId("n2_t2_img2"));
        rlLp.addRule(RelativeLayout.ALIGN_RIGHT, getResId("n2_t2_img2"));
        rl.addView(logoImageView, rlLp);
        // Stays hidden until either setLogoImage overload runs.
        logoImageView.setVisibility(View.INVISIBLE);

        mediaView = new MediaView(getContext());
        mediaView.setId(getResId("n2_t2_gdt_media"));
        FrameLayout.LayoutParams flLp2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fl.addView(mediaView, flLp2);


        LinearLayout ll = new LinearLayout(getContext());
        FrameLayout.LayoutParams llLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llLp.topMargin = dpToPx(getContext(), 5);
        llLp.gravity = Gravity.TOP;
        linearLayout.addView(ll, llLp);

        flagView = new TextView(getContext());
        flagView.setId(getResId("n2_t2_flg"));
        flagView.setTextColor(Color.WHITE);
        flagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // Fixed label text, drawn over the half-transparent rounded rectangle from
        // getFlagDrawable.
        flagView.setText("广告");
        flagView.setGravity(Gravity.CENTER);
        flagView.setPadding(dpToPx(getContext(), 6), 0, dpToPx(getContext(), 6), 0);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // setBackground exists only from API 16; older releases fall back to the deprecated
        // setBackgroundDrawable with the same drawable.
        if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            flagView.setBackground(getFlagDrawable());
        } else {
            flagView.setBackgroundDrawable(getFlagDrawable());
        }
        FrameLayout.LayoutParams flagViewLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ll.addView(flagView, flagViewLp);

        titleView = new TextView(getContext());
        titleView.setId(getResId("n2_t2_title"));
        titleView.setTextColor(Color.DKGRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setText("");
        titleView.setPadding(dpToPx(getContext(), 10), 0, dpToPx(getContext(), 10), 0);
        // Weight 1 lets the title take the row width left over after the label.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        ll.addView(titleView, titleLp);

        closeButton = new TextView(getContext());
        closeButton.setId(getResId("n2_t2_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }

        int closeBtWh = dpToPx(getContext(), 40);
        FrameLayout.LayoutParams closeBtLp = new FrameLayout.LayoutParams(closeBtWh, closeBtWh);
        closeBtLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(closeButton, closeBtLp);

        query = new AQuery(this);
    }

    /**
     * Looks the id up through ResourceIds on every call. Both the layout rules and the AQuery
     * lookups depend on each name giving the same id that setId assigned.
     */
    private int getResId(String resource){
        return ResourceIds.getInstance(getContext()).getViewId(resource);
    }

    private GradientDrawable getDrawable(){
        // Oval with a fully transparent fill, so only the close control's text shows.
        GradientDrawable gradientDrawable = new GradientDrawable();//创建drawable
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#00000000"));// 背景颜色
        gradientDrawable.setCornerRadius(dpToPx(getContext(), 20));
        return gradientDrawable;
    }

    private GradientDrawable getFlagDrawable(){
        // Half-transparent black rectangle with 2dp rounded corners, drawn behind the label.
        GradientDrawable gradientDrawable = new GradientDrawable();//创建drawable
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.parseColor("#80000000"));// 背景颜色
        gradientDrawable.setCornerRadius(dpToPx(getContext(), 2));
        return gradientDrawable;
    }

    @Override
    public void setText(String text) {
        // descView is null only if initViews failed before creating it; in that case the call does
        // nothing.
        if(descView != null) descView.setText(text);
    }

    @Override
    public void setTitle(String title) {
        if(titleView != null) titleView.setText(title);
    }

    @Override
    public void setImages(List<String> images) {
    }

    @Override
    public void setBigImage(String imageUrl) {
        try{
            // AQuery's image(url, memCache false, fileCache true) downloads into the big image and
            // keeps it in the file cache but not the memory cache.
            query.find(getResId("n2_t2_img2")).image(imageUrl, false, true);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(String logoUrl) {
        try{
            query.find(getResId("n2_t2_img")).image(logoUrl, false, true);
            // The logo is made visible as soon as the load is requested, before the bitmap
            // arrives.
            if(logoImageView != null) logoImageView.setVisibility(View.VISIBLE);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap logoImage) {
        try{
            // This overload sets a bitmap the caller already holds, with no download.
            query.find(getResId("n2_t2_img")).image(logoImage);
            if(logoImageView != null) logoImageView.setVisibility(View.VISIBLE);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String imageUrl) {
        try {
            // The two zeros are AQuery's target width and fallback image. The custom callback
            // replaces the default assignment, so a downloaded bitmap is shown only if the image
            // view is VISIBLE when it arrives; otherwise it is dropped.
            query.find(getResId("n2_t2_img2")).image(imageUrl, false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if(iv.getVisibility() == View.VISIBLE){
                        iv.setImageBitmap(bm);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void playVideo(NativeMediaADData ad, boolean autoPlay, final boolean volumeOn, boolean enableDetail) {
        // Both flags are stored even for non-video ads, but for those nothing else happens: no
        // view changes and no binding.
        this.autoPlay = autoPlay;
        this.enableDetail = enableDetail;
        // pattern type 2: video ad
        if (ad.getAdPatternType() == 2) {
            this.mediaAd = ad;
            // Hiding the image while keeping its space and showing the media view lets the video
            // fill the frame shared with the image layer.
            bigImageView.setVisibility(View.INVISIBLE);
            mediaView.setVisibility(View.VISIBLE);
            // The ad is bound to the media view before play can be called.
            ad.bindView(mediaView, enableDetail);
            if (this.autoPlay) {
                ad.play();
            }
            // The listener is registered after bindView and the optional play. onVideoStart
            // applies volumeOn, captured from this call as a final parameter; every other callback
            // only logs.
            ad.setMediaListener(new MediaListener() {
                @Override
                public void onVideoReady(long duration) {
                    Logger.info(logTag, "onVideoReady, videoDuration = " + duration);
                }

                @Override
                public void onVideoStart() {
                    Logger.info(logTag, "onVideoStart");
                    mediaAd.setVolumeOn(volumeOn);
                }

                @Override
                public void onVideoPause() {
                    Logger.info(logTag, "onVideoPause");
                }

                @Override
                public void onVideoComplete() {
                    Logger.info(logTag, "onVideoComplete");
                }

                @Override
                public void onVideoError(AdError error) {
                    Log.i(logTag, String.format("onVideoError, errorCode: %d, errorMsg: %s", error.getErrorCode(), error.getErrorMsg()));
                }

                @Override
                public void onReplayButtonClicked() {
                    Log.i(logTag, "onReplayButtonClicked");
                }

                @Override
                public void onADButtonClicked() {
                    Log.i(logTag, "onADButtonClicked");
                }

                @Override
                public void onFullScreenChanged(boolean inFullScreen) {
                    Log.i(logTag, "onFullScreenChanged, inFullScreen = " + inFullScreen);
                }
            });
        }
    }

    /* Stops a playing video and remembers to resume it later */
    @Override
    public void showBar(){
        // The isPlaying check keeps a paused or finished video from being marked for resumption.
        if (mediaAd != null && mediaAd.isPlaying()) {
            mediaAd.stop();
            wasPlaying = true;
        }
    }

    /* Resumes a video stopped by showBar */
    @Override
    public void hideBar(){
        // The ad must still report itself as a video. Clearing wasPlaying after resuming makes a
        // second hideBar do nothing.
        if (mediaAd != null && mediaAd.isVideoAD() && wasPlaying) {
            mediaAd.play();
            wasPlaying = false;
        }
    }

    //把dp值转换成pix单位
    private static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 13dp at density 1.5 gives 19.5 + 0.5 =
        // 20, so 20 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
