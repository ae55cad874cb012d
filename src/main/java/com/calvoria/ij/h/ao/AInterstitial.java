/*
 * Base of the interstitial ads, holding the state a subclass needs: the slot config, the activity,
 * the auto-show flag, the listener, the target, the report flag and a container. It declares the
 * calls a host app makes: load, close, and two ways to show the ad.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADListener;

/**
 * Base of the interstitial ads.
 */
public abstract class AInterstitial {
    protected PlatformConfig slot;
    protected Activity activity;
    protected boolean autoShow;
    protected ADListener listener;
    protected String target;
    protected boolean isReport;
    protected ViewGroup container;

    public abstract void loadAd();

    public abstract void closeAd();

    public abstract void show();

    public abstract void showAsPopupWindow();
}
