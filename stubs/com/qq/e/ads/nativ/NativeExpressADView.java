/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/**
 * An express ad: a view the SDK draws itself. render() draws a plain placeholder of the asked
 * size where the SDK would draw the ad; the view's click listener is the ad's click.
 */
public class NativeExpressADView extends FrameLayout {
    private final ADSize adSize;
    private View content;

    public NativeExpressADView(Context context, ADSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void render() {
        if (content != null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = adSize.width > 0 ? (int) (adSize.width * density + 0.5f) : LayoutParams.MATCH_PARENT;
        int height = adSize.height > 0 ? (int) (adSize.height * density + 0.5f) : LayoutParams.WRAP_CONTENT;
        content = new View(getContext());
        content.setBackgroundColor(Color.LTGRAY);
        content.setMinimumHeight((int) (50 * density));
        addView(content, new LayoutParams(width, height));
    }

    public void destroy() {
        removeAllViews();
        content = null;
    }
}
