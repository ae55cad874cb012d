/*
 * Stands in for the TT ad SDK so the library builds and runs without it. It is not the SDK: a
 * plain replacement written from what this project calls.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    /** The ad's action downloads an app. */
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;
    /** One small image with text. */
    public static final int IMAGE_MODE_SMALL_IMG = 2;
    /** A group of three images. */
    public static final int IMAGE_MODE_GROUP_IMG = 4;
}
