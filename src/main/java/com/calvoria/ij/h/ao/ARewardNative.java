package com.calvoria.ij.h.ao;

import android.app.Activity;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADRewardListener;

import java.util.Date;

/**
 * Base of the reward ads that are loaded first and shown on the host app's call.
 */
public abstract class ARewardNative {
    protected PlatformConfig slot;
    protected Activity activity;
    protected ADRewardListener listener;
    protected String target;
    protected boolean isReport;

    public abstract void loadAd();

    public abstract boolean showAd();

    public abstract Date getExpireTimestamp();
}
