/*
 * Checks the three TT splash classes on a TTHost container. Each must put its ad into the
 * container, report success, pass clicks on, and report dismissed, either when its time runs out
 * or when the skip view is clicked. The last three tests check that a missing app id, a finished
 * activity or a load error is reported once per splash. In the first two of those cases the
 * constructors also throw.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.TTHost.config;
import static com.calvoria.ij.banner.TTHost.find;
import static com.calvoria.ij.banner.TTHost.list;
import static com.calvoria.ij.banner.TTHost.run;
import static com.calvoria.ij.banner.TTHost.shown;
import static com.calvoria.ij.banner.TTHost.thrown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.calvoria.ij.v.view.AdNativeSplash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TTSplashTest {

    /**
     * Clears the static load error that aLoadErrorReachesTheListenerOnce sets, so it cannot reach
     * other tests.
     */
    @After
    public void clearLoadError() {
        TTHost.clearLoadError();
    }

    /**
     * A plain TextView handed to the splash classes as their skip view.
     */
    private static TextView skip(TTHost host) {
        TextView skip = new TextView(host.activity);
        skip.setText("跳过");
        return skip;
    }

    @Test
    public void splashAdShowsTheSplashUntilItsTimeIsOver() throws Exception {
        TTHost host = new TTHost();
        new SplashAd(host.activity, host.container, skip(host), 0, true, "splash", host.calls, config(2, "887321"));
        run(1000);
        // The shown text begins with the ad's code and a #1 count; the part after the bar is not
        // checked.
        assertTrue(shown(host.container).startsWith("TT ad 887321 #1|"));
        // Clicking the ad text records clicked and starts the ad's download.
        find(host.container, "TT ad 887321 #1").performClick();
        // The ad's download reaches the download listener SplashAd sets.
        assertEquals("下载中...", ShadowToast.getTextOfLatestToast());
        // Dismissed comes only after another 5000 of run, when the splash's time is over.
        run(5000);
        assertEquals(list("success", "clicked", "dismissed"), host.calls);
    }

    @Test
    public void expressSplashAdShowsTheExpressAdWithTheSkipView() throws Exception {
        TTHost host = new TTHost();
        TextView skip = skip(host);
        new ExpressSplashAd(host.activity, host.container, skip, 0, true, "splash", host.calls, config(14, "887322"));
        run(1000);
        // The express splash puts its ad into an AdNativeSplash as the container's first child and
        // makes the skip view visible.
        assertTrue(host.container.getChildAt(0) instanceof AdNativeSplash);
        assertEquals("TT ad 887322 #1|", shown(host.container));
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Clicking skip dismisses at once, with no run in between.
        skip.performClick();
        assertEquals(list("success", "dismissed"), host.calls);
    }

    @Test
    public void ttNativeSplashShowsTheNativeAdAndCountsDown() throws Exception {
        TTHost host = new TTHost();
        new TTNativeSplash(host.activity, host.container, skip(host), 0, true, "splash", host.calls, config(9, "887323"));
        run(1000);
        AdNativeSplash splash = (AdNativeSplash) host.container.getChildAt(0);
        // Clicking the native splash records clicked, and the 6000 run lets its countdown finish
        // and report dismissed.
        splash.performClick();
        run(6000);
        assertEquals(list("success", "clicked", "dismissed"), host.calls);
    }

    @Test
    public void withoutAppIdEachSplashReportsTheErrorAndThrows() throws Exception {
        TTHost host = new TTHost(false);
        // A null skip view is accepted here, and each constructor still reports error -1 with the
        // empty-app-id message and throws.
        assertNotNull(thrown(() -> new SplashAd(host.activity, host.container, null, 0, true, "splash", host.calls, config(2, "887321"))));
        assertNotNull(thrown(() -> new ExpressSplashAd(host.activity, host.container, null, 0, true, "splash", host.calls, config(14, "887322"))));
        assertNotNull(thrown(() -> new TTNativeSplash(host.activity, host.container, null, 0, true, "splash", host.calls, config(9, "887323"))));
        assertEquals(list("error -1:网盟AppId空", "error -1:网盟AppId空", "error -1:网盟AppId空"), host.calls);
    }

    @Test
    public void onADeadActivityEachSplashReportsTheErrorAndThrows() throws Exception {
        TTHost host = new TTHost();
        // Finishing the activity first makes each constructor report that the activity is not
        // running and throw.
        host.activity.finish();
        assertNotNull(thrown(() -> new SplashAd(host.activity, host.container, null, 0, true, "splash", host.calls, config(2, "887321"))));
        assertNotNull(thrown(() -> new ExpressSplashAd(host.activity, host.container, null, 0, true, "splash", host.calls, config(14, "887322"))));
        assertNotNull(thrown(() -> new TTNativeSplash(host.activity, host.container, null, 0, true, "splash", host.calls, config(9, "887323"))));
        assertEquals(list("error -1:Activity is not running", "error -1:Activity is not running", "error -1:Activity is not running"), host.calls);
    }

    @Test
    public void aLoadErrorReachesTheListenerOnce() throws Exception {
        TTHost host = new TTHost();
        TTAdNative.setLoadError(40001, "no fill");
        new SplashAd(host.activity, host.container, null, 0, true, "splash", host.calls, config(2, "887321"));
        new ExpressSplashAd(host.activity, host.container, null, 0, true, "splash", host.calls, config(14, "887322"));
        new TTNativeSplash(host.activity, host.container, null, 0, true, "splash", host.calls, config(9, "887323"));
        // After a load error no splash adds a view, and each of the three reports the error once
        // within run(10000).
        run(10000);
        assertEquals(0, host.container.getChildCount());
        assertEquals(list("error 40001:no fill", "error 40001:no fill", "error 40001:no fill"), host.calls);
    }
}
