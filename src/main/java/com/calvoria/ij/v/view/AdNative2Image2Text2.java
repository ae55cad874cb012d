/*
 * Lays out a native ad card in a RelativeLayout: a 64dp logo at top-left, a one-line title and
 * two-line description beside it, a 30dp close control at top-right, and below them a 180dp image
 * slot and a media view in the same position. All four constructors run initViews, which creates
 * the views, gives them ids from ResourceIds, links them with relative rules by those ids, and
 * binds the AQuery that the image setters use. playVideo binds a video ad to the media view and
 * stores it so showBar and hideBar can stop and resume it through wasPlaying. Unlike
 * AdNative2Image2Text, the big image starts GONE and the logo is visible from creation.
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
import android.widget.ImageView;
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
 *  Deprecated
 */
@Deprecated
public class AdNative2Image2Text2 extends RelativeLayout implements AdNativeView {

    /**
     * Created at the end of initViews; if that method threw earlier, query stays null and the
     * image setters fail inside their try blocks.
     */
    private AQuery query;

    private final String logTag = "ADShow";

    private TextView titleView;
    private ImageView logoImageView;
    private TextView descView;
    public TextView closeButton;
    public ImageView bigImageView;
    public MediaView mediaView;

    /**
     * Set only by playVideo for pattern type 2; showBar and hideBar check it for null.
     */
    private NativeMediaADData mediaAd;
    private boolean autoPlay;
    private boolean enableDetail;
    /**
     * Set by showBar when it stops a playing video and cleared by the hideBar that resumes it.
     */
    private boolean wasPlaying;

