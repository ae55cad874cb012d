/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the callbacks that
 * com.calvoria.ij implements, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward();

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
