/*
 * Tests SplashAdLoader in a layout where a LinearLayout stacks the ad container and a skip
 * TextView. The load helper stores the FAD app id under "APPID4", builds a config with AdPlatform
 * 4 and PositionType 2, constructs the loader and idles the main looper, so callbacks are recorded
 * before any assertion. The anonymous listener turns each callback into one word in events, and
 * the tests compare whole lists to check both the order and the count of calls.
 */
package com.calvoria.ij.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADSplashListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAdLoaderTest {
    private Activity activity;
    private FrameLayout container;
    private TextView skip;
    private final List<String> events = new ArrayList<>();

    private final ADSplashListener listener = new ADSplashListener() {
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onError(ADError error) { events.add("error"); }
        @Override public void onClicked() { events.add("clicked"); }
        @Override public void onDismissed() { events.add("dismissed"); }
        @Override public void onTick(long millis) { events.add("tick"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        container = new FrameLayout(activity);
        skip = new TextView(activity);
        root.addView(container);
        root.addView(skip);
        activity.setContentView(root);
    }

    private void load(String appId, String positionCode) throws Exception {
        // A null appId leaves the stored preferences untouched; the error test uses this after
        // clearing them.
        if (appId != null) {
            // commit() writes synchronously, so the value is stored before the loader is
            // constructed on the next lines.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("APPID4", appId).commit();
        }
        PlatformConfig slot = new PlatformConfig(new JSONObject()
                .put("AdPlatform", 4).put("PositionType", 2).put("PositionCode", positionCode));
        new SplashAdLoader(activity, container, skip, 0, false, "home", listener, slot);
        // Runs all tasks queued on the main looper, so the load result has been delivered before
        // load returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSplashInContainerAndSkipEndsIt() throws Exception {
        load("fad-app", "splash-1");
        assertEquals(1, container.getChildCount());
        // The splash is drawn as a single TextView whose text includes the position code.
        assertEquals("FAD splash splash-1", ((TextView) container.getChildAt(0)).getText().toString());
        container.getChildAt(0).performClick();
        skip.performClick();
        // Ten seconds of looper time let any delayed end of the splash run; the click and the skip
        // together still give only one "dismissed".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("success", "clicked", "dismissed"), events);
    }

    @Test
    public void timeOverDismissesSplash() throws Exception {
        load("fad-app", "splash-1");
        // With no click and no skip, the splash ends on its own within 10 seconds and reports
        // "dismissed" once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("success", "dismissed"), events);
    }

    @Test
    public void emptySlotIdAndLoadErrorReachOnError() throws Exception {
        load("fad-app", "");
        assertEquals(Arrays.asList("error"), events);
        // A failed load adds no view to the container.
        assertEquals(0, container.getChildCount());
        // Clearing the list lets the second half check only its own events.
        events.clear();
        // No FAD app id stored: the SDK can't serve the request and its error reaches the listener.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        load(null, "splash-1");
        assertEquals(Arrays.asList("error"), events);
        assertEquals(0, container.getChildCount());
    }
}
