package com.calvoria.ij.example;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.banner.TTBanner;
import com.calvoria.ij.banner.TTBannerAd2;
import com.calvoria.ij.banner.TTBannerAd3;
import com.calvoria.ij.config.AdManager;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ao.ABanner;

import org.json.JSONArray;

/**
 * A host app's screen with a banner at its bottom: it reads the ad config JSON with AdManager,
 * takes the banner config chosen for its position, stores the config's TT app id where the TT
 * classes read it, builds the matching TT banner into its layout and logs what the listener hears.
 */
public class BannerExampleActivity extends Activity implements ADListener {
    static final String TAG = "BannerExample";
    static final String POSITION = "home_bottom";
    /** The ad config as the host app gets it: banners are AdType 0, grouped by position. */
    static final String AD_CONFIG = "[{\"AdType\":0,\"Data\":{\"" + POSITION + "\":[{\"AdPlatform\":2,\"AppID1\":\"5001121\","
            + "\"PositionType\":0,\"PositionCode\":\"901121895\",\"PositionName\":\"home banner\",\"Proportion\":1,\"OrderIndex\":1}]}}]";

    FrameLayout bannerBox;
    private ABanner banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView content = new TextView(this);
        content.setText("The host app's content");
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bannerBox = new FrameLayout(this);
        root.addView(bannerBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        try {
            PlatformConfig config = new AdManager(new JSONArray(AD_CONFIG)).chooseBanner(1, POSITION);
            Log.i(TAG, "chose " + config);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("APPID1", config.getAppId()).apply();
            if (config.getPositionType() == 10) {
                banner = new TTBannerAd2(this, bannerBox, true, POSITION, this, config);
            } else if (config.getPositionType() == 3) {
                banner = new TTBannerAd3(this, bannerBox, true, POSITION, this, config);
            } else {
                banner = new TTBanner(this, bannerBox, true, POSITION, this, config);
            }
        } catch (Exception e) {
            Log.e(TAG, "no banner", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (banner != null) {
            banner.removeBanner();
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess() {
        Log.i(TAG, "onSuccess");
    }

    @Override
    public void onError(ADError error) {
        Log.i(TAG, "onError " + error);
    }

    @Override
    public void onClose() {
        Log.i(TAG, "onClose");
    }
}
