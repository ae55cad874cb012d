package com.calvoria.ij.h;

/**
 * Where an overlay banner sits on the activity content.
 */
public enum BannerPosition {
    TOP, BOTTOM
}
