/*
 * Stand-in for the GDT ad SDK's type of this name, not the SDK itself: only the members that
 * com.calvoria.ij calls, so that the library compiles and runs without the SDK.
 */
package com.qq.e.ads.nativ;

import android.view.View;

import java.util.List;

/**
 * A native ad's data, as it was made: pattern type (1, 2 one image, 3 three images, 4 icon and
 * text), title, description, icon, image(s) and, for an app ad, its download status. Exposure and
 * click go to the SDK's own handling (landing page, download), which is not rebuilt here; a loader
 * that reports them to its listener overrides onExposured/onClicked.
 */
public class NativeADDataRef {
    private final int adPatternType;
    private final String title;
    private final String desc;
    private final String iconUrl;
    private final String imgUrl;
    private final List<String> imgList;
    private final boolean app;
    protected int appStatus;
    protected int progress;

    public NativeADDataRef(int adPatternType, String title, String desc, String iconUrl, String imgUrl,
                           List<String> imgList, boolean app, int appStatus) {
        this.adPatternType = adPatternType;
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
        this.imgUrl = imgUrl;
        this.imgList = imgList;
        this.app = app;
        this.appStatus = appStatus;
    }

    public int getAdPatternType() {
        return adPatternType;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public List<String> getImgList() {
        return imgList;
    }

    public boolean isAPP() {
        return app;
    }

    public int getAPPStatus() {
        return appStatus;
    }

    public int getProgress() {
        return progress;
    }

    public void onExposured(View view) {
    }

    public void onClicked(View view) {
    }
}