    public AdNative2Image2Text2(Context context) {
        super(context);
        // Any exception while building the views is only printed, so the view can exist with
        // children missing.
        try{
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public AdNative2Image2Text2(Context context, AttributeSet attrs) {
        super(context, attrs);
        try{
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public AdNative2Image2Text2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try{
            initViews();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative2Image2Text2(Context context, AttributeSet attrs, int defStyleAttr,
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
     * Every position comes from RelativeLayout rules that name sibling ids, so each getResId name
     * must resolve to the id given by setId on the intended child, or the rule attaches to
     * nothing.
     */
    private void initViews(){

        logoImageView = new ImageView(getContext());

        logoImageView.setId(getResId("n2_t2_img"));

        int pad = dpToPx(getContext(), 10);
        // 64dp square logo with 10dp margins on every side, anchored to the parent's top-left.
        RelativeLayout.LayoutParams imageLp = new LayoutParams(dpToPx(getContext(), 64), dpToPx(getContext(), 64));
        imageLp.setMargins(pad, pad, pad, pad);
        imageLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(logoImageView, imageLp);

        closeButton = new TextView(getContext());
        closeButton.setId(getResId("n2_t2_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }

        // 30dp square close control in the top-right corner with no margin; the title and
        // description stop at its left edge.
        int closeBtWh = dpToPx(getContext(), 30);
        RelativeLayout.LayoutParams closeBtLp = new RelativeLayout.LayoutParams(closeBtWh, closeBtWh);
        closeBtLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeBtLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(closeButton, closeBtLp);

        titleView = new TextView(getContext());
        titleView.setId(getResId("n2_t2_title"));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams rlLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title starts at the logo's top edge and spans between the logo and the close
        // control; with one line and end ellipsis, longer titles are cut off.
        rlLp.addRule(RelativeLayout.ALIGN_TOP, getResId("n2_t2_img"));
        rlLp.addRule(RelativeLayout.RIGHT_OF, getResId("n2_t2_img"));
        rlLp.addRule(RelativeLayout.LEFT_OF, getResId("n2_t2_btn"));
        rlLp.setMargins(0, dpToPx(getContext(), 5), 0, 0);
        addView(titleView, rlLp);

        descView = new TextView(getContext());
        descView.setId(getResId("n2_t2_desc"));
        descView.setTextColor(Color.GRAY);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams rlLp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The description shares the title's left edge, and its bottom lines up with the logo's
        // bottom, so the two text views split the logo's 64dp height.
        rlLp2.addRule(RelativeLayout.ALIGN_LEFT, getResId("n2_t2_title"));
        rlLp2.addRule(RelativeLayout.ALIGN_BOTTOM, getResId("n2_t2_img"));
        rlLp2.addRule(RelativeLayout.LEFT_OF, getResId("n2_t2_btn"));
        rlLp2.setMargins(0, 0, 0, dpToPx(getContext(), 5));
        addView(descView, rlLp2);

        bigImageView = new ImageView(getContext());
        bigImageView.setId(getResId("n2_t2_img2"));
        bigImageView.setMinimumHeight(dpToPx(getContext(), 180));
        bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rlLpImage2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Placed below the logo with 10dp side and bottom margins; the media view uses the same
        // rules, so both occupy one slot.
        rlLpImage2.addRule(RelativeLayout.BELOW, getResId("n2_t2_img"));
        rlLpImage2.setMargins(pad, 0, pad, pad);
        rlLpImage2.height = dpToPx(getContext(), 180);
        addView(bigImageView, rlLpImage2);
        // GONE gives the slot no space. No method here makes it VISIBLE, and setMediaImage's
        // callback sets a bitmap only while it is VISIBLE.
        bigImageView.setVisibility(View.GONE);

        mediaView = new MediaView(getContext());
        mediaView.setId(getResId("n2_t2_gdt_media"));
        RelativeLayout.LayoutParams rlLp3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlLp3.addRule(RelativeLayout.BELOW, getResId("n2_t2_img"));
        rlLp3.setMargins(pad, 0, pad, pad);
        addView(mediaView, rlLp3);

        query = new AQuery(this);
    }

    private GradientDrawable getDrawable(){
        // Transparent oval behind the close control's text.
        GradientDrawable gradientDrawable = new GradientDrawable();//创建drawable
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#00000000"));// 背景颜色
        gradientDrawable.setCornerRadius(dpToPx(getContext(), 15));
        return gradientDrawable;
    }

    private int getResId(String resource){
        return ResourceIds.getInstance(getContext()).getViewId(resource);
    }

    @Override
    public void setText(String text) {
        if(descView != null) descView.setText(text);
    }

    @Override
    public void setTitle(String title) {
        if(titleView != null) titleView.setText(title);
    }

    @Override
    public void setLogoImage(String logoUrl) {
        try{
            // Unlike the other layout, this does not change the logo's visibility, because the
            // logo is visible from creation.
            query.find(getResId("n2_t2_img")).image(logoUrl, false, true);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap logoImage) {
        try{
            query.find(getResId("n2_t2_img")).image(logoImage);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String imageUrl) {
        try{
            // Memory cache off, file cache on, as in AQuery's image(url, memCache, fileCache).
            query.find(getResId("n2_t2_img2")).image(imageUrl, false, true);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void setImages(List<String> images) {
    }

    @Override
    public void setMediaImage(String imageUrl) {
        try {
            // The custom callback shows the bitmap only if the big image is VISIBLE when the
            // download finishes; otherwise the bitmap is discarded.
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
        // Stored even for non-video ads, which get no view changes.
        this.autoPlay = autoPlay;
        this.enableDetail = enableDetail;
        // pattern type 2: video ad
        if (ad.getAdPatternType() == 2) {
            this.mediaAd = ad;
            // The media view sits in the same place below the logo, so hiding the image leaves the
            // video as the only content there.
            bigImageView.setVisibility(View.GONE);
            mediaView.setVisibility(View.VISIBLE);
            ad.bindView(mediaView, enableDetail);
            if (this.autoPlay) {
                ad.play();
            }
            // onVideoStart applies volumeOn from this call; the other callbacks only log.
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
        // Only a playing video is stopped and marked, so a paused or finished one is not resumed
        // by hideBar.
        if (mediaAd != null && mediaAd.isPlaying()) {
            mediaAd.stop();
            wasPlaying = true;
        }
    }

    /* Resumes a video stopped by showBar */
    @Override
    public void hideBar(){
        // Requires the stored ad to still report being a video; clearing wasPlaying makes repeated
        // hideBar calls harmless.
        if (mediaAd != null && mediaAd.isVideoAD() && wasPlaying) {
            mediaAd.play();
            wasPlaying = false;
        }
    }

    //把dp值转换成pix单位
    private static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 64dp at density 1.5 gives 96 + 0.5 = 96.5, and the cast makes it 96
        // px.
        return (int) (dpValue * scale + 0.5f);
    }
}
