/*
 * Base of the reward video ads, holding the shared slot, activity, listener, auto-show, target and
 * report state. It declares the load calls, a show call whose boolean result tells whether an ad
 * was shown, and the loaded ad's expiry time.
 */
package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * Base of the reward video ads.
 */
public abstract class AReward {
    protected PlatformConfig slot;
    protected Activity activity;
    protected ADRewardListener listener;
    protected boolean autoShow;
    protected String target;
    protected boolean isReport;

    public abstract void loadAd();

    public abstract void loadAd(boolean autoShow);

    public abstract boolean showAd();

    public abstract Date getExpireTimestamp();
}
