/*
 * Reward ad callbacks: load result, close, and onReward when the reward is granted.
 */
package com.calvoria.ij.h;

public interface ADRewardListener {
    void onSuccess();

    void onError(ADError error);

    void onClose();

    void onReward();
}
