package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADListener;

/**
 * Base of the banner ads: the state every platform's banner shares and the calls a host app makes.
 */
public abstract class ABanner {
    protected PlatformConfig slot;
    protected Activity activity;
    protected boolean autoShow;
    protected ADListener listener;
    protected String target;
    protected boolean isReport;
    /**
     * True for an overlay banner added over the activity content.
     */
    protected boolean isWindow;
    protected ViewGroup bannerContainer;
    protected View bannerView;
    protected int defaultHeight;
    /**
     * 0 or less means the screen width.
     */
    protected int defaultWidth;
    /**
     * Refresh interval in seconds, 0 for none.
     */
    protected int refresh;
    protected boolean showClose;
    protected String defaultBgColor = "#00000000";
    /**
     * Name of a drawable shipped in the library's res/drawable.
     */
    protected String defaultBgImage = "ad_banner_bg";
    protected float titleFontSize = 14;
    protected float subtitleFontSize = 12;
    protected String titleColor = "#333333";
    protected String subtitleColor = "#999999";

    public abstract void setRefresh(int refresh);

    public abstract void setShowClose(boolean showClose);

    public abstract void loadAd();

    public abstract void removeBanner();

    public abstract void setVisible(boolean visible);

    public abstract void setBackgroupColor(String color);

    public abstract void setTitleFontSize(float titleFontSize);

    public abstract void setTitleColor(String titleColor);

    public abstract void setSubtitleFontSize(float subtitleFontSize);

    public abstract void setSubtitleColor(String subtitleColor);
}
