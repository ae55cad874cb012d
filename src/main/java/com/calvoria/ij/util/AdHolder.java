package com.calvoria.ij.util;

import com.calvoria.ij.h.ADRewardListener;
import com.qq.e.ads.nativ.NativeMediaADData;

/**
 * Hands a loaded native media ad and its listener from NativeRewardAd to AdVideoActivity.
 */
public class AdHolder {
    public NativeMediaADData nativeAd;
    public ADRewardListener rewardListener;
}
