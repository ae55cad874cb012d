package com.calvoria.ij.v.view;

/**
 * AdVideoActivity in landscape (the manifest fixes its orientation). NativeRewardAd opens it for a
 * landscape slot or screen.
 */
public class AdVideoLandscapeActivity extends AdVideoActivity {
}
