/*
 * Builds the host side of the TT ad tests and gives static helpers to drive and inspect it. run
 * advances Robolectric's main looper by virtual time, and shown and find walk a view tree
 * depth-first. thrown turns a constructor's exception into a return value. Calls records every
 * listener callback as a string, so a test can compare one list. A new TTHost is needed per ad
 * under test, because each has its own activity, container and calls list.
 */
package com.calvoria.ij.banner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.h.ADNativeCustomListener;
import com.calvoria.ij.h.ADRewardListener;
import com.calvoria.ij.h.ADSplashListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a host app does around the TT ad classes in the tests: an activity whose layout holds a
 * container, the "APPID1" preference, a PlatformConfig parsed from the ad config JSON, and a
 * listener that records its calls.
 */
class TTHost {
    final Activity activity;
    final FrameLayout container;
    /**
     * Each host records its own calls, so tests with several hosts can check each ad on its own.
     */
    final Calls calls = new Calls();

    TTHost() {
        this(true);
    }

    TTHost(boolean withAppId) {
        // setup() takes the activity through create, start and resume, so the ads see it as
        // running until a test calls finish().
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (withAppId) {
            // apply() makes the value visible at once to later reads in this process; passing
            // false skips this, which is how the tests produce the missing-app-id error.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("APPID1", "5001121").apply();
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(activity);
        // The generated id lets the id-taking constructors find this container.
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
    }

    static PlatformConfig config(int positionType, String code) throws Exception {
        // Builds the JSON by concatenation with the code placed inside quotes unescaped, so a code
        // must hold no quote or backslash; config(0, "901121895") yields PositionType 0 and
        // PositionCode "901121895" with a fixed AppID1, Proportion 1 and RefreshTime 30.
        return new PlatformConfig(new JSONObject("{\"AdPlatform\":2,\"AppID1\":\"5001121\",\"PositionType\":" + positionType
                + ",\"PositionCode\":\"" + code + "\",\"Proportion\":1,\"RefreshTime\":30}"));
    }

    /** Runs what the main looper has due within the time. */
    static void run(long millis) {
        // This advances only the virtual clock and runs tasks that fall due; it does not wait for
        // other threads, which is why callers sleep in real time when a background thread is
        // involved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void clearLoadError() {
        // A code of 0 with a null message is the value the tests use to stop forcing a load error.
        TTAdNative.setLoadError(0, null);
    }

    /** The texts of the shown text views under the view, joined by "|". */
    static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden view contributes nothing, and neither do its children, even if those are
            // visible themselves.
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped; "TT ad 945201 #1" followed by "╳" gives "TT ad 945201
            // #1|╳|".
            return text.length() == 0 ? "" : text + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The first view under the root (itself included) that shows the text. */
    static View find(View root, String text) {
        // contentEquals compares characters only, so a styled CharSequence still matches a plain
        // String; the search is depth-first and returns null when nothing matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    interface Build {
        /**
         * Unlike Runnable, this lets a lambda throw the checked exceptions that config and the
         * constructors declare.
         */
        void run() throws Exception;
    }

    /** Builds the ad and returns what it threw, or null. */
    static Exception thrown(Build build) {
        try {
            build.run();
            return null;
        } catch (Exception e) {
            // Only Exception is caught; an Error thrown while building still fails the test.
            return e;
        }
    }

    /**
     * Extending ArrayList lets a Calls object equal the List from list() element by element, and
     * one object serves every listener interface the ad classes take.
     */
    static class Calls extends ArrayList<String> implements ADListener, ADSplashListener, ADRewardListener, ADNativeCustomListener {
        @Override
        public void onSuccess() {
            add("success");
        }

        @Override
        public void onError(ADError error) {
            add("error " + error);
        }

        @Override
        public void onClose() {
            add("close");
        }

        @Override
        public void onClose(int index, ViewGroup view) {
            // Only the index is recorded; the view passed with it is ignored.
            add("close " + index);
        }

        @Override
        public void onReward() {
            add("reward");
        }

        @Override
        public void onClicked() {
            add("clicked");
        }

        @Override
        public void onDismissed() {
            add("dismissed");
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    static List<String> list(String... calls) {
        // The returned list is fixed-size and is used only as the expected value in comparisons.
        return Arrays.asList(calls);
    }
}
