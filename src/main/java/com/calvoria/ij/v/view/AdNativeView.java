/*
 * Declares what a native ad view must support: filling in title, text, logo, image list, big and
 * media images, playing a NativeMediaADData video, and showing or hiding a bar.
 */
package com.calvoria.ij.v.view;

import android.graphics.Bitmap;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

public interface AdNativeView {

    void setTitle(String text);

    void setText(String text);

    void setLogoImage(String imageUrl);

    void setLogoImage(Bitmap logoImg);

    void setImages(List<String> imageUrls);

    void setBigImage(String imageUrl);

    void setMediaImage(String imageUrl);

    void playVideo(NativeMediaADData ad, boolean autoPlay, boolean volumeOn, boolean enableDetail);

    void showBar();

    void hideBar();
}
