/*
 * Splash ad callbacks: load result, click, dismissal, and countdown ticks with the remaining
 * milliseconds.
 */
package com.calvoria.ij.h;

public interface ADSplashListener {
    void onSuccess();

    void onError(ADError error);

    void onClicked();

    void onDismissed();

    void onTick(long millisUntilFinished);
}
