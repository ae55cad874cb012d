/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.banner2;

import android.content.Context;
import android.widget.FrameLayout;

public class UnifiedBannerView extends FrameLayout {
    private int refresh;

    public UnifiedBannerView(Context context) {
        super(context);
    }

    /**
     * Seconds between the banner's own reloads, 0 for none.
     */
    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }

    public void destroy() {
        removeAllViews();
    }
}
