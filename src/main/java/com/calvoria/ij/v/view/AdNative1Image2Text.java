/*
 * Builds, in code, a native ad card in a RelativeLayout: a 64dp square image at top left, a
 * one-line title and a two-line description beside it, a grey "x" button at top right, and a logo
 * at bottom right that stays invisible until one is set. Every child gets its id by name from
 * ResourceIds. The layout rules and the AQuery lookups in the setters both find children through
 * those same ids. The AdNativeView setters fill in text and images after construction, and the
 * video, media and bar methods do nothing in this layout.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceIds;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNative1Image2Text extends RelativeLayout implements AdNativeView{

    private ImageView bigImage;
    public TextView closeButton;
    private TextView titleView;
    private TextView descView;
    public ImageView logoView;

    /**
     * Bound to this layout, so find(id) searches among this view's children for the id given.
     */
    private AQuery aQuery;

    public AdNative1Image2Text(Context context) {
        super(context);
        // A failure in initViews is only printed, so the view can come out partly built. The
        // setters null-check the child fields for that case, and the other constructors behave the
        // same way.
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public AdNative1Image2Text(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative1Image2Text(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        try {
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each layout rule names a sibling by the id set on it here. getResId must therefore return
     * the same value for a name on every call, and distinct values for different names, or the
     * rules and later find() calls would hit the wrong child.
     */
    private void initViews() {
        bigImage = new ImageView(getContext());
        bigImage.setId(getResId("n1_t2_img"));
        bigImage.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding10 = dpToPx(getContext(), 10);
        // A 64dp square with 10dp on every side, so the text column to its right starts 10 + 64 +
        // 10 = 84dp from the left edge.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(dpToPx(getContext(), 64), dpToPx(getContext(), 64));
        layoutParams1.setMargins(padding10, padding10, padding10, padding10);
        layoutParams1.addRule(ALIGN_PARENT_TOP);
        layoutParams1.addRule(ALIGN_PARENT_LEFT);
        addView(bigImage, layoutParams1);

        closeButton = new TextView(getContext());
        closeButton.setId(getResId("n1_t2_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);

        // setBackground exists from API 16 (JELLY_BEAN); older versions fall back to the
        // deprecated setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            //noinspection deprecation
            closeButton.setBackgroundDrawable(getDrawable());
        }

        int closeButtonSize = dpToPx(getContext(), 40);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
        layoutParams2.setMargins(0,0,0,0);
        // No vertical rule is given, so the 40dp square sits at the top right corner with no
        // margin.
        layoutParams2.addRule(ALIGN_PARENT_RIGHT);
        addView(closeButton,layoutParams2);

        titleView = new TextView(getContext());
        titleView.setId(getResId("n1_t2_title"));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(ALIGN_TOP, getResId("n1_t2_img"));
        layoutParams3.addRule(RIGHT_OF, getResId("n1_t2_img"));
        // Bounded by the image on the left and the close button on the right, the single line
        // ellipsizes at the end instead of running under the button.
        layoutParams3.addRule(LEFT_OF, getResId("n1_t2_btn"));
        layoutParams3.setMargins(0, dpToPx(getContext(), 1), 0, 0);
        addView(titleView, layoutParams3);

        descView = new TextView(getContext());
        descView.setId(getResId("n1_t2_desc"));
        descView.setTextColor(Color.GRAY);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(ALIGN_LEFT, getResId("n1_t2_title"));
        // Starts at the title's left edge and ends 10dp from the parent's right. Its bottom lines
        // up with the image's bottom, raised 2dp by the bottom margin.
        layoutParams4.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        layoutParams4.addRule(ALIGN_PARENT_RIGHT);
        layoutParams4.setMargins(0, 0, padding10, dpToPx(getContext(), 2));
        addView(descView, layoutParams4);

        logoView = new ImageView(getContext());
        logoView.setId(getResId("n2_t2_img"));
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams5.addRule(ALIGN_BOTTOM, getResId("n1_t2_img"));
        layoutParams5.addRule(ALIGN_PARENT_RIGHT);
        // The negative bottom margin moves the logo's bottom edge 10dp below the image's bottom
        // edge.
        layoutParams5.setMargins(0, 0, 0, -dpToPx(getContext(), 10));
        addView(logoView, layoutParams5);
        // INVISIBLE rather than GONE, so it keeps its space; both setLogoImage methods make it
        // visible.
        logoView.setVisibility(View.INVISIBLE);

        aQuery = new AQuery(AdNative1Image2Text.this);
    }

    private int getResId(String resName){
        return ResourceIds.getInstance(getContext()).getViewId(resName);
    }

    /**
     * An oval with a fully transparent fill, so the close button shows only its grey "x". The 20dp
     * corner radius is half of the button's 40dp side.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.parseColor("#00000000"));
        gradientDrawable.setCornerRadius(dpToPx(getContext(), 20));
        return gradientDrawable;
    }

    @Override
    public void setText(String text){
        if (descView!=null)
            descView.setText(text);
    }

    @Override
    public void setTitle(String text){
        if (titleView!=null)
            titleView.setText(text);
    }

    @Override
    public void setImages(List<String> imageUrls) {}

    @Override
    public void setLogoImage(String imageUrl){
        // AQuery loads the URL without the memory cache but with the file cache. The logo is made
        // visible right away, without waiting for the load.
        try {
            aQuery.find(getResId("n2_t2_img")).image(imageUrl,false,true);
            if (logoView!=null){
                logoView.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setLogoImage(Bitmap bitmap){
        try {
            // Works like the URL version, but puts the given bitmap into the logo directly.
            aQuery.find(getResId("n2_t2_img")).image(bitmap);
            if (logoView!=null){
                logoView.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setBigImage(String imageUrl){
        try {
            // Loads into the 64dp image, which FIT_XY stretches to fill the square without keeping
            // the aspect ratio.
            aQuery.find(getResId("n1_t2_img")).image(imageUrl,false,true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setMediaImage(String imageUrl) {
    }

    @Override
    public void playVideo(NativeMediaADData ad, boolean autoPlay, boolean volumeOn, boolean enableDetail) {
    }

    @Override
    public void showBar() {}

    @Override
    public void hideBar() {}

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, 10dp gives
     * 27.5 + 0.5 = 28px.
     */
    private static int dpToPx(Context context, float dpValue) {
        return (int) (context.getResources().getDisplayMetrics().density * dpValue + 0.5f);
    }
}
