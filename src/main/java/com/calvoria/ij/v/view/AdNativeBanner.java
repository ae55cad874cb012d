package com.calvoria.ij.v.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.DeviceInfo;
import com.calvoria.ij.util.ResourceIds;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * The Class AdNativeBanner.
 */
public class AdNativeBanner extends RelativeLayout implements AdNativeView {

    /**
     * The icon image.
     */
    private ImageView iconImage;

    /**
     * The logo image.
     */
    private ImageView logoImage;

    /**
     * The title view.
     */
    public TextView titleView;

    /**
     * The desc view.
     */
    public TextView descView;

    /**
     * The close button.
     */
    public TextView closeButton;

    /**
     * The big image.
     */
    public ImageView bigImage;

    /**
     * The query.
     */
    private AQuery query;

    /**
     * The height.
     */
    private int height;

    /**
     * Instantiates a new ad native banner.
     *
     * @param context the context
     */
    public AdNativeBanner(Context context) {
        super(context);
        // If initViews throws, the exception is only printed and later child fields stay null,
        // which is why most setters check their view for null.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiates a new ad native banner.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public AdNativeBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiates a new ad native banner.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public AdNativeBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiates a new ad native banner.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     * @param defStyleRes  the def style res
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNativeBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inits the views.
     */
    private void initViews() {
        //图片大图
        bigImage = new ImageView(getContext());
        // Added first so it is drawn beneath every other child. It stays GONE, taking no space,
        // until setBigImage gives it content.
        bigImage.setId(getResId("n3_img1"));
        bigImage.setScaleType(ImageView.ScaleType.FIT_START);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(bigImage, lp);
        bigImage.setVisibility(View.GONE);

        //左边图片
        iconImage = new ImageView(getContext());
        // The name n1_t2_img is also the anchor for the title and description rules and the lookup
        // in setImages, so all of them must change together.
        iconImage.setId(getResId("n1_t2_img"));
        iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // 10dp rounded to pixels, e.g. 20px at density 2.0. Used as the icon's left margin and as
        // the side margins of both text lines.
        int padding = dpToPx(getContext(), 10);
        lp = new LayoutParams(dpToPx(getContext(), 40), dpToPx(getContext(), 40));
        lp.leftMargin = padding;
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(iconImage, lp);
        // INVISIBLE rather than GONE keeps the icon's 40dp slot, so the text anchored to it keeps
        // its place before an icon loads.
        iconImage.setVisibility(View.INVISIBLE);

        // 右上角关闭按钮
        closeButton = new TextView(getContext());
        closeButton.setId(getResId("n1_t2_btn"));
        closeButton.setTextColor(Color.parseColor("#99ffffff"));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        closeButton.setText("\u2715");
        closeButton.setGravity(Gravity.CENTER);

        // setBackground exists only from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }

        // 18dp square, 4dp in from the top and right edges, so the oval background draws as a
        // circle.
        int closeButtonSize = dpToPx(getContext(), 18);
        int margin = dpToPx(getContext(), 4);
        lp = new LayoutParams(closeButtonSize, closeButtonSize);
        lp.setMargins(0, margin, margin, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(closeButton, lp);

        //标题
        titleView = new TextView(getContext());
        titleView.setId(getResId("n1_t2_title"));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setSingleLine(true);
        // A marquee scrolls only with single line, horizontal scrolling and the selected state,
        // which setTitle adds; -1 repeats without end.
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setHorizontallyScrolling(true);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title is pinned to the icon's top and the description to its bottom, so the two
        // lines span the icon's height.
        lp.addRule(RelativeLayout.ALIGN_TOP, getResId("n1_t2_img"));
        lp.addRule(RelativeLayout.RIGHT_OF, getResId("n1_t2_img"));
        lp.setMargins(padding, 0, padding, 0);
        addView(titleView, lp);
        titleView.setVisibility(View.INVISIBLE);

        //描述
        descView = new TextView(getContext());
        descView.setId(getResId("n1_t2_desc"));
        descView.setTextColor(Color.WHITE);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        descView.setSingleLine(true);
        descView.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        descView.setMarqueeRepeatLimit(-1);
        descView.setHorizontallyScrolling(true);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, getResId("n1_t2_img"));
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, getResId("n1_t2_img"));
        lp.setMargins(padding, 0, padding, 0);
        addView(descView, lp);
        descView.setVisibility(View.INVISIBLE);

        // LOGO
        logoImage = new ImageView(getContext());
        // Bottom-right corner. It keeps its natural size when set from a URL and is forced to 20dp
        // only when set from a bitmap.
        logoImage.setId(getResId("n2_t2_img"));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(logoImage, lp);
        logoImage.setVisibility(View.INVISIBLE);

        // Created after every child has its id, since find() looks ids up among this view's
        // children.
        query = new AQuery(this);
    }

