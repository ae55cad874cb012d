/*
 * Robolectric tests for NativeSplashAd and SdkSplashAd. The ads show in a FrameLayout set as the
 * activity's content, and the skip TextView starts out GONE. The tests check that a loaded splash
 * fills the container, makes the skip view visible, reports a click, and is dismissed after its
 * countdown. They also check that a failed load, empty ids and a null container each end in an
 * error, with the skip view still hidden and the container empty.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.GdtHost.idleFor;
import static com.calvoria.ij.banner.GdtHost.slot;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvoria.ij.v.view.AdNativeSplash;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * NativeSplashAd and SdkSplashAd.
 */
@RunWith(RobolectricTestRunner.class)
public class GdtSplashTest {
    private Activity activity;
    private FrameLayout container;
    private TextView skip;
    private final GdtHost.Heard heard = new GdtHost.Heard();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        skip = new TextView(activity);
        skip.setText("skip");
        // Starts hidden so the tests can see a shown ad make it visible and a failed one leave it
        // gone.
        skip.setVisibility(View.GONE);
    }

    @After
    public void tearDown() {
        AdServer.NO_AD.clear();
    }

    @Test
    public void nativeSplashShowsTheAdWithItsSkipViewAndDismissesAfterTheCountdown() throws Exception {
        new NativeSplashAd(activity, container, skip, 0, true, "t", heard, slot("s1", 9));
        idleFor(0);
        assertEquals(asList("success"), heard.events);
        // The splash view sits inside a NativeAdContainer, the container's first child.
        AdNativeSplash splash = (AdNativeSplash) ((NativeAdContainer) container.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, skip.getVisibility());
        splash.performClick();
        // A click is reported but doesn't end the splash; the dismissal comes after 5 s and before
        // 7 s.
        idleFor(5000);
        assertEquals(asList("success", "clicked"), heard.events);
        idleFor(2000);
        assertEquals(asList("success", "clicked", "dismissed"), heard.events);
    }

    @Test
    public void sdkSplashShowsTheAdTicksAndDismisses() throws Exception {
        // After 3000 is passed, the first idle gives success and one tick, and within 5 s four
        // more ticks follow the click, then the dismissal.
        new SdkSplashAd(activity, container, skip, 3000, true, "t", heard, slot("s2", 2));
        idleFor(0);
        assertEquals(asList("success", "tick"), heard.events);
        assertEquals(View.VISIBLE, skip.getVisibility());
        ((ViewGroup) container).getChildAt(0).performClick();
        idleFor(5000);
        assertEquals(asList("success", "tick", "clicked", "tick", "tick", "tick", "tick", "dismissed"), heard.events);
    }

    @Test
    public void splashesReportAFailedLoadAnEmptyIdAndAMissingContainer() throws Exception {
        // A failing id, two empty ids and a null container: the last one throws from the
        // constructor yet still reports an error, so the list holds four.
        AdServer.NO_AD.add("s2");
        new SdkSplashAd(activity, container, skip, 3000, true, "t", heard, slot("s2", 2));
        new SdkSplashAd(activity, container, skip, 3000, true, "t", heard, slot("", 2));
        new NativeSplashAd(activity, container, skip, 0, true, "t", heard, slot("", 9));
        try {
            new NativeSplashAd(activity, null, skip, 0, true, "t", heard, slot("s1", 9));
            fail();
        } catch (Exception expected) {
        }
        idleFor(0);
        assertEquals(asList("error", "error", "error", "error"), heard.events);
        assertEquals(View.GONE, skip.getVisibility());
        assertTrue(container.getChildCount() == 0);
    }
}
