/*
 * Shared helpers for the GDT tests. They build platform 1 slot configs with app id app1, advance
 * the Robolectric main looper, reach the view a dialog shows, and record listener calls. Heard
 * implements the plain, splash and reward listener interfaces, so one recorder serves every ad
 * type; each method the interfaces share is written once and covers all of them.
 */
package com.calvoria.ij.banner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADSplashListener;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What a host app does in the GDT tests: a slot of platform 1 and a listener that writes down
 * what it hears.
 */
final class GdtHost {
    private GdtHost() {
    }

    /**
     * Direction goes into the slot's JSON; the NativeRewardAd tests use 1 to reach AdVideoActivity
     * and 2 to reach the landscape activity.
     */
    static PlatformConfig slot(String code, int type, int direction) throws Exception {
        return new PlatformConfig(new JSONObject().put("AdPlatform", 1).put("AppID", "app1")
                .put("PositionCode", code).put("PositionType", type).put("Direction", direction));
    }

    /**
     * Uses direction 1, the one every test except the native reward direction test needs.
     */
    static PlatformConfig slot(String code, int type) throws Exception {
        return slot(code, type, 1);
    }

    /**
     * Runs the main-looper tasks due within the given milliseconds, moving the fake clock forward;
     * 0 runs only the tasks already due.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The view a dialog shows.
     */
    static View content(Dialog dialog) {
        // First child of the window's content frame, which is the view the dialog set as its
        // content.
        return ((ViewGroup) dialog.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Each callback appends one fixed word, so an assertion on the list checks both which
     * callbacks fired and their order.
     */
    static class Heard implements ADListener, ADSplashListener, ADRewardListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onError(ADError error) {
            events.add("error");
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onReward() {
            events.add("reward");
        }

        @Override
        public void onClicked() {
            events.add("clicked");
        }

        @Override
        public void onDismissed() {
            events.add("dismissed");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            events.add("tick");
        }
    }
}
