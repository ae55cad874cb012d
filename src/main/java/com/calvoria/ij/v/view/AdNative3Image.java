/*
 * Builds, in code, a native ad card: a two-line description, a row of up to three equal-width
 * images with a logo aligned to the row's bottom right, then a line holding a fixed label and a
 * title. A close button is overlaid at the card's bottom right. Child views get their ids from
 * ResourceIds by name, and the setters look the same names up again through AQuery to load images,
 * so the names used in initViews and in the setters must match. Images stay GONE until setImages
 * requests them, and the logo stays INVISIBLE, keeping its space, until a logo setter runs.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calvoria.ij.util.ResourceIds;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public class AdNative3Image extends FrameLayout implements AdNativeView {
    private TextView descView;
    public TextView titleView;
    public ImageView logoView;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    public TextView closeButton;
    public TextView flagView;
    /**
     * Created at the end of initViews. If initViews throws before then, query stays null and the
     * image setters fail inside their try blocks, printing the exception.
     */
    private AQuery query;

    public AdNative3Image(Context context) {
        super(context);
        // Exceptions while building the views are printed and swallowed, so a partly built card is
        // still returned.
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3Image(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdNative3Image(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        // 13 dp of padding around the whole content column; at density 2.0 this is 26 px.
        int p = dpToPx(getContext(), 13);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(p, p, p, p);
        addView(ll, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        descView = new TextView(getContext());
        descView.setId(getViewId("n3_desc"));
        descView.setTextColor(Color.BLACK);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descView.setMaxLines(2);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        // The description is capped at two lines, and text that runs longer is cut with an
        // ellipsis at the end.
        ll.addView(descView, descLp);

        final RelativeLayout rl = new RelativeLayout(getContext());
        LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(rl, lc);

        LinearLayout imageRow = new LinearLayout(getContext());
        // This id is also the anchor for the logo's ALIGN_BOTTOM rule, and both calls resolve the
        // same name to the same id.
        imageRow.setId(getViewId("n1_t2_flg"));
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        vlp.topMargin = dpToPx(getContext(), 6);
        rl.addView(imageRow, vlp);
        // Weight sum 3 with weight 1 on each image gives three equal columns.
        imageRow.setWeightSum(3);
        imageRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams ilp1 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        image1 = new ImageView(getContext());
        image1.setId(getViewId("n3_img1"));
        image1.setAdjustViewBounds(true);
        image1.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image1, ilp1);
        // Each image starts GONE and setImages shows it only when a URL exists for it, so a list
        // with fewer than three URLs leaves the trailing slots hidden.
        image1.setVisibility(GONE);
        LinearLayout.LayoutParams ilp2 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        image2 = new ImageView(getContext());
        image2.setId(getViewId("n3_img2"));
        image2.setAdjustViewBounds(true);
        image2.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image2, ilp2);
        image2.setVisibility(GONE);
        LinearLayout.LayoutParams ilp3 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        image3 = new ImageView(getContext());
        image3.setId(getViewId("n3_img3"));
        image3.setAdjustViewBounds(true);
        image3.setScaleType(ImageView.ScaleType.FIT_XY);
        imageRow.addView(image3, ilp3);
        image3.setVisibility(GONE);

        logoView = new ImageView(getContext());
        logoView.setId(getViewId("n2_t2_img"));
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Aligns the logo's bottom edge with the image row's bottom and its right edge with the
        // parent's, so it overlays the lower-right corner of the images.
        llp.addRule(RelativeLayout.ALIGN_BOTTOM, getViewId("n1_t2_flg"));
        llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(logoView, llp);
        // INVISIBLE rather than GONE, so the logo keeps its layout space before a logo is set.
        logoView.setVisibility(INVISIBLE);

        LinearLayout inner = new LinearLayout(getContext());
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ilp.topMargin = dpToPx(getContext(), 5);
        ilp.gravity = Gravity.TOP;
        ll.addView(inner, ilp);
        flagView = new TextView(getContext());
        flagView.setId(getViewId("n3_flg"));
        flagView.setTextColor(Color.WHITE);
        flagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // A fixed label shown in front of the title on a rounded, semi-transparent backing.
        flagView.setText("广告");
        flagView.setGravity(Gravity.CENTER);
        flagView.setPadding(dpToPx(getContext(), 6), 0,
                dpToPx(getContext(), 6), 0);
        // setBackground needs API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flagView.setBackground(getFlagDrawable());
        } else {
            flagView.setBackgroundDrawable(getFlagDrawable());
        }
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        inner.addView(flagView, vp);
        titleView = new TextView(getContext());
        titleView.setId(getViewId("n3_title"));
        titleView.setTextColor(Color.DKGRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setText("");
        titleView.setPadding(dpToPx(getContext(), 10), 0,
                dpToPx(getContext(), 10), 0);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        inner.addView(titleView, tp);

        closeButton = new TextView(getContext());
        closeButton.setId(getViewId("n3_btn"));
        closeButton.setTextColor(Color.GRAY);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeButton.setText("x");
        closeButton.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(getDrawable());
        } else {
            closeButton.setBackgroundDrawable(getDrawable());
        }
        // A 40 dp square pinned to the bottom-right corner; it is added after the content column,
        // so it is drawn above it.
        int cwh = dpToPx(getContext(), 40);
        LayoutParams cp = new LayoutParams(cwh, cwh);
        cp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(closeButton, cp);
        this.query = new AQuery(this);
    }

    private int getViewId(String name) {
        // Ids are resolved by name through ResourceIds on each call, so the same name always
        // yields the same id for the views built here.
        return ResourceIds.getInstance(getContext()).getViewId(name);
    }

    /**
     * A fully transparent oval, so only the glyph of the close button shows.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#00000000"));
        drawable.setCornerRadius(dpToPx(getContext(), 20));
        return drawable;
    }

    /**
     * A semi-transparent black rectangle with 2 dp rounded corners, used behind the label.
     */
    private GradientDrawable getFlagDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#80000000"));
        drawable.setCornerRadius(dpToPx(getContext(), 2));
        return drawable;
    }

    @Override
    public void setText(String text) {
        if (descView != null) {
            descView.setText(text);
        }
    }

    @Override
    public void setTitle(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The first URL is always requested and its view shown. The second and third are requested
     * only when the list is long enough. For example, two URLs show image1 and image2 and leave
     * image3 GONE. An empty list throws at get(0), which is caught, so nothing is shown.
     */
    @Override
    public void setImages(List<String> urlList) {
        try {
            query.find(getViewId("n3_img1")).image(urlList.get(0), false, true);
            image1.setVisibility(VISIBLE);
            if (urlList.size() > 1) {
                query.find(getViewId("n3_img2")).image(urlList.get(1), false, true);
                image2.setVisibility(VISIBLE);
            }
            if (urlList.size() > 2) {
                query.find(getViewId("n3_img3")).image(urlList.get(2), false, true);
                image3.setVisibility(VISIBLE);
            }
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
     * The logo is made visible right after its load is requested, with the memory cache off and
     * the file cache on.
     */
    @Override
    public void setLogoImage(String url) {
        try {
            query.find(getViewId("n2_t2_img")).image(url, false, true);
            if (logoView != null) {
                logoView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the URL version, but sets an already decoded bitmap directly.
     */
    @Override
    public void setLogoImage(Bitmap bitmap) {
        try {
            query.find(getViewId("n2_t2_img")).image(bitmap);
            if (logoView != null) {
                logoView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playVideo(NativeMediaADData ad, boolean autoPlay, boolean volumeOn, boolean enableDetail) {

    }

    @Override
    public void showBar() {

    }

    @Override
    public void hideBar() {

    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. For
     * example, 13 dp at density 1.5 gives 19.5 + 0.5 = 20 px.
     */
    private static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
