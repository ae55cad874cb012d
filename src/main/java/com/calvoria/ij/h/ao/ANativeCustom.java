package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADNativeCustomListener;

/**
 * Base of the native ads laid out by the library in a container or at a margin.
 */
public abstract class ANativeCustom {
    protected PlatformConfig slot;
    protected Activity activity;
    protected int width;
    protected int height;
    protected int leftMargin;
    protected int topMargin;
    protected boolean autoShow;
    protected boolean canClosed;
    protected ADNativeCustomListener listener;
    protected String target;
    protected boolean isReport;
    protected boolean isWindow;
    protected ViewGroup container;

    public abstract void loadAd(int count);

    public abstract void setVisible(boolean visible);

    public abstract void destroy();
}