    /**
     * Gets the res id.
     *
     * @param id the id
     * @return the res id
     */
    private int getResId(String id) {
        // Ids are resolved by name, so each string must match across setId, layout rules and
        // find().
        return ResourceIds.getInstance(getContext()).getViewId(id);
    }

    /**
     * Gets the drawable.
     *
     * @return the drawable
     */
    private GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // Alpha 0x80 gives roughly half-transparent black behind the close glyph.
        drawable.setColor(Color.parseColor("#80000000"));
        drawable.setCornerRadius(dpToPx(getContext(), 9));
        return drawable;
    }

    /**
     * Sets the height.
     *
     * @param height the new height
     */
    public void setHeight(int height) {
        // height is in pixels. The icon becomes a square 10dp smaller, and text scales against a
        // 50dp reference: at density 2.0, 150px gives a 130px icon and ratio 1.5, so 22.5sp title
        // and 19.5sp description.
        this.height = height;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconImage.getLayoutParams();
        lp.width = height - dpToPx(getContext(), 10);
        lp.height = lp.width;
        iconImage.setLayoutParams(lp);
        float ratio = (this.height + 0f) / dpToPx(getContext(), 50);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * ratio);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * ratio);
    }

    /**
     * 描述.
     *
     * @param text the new text
     */
    @Override
    public void setText(String text) {
        if (descView != null) {
            descView.setText(text);
            descView.setVisibility(View.VISIBLE);
            // The selected state is what starts the marquee scrolling.
            descView.setSelected(true);
        }
    }

    /**
     * 标题.
     *
     * @param title the new title
     */
    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setSelected(true);
        }
    }

    /**
     * 右下角图片.
     *
     * @param url the new logo image
     */
    @Override
    public void setLogoImage(String url) {
        try {
            // AQuery image(url, memCache, fileCache): skips the memory cache, keeps the file
            // cache. The logo is made visible before the download finishes.
            query.find(getResId("n2_t2_img")).image(url, false, true);
            if (logoImage != null)
                logoImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 右下角图片.
     *
     * @param bitmap the new logo image
     */
    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            query.find(getResId("n2_t2_img")).image(bitmap);
            if (logoImage != null) {
                logoImage.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
                lp.width = DeviceInfo.dpToPx(getContext(), 20);
                lp.height = lp.width;
                logoImage.setLayoutParams(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 左边图片.
     *
     * @param urls the new images
     */
    @Override
    public void setImages(List<String> urls) {
        try {
            // Only the first URL is used. An empty or null list throws here; the error is printed
            // and the icon stays INVISIBLE.
            query.find(getResId("n1_t2_img")).image(urls.get(0), false, true);
            if (iconImage != null)
                iconImage.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 大图.
     *
     * @param url the new big image
     */
    @Override
    public void setBigImage(String url) {
        try {
            query.find(getResId("n3_img1")).image(url, false, true);
            if (bigImage != null)
                bigImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 大图.
     *
     * @param resDrawableId the res drawable id
     */
    public void setBigImage(int resDrawableId) {
        try {
            query.find(getResId("n3_img1")).image(resDrawableId);
            if (bigImage != null)
                bigImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 禁用此方法.
     *
     * @param url the new media image
     */
    @Override
    public void setMediaImage(String url) {

    }

    /**
     * 禁用此方法.
     *
     * @param ad           the ad
     * @param autoPlay     the auto play
     * @param volumeOn     the volume on
     * @param enableDetail the enable detail
     */
    @Override
    public void playVideo(NativeMediaADData ad, boolean autoPlay, boolean volumeOn, boolean enableDetail) {

    }

    /**
     * 禁用此方法.
     */
    @Override
    public void showBar() {

    }

    /**
     * 禁用此方法.
     */
    @Override
    public void hideBar() {

    }

    /**
     * Sets the title font size.
     *
     * @param size the new title font size
     */
    public void setTitleFontSize(float size) {
        // Size in sp. It replaces the size from setHeight until setHeight is called again.
        if (titleView != null)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * 标题颜色.
     *
     * @param color the new title color
     */
    public void setTitleColor(String color) {
        if (titleView != null) {
            try {
                // parseColor throws on an unrecognised string; the error is ignored and the
                // current color stays.
                titleView.setTextColor(Color.parseColor(color));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 描述大小.
     *
     * @param size the new subtitle font size
     */
    public void setSubtitleFontSize(float size) {
        if (descView != null)
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * 描述颜色.
     *
     * @param color the new subtitle color
     */
    public void setSubtitleColor(String color) {
        if (descView != null) {
            try {
                // As in setTitleColor, a bad color string leaves the color unchanged.
                descView.setTextColor(Color.parseColor(color));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dp to px.
     *
     * @param context the context
     * @param dipValue the dip value
     * @return the int
     */
    private static int dpToPx(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adds 0.5 before truncating so the result rounds: 9dp at density 1.5 is 13.5 and becomes
        // 14px.
        return (int) (dipValue * metrics.density + 0.5f);
    }

}
