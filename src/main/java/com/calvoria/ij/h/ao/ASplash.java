package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADSplashListener;

/**
 * Base of the splash ads: each subclass loads and shows its ad itself.
 */
public abstract class ASplash {
    protected PlatformConfig slot;
    protected Activity activity;
    protected ViewGroup adContainer;
    protected View skipContainer;
    protected String target;
    protected ADSplashListener listener;
    protected boolean isStretch;
    protected boolean isReport;
}
