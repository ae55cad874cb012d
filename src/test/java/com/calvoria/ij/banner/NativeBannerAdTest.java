/*
 * Tests NativeBannerAd from the host's side. Each test builds a Robolectric activity whose content
 * view is one FrameLayout with an id. It then constructs the ad with a GdtHost slot config and the
 * shared Heard recorder, calls GdtHost.idleFor, and checks the recorded events and the views
 * placed. The shown AdNativeBanner is one level below the container, inside a wrapper view that
 * takes the background colour. AdServer.NO_AD is a static set, so tearDown empties it after every
 * test; otherwise a code added in one test would still be in it for the next.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.GdtHost.idleFor;
import static com.calvoria.ij.banner.GdtHost.slot;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.v.view.AdNativeBanner;
import com.qq.e.comm.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeBannerAdTest {
    private Activity activity;
    private FrameLayout container;
    /**
     * JUnit 4 makes a new test object for each test method, so every test starts with its own
     * empty events list.
     */
    private final GdtHost.Heard heard = new GdtHost.Heard();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The id lets findsItsContainerByIdOrOverlaysTheActivity pass container.getId() and have
        // the ad find this same view.
        container.setId(View.generateViewId());
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        AdServer.NO_AD.clear();
    }

    private AdNativeBanner shownBanner(ViewGroup container) {
        // Child 0 of the container is the wrapper and child 0 of the wrapper is the banner; any
        // other layout makes the casts throw ClassCastException.
        return (AdNativeBanner) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void showsTheAdInTheContainerAndItsSettersReachTheShownBanner() throws Exception {
        NativeBannerAd ad = new NativeBannerAd(activity, container, true, "t", heard, slot("b1", 10));
        idleFor(0);
        assertEquals(asList("success"), heard.events);
        AdNativeBanner banner = shownBanner(container);
        assertEquals("b1 ad 0", banner.titleView.getText().toString());

        ad.setTitleColor("#ff0000");
        ad.setSubtitleColor("#00ff00");
        ad.setShowClose(true);
        ad.setTitleFontSize(30);
        ad.setBackgroupColor("#0000ff");
        // The font size is given in sp and compared in pixels, so 30 is scaled by scaledDensity;
        // with a scaledDensity of 2 the title is expected at 60 px, and the 0.5 tolerance absorbs
        // rounding.
        assertEquals(30 * activity.getResources().getDisplayMetrics().scaledDensity, banner.titleView.getTextSize(), 0.5);
        // The background colour lands on the wrapper (container child 0), not on the banner
        // itself.
        assertEquals(Color.BLUE, ((ColorDrawable) container.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.RED, banner.titleView.getCurrentTextColor());
        assertEquals(Color.GREEN, banner.descView.getCurrentTextColor());
        assertEquals(View.VISIBLE, banner.closeButton.getVisibility());
        ad.setVisible(false);
        // setVisible acts on the host container, not on the banner inside it.
        assertEquals(View.GONE, container.getVisibility());

        banner.closeButton.performClick();
        assertEquals(asList("success", "close"), heard.events);
        // Closing both reports "close" and removes the wrapper, which leaves the container with no
        // children.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void findsItsContainerByIdOrOverlaysTheActivity() throws Exception {
        new NativeBannerAd(activity, container.getId(), true, "t", heard, slot("b1", 10));
        // The TOP position with offset 20 makes the ad add its own overlay to the activity instead
        // of using a given container.
        new NativeBannerAd(activity, BannerPosition.TOP, 20, true, "t", heard, slot("b2", 10));
        idleFor(0);
        assertEquals(asList("success", "success"), heard.events);
        assertEquals("b1 ad 0", shownBanner(container).titleView.getText().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's own content view (the container) is child 0 of android.R.id.content, so
        // the overlay added by the second ad is child 1.
        ViewGroup overlay = (ViewGroup) content.getChildAt(1);
        // For TOP, the offset of 20 becomes the overlay's top margin.
        assertEquals(20, ((FrameLayout.LayoutParams) overlay.getLayoutParams()).topMargin);
        assertEquals("b2 ad 0", shownBanner(overlay).titleView.getText().toString());
    }

    @Test
    public void refreshLoadsAgainWhileTheAppIsInFrontAndKeepsLaterFailuresToItself() throws Exception {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The shadow ActivityManager lists this process as foreground, so the refresh's check
        // finds the app in front.
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
        NativeBannerAd ad = new NativeBannerAd(activity, container, true, "t", heard, slot("b1", 10));
        ad.setRefresh(10);
        idleFor(0);
        // 30000 ms of looper time covers the 10-second refresh interval set above.
        idleFor(30000);
        // the refresh asks for the running processes on a thread of its own
        for (int i = 0; i < 200 && heard.events.size() < 2; i++) {
            // Each pass waits 10 ms of real time and then idles the looper, so a result posted
            // back from the refresh's thread can run; the loop stops after 2 s at most.
            Thread.sleep(10);
            idleFor(0);
        }
        assertEquals(asList("success", "success"), heard.events);

        // From now on, loads for position code "b1" get no ad, so the next refresh fails.
        AdServer.NO_AD.add("b1");
        idleFor(30000);
        // This wait is a fixed 50 × 10 ms with no early exit, because the expected outcome is that
        // no new event arrives.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idleFor(0);
        }
        // The failed refresh adds nothing: after the first load, load failures are not passed to
        // the listener.
        assertEquals(asList("success", "success"), heard.events);
    }

    @Test
    public void withoutTheSlotsAppIdItTakesTheStoredOneAndFailsWithNone() throws Exception {
        // The config has no app id, so the ad must take it from the "APPID" preference.
        PlatformConfig noAppId = new PlatformConfig(new JSONObject().put("AdPlatform", 1).put("PositionCode", "b1").put("PositionType", 10));
        new NativeBannerAd(activity, container, true, "t", heard, noAppId);
        idleFor(0);
        assertEquals(asList("error"), heard.events);
        // apply() updates the in-memory preferences at once, so the next construction reads
        // "app1".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("APPID", "app1").apply();
        new NativeBannerAd(activity, container, true, "t", heard, noAppId);
        idleFor(0);
        assertEquals(asList("error", "success"), heard.events);
    }

    @Test
    public void reportsAFailedLoadAMissingContainerAndAFinishedActivity() throws Exception {
        // An empty position code fails to load and is reported as "error".
        new NativeBannerAd(activity, container, true, "t", heard, slot("", 10));
        idleFor(0);
        assertEquals(asList("error"), heard.events);
        try {
            // A freshly generated id matches no view in the activity, so the constructor throws.
            new NativeBannerAd(activity, View.generateViewId(), true, "t", heard, slot("b1", 10));
            fail();
        } catch (Exception expected) {
        }
        activity.finish();
        try {
            // Once the activity is finishing, construction throws as well.
            new NativeBannerAd(activity, container, true, "t", heard, slot("b1", 10));
            fail();
        } catch (Exception expected) {
        }
        idleFor(0);
        // Both constructors that threw still reported "error" to the listener, so there are three
        // errors in all.
        assertEquals(asList("error", "error", "error"), heard.events);
        assertTrue(container.getChildCount() == 0);
    }
}
