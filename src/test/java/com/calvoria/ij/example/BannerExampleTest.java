/*
 * Starts BannerExampleActivity under Robolectric, prints what it logged and the banner it built,
 * and checks both. The checks cover the chosen config's string, a single onSuccess, and the ad
 * text that the TT banner shows.
 */
package com.calvoria.ij.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the example host screen and prints what its listener logged and the banner it showed.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExampleTest {

    @Test
    public void showsTheTTBannerOfItsConfig() {
        BannerExampleActivity activity = Robolectric.buildActivity(BannerExampleActivity.class).setup().get();
        // Idling the main looper for a second lets the banner load and its onSuccess reach the
        // log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BannerExampleActivity.TAG)) {
            logged.add(item.msg);
            System.out.println(item.tag + ": " + item.msg);
        }
        // The TT banner is the first child of bannerBox.
        View banner = activity.bannerBox.getChildAt(0);
        List<String> texts = new ArrayList<>();
        collectTexts(banner, texts);
        System.out.println("Banner shown: " + banner.getClass().getSimpleName() + ", "
                + banner.getLayoutParams().height + " px high, showing " + texts);

        // The config prints as platform, code and position type joined with &.
        assertEquals("[chose platform=2&code=901121895&type=0, onSuccess]", logged.toString());
        assertEquals("[TT ad 901121895 #1]", texts.toString());
    }

    /**
     * Gathers the non-empty texts of visible TextViews under view, depth first. An invisible view
     * hides its whole subtree.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
