/*
 * Tests the three TT banner classes, TTBanner, TTBannerAd2 and TTBannerAd3, through TTHost, which
 * supplies the activity, container, stored app id, JSON config and a recording listener.
 * TTAdNative.setLoadError forces loads to fail; it is static, so clearLoadError runs after every
 * test to keep a forced error from carrying into the next. Shown content is read with
 * TTHost.shown, which joins visible texts with "|". The number after "#" in the expected titles
 * changes from #1 to #2 once a refresh has put a new ad on screen.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.TTHost.config;
import static com.calvoria.ij.banner.TTHost.list;
import static com.calvoria.ij.banner.TTHost.run;
import static com.calvoria.ij.banner.TTHost.shown;
import static com.calvoria.ij.banner.TTHost.thrown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.calvoria.ij.h.BannerPosition;
import com.calvoria.ij.h.ao.ABanner;
import com.calvoria.ij.v.view.AdNativeBanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTBannerTest {

    @After
    public void clearLoadError() {
        TTHost.clearLoadError();
    }

    @Test
    public void ttBannerShowsTheAdInItsContainer() throws Exception {
        TTHost host = new TTHost();
        // PositionType 0 is the type used for TTBanner throughout these tests.
        new TTBanner(host.activity, host.container, true, "home", host.calls, config(0, "901121895"));
        run(1000);
        assertTrue(host.container.getChildAt(0) instanceof AdNativeBanner);
        // The trailing "|" comes from TTHost.shown, which appends it after each non-empty text.
        assertEquals("TT ad 901121895 #1|", shown(host.container));
        assertEquals(list("success"), host.calls);
    }

    @Test
    public void ttBannerAd2DrawsTheNativeAdInAContainerFoundById() throws Exception {
        TTHost host = new TTHost();
        new TTBannerAd2(host.activity, host.container.getId(), true, "home", host.calls, config(10, "901121896"));
        run(1000);
        AdNativeBanner banner = (AdNativeBanner) host.container.getChildAt(0);
        // Here the title is read straight from the banner's titleView, so no "|" is appended.
        assertEquals("TT ad 901121896 #1", banner.titleView.getText().toString());
        assertEquals(list("success"), host.calls);
    }

    @Test
    public void ttBannerAd3ShowsTheExpressAdInAnOverlay() throws Exception {
        TTHost host = new TTHost();
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        new TTBannerAd3(host.activity, BannerPosition.TOP, 0, true, "home", host.calls, config(3, "901121897"));
        run(1000);
        // Content holds the activity's root plus one overlay, so the overlay is child 1.
        assertEquals(2, content.getChildCount());
        assertEquals("TT ad 901121897 #1|", shown(content.getChildAt(1)));
        assertEquals(list("success"), host.calls);
    }

    @Test
    public void refreshIsClampedTo30To120Seconds() throws Exception {
        TTHost host = new TTHost();
        TTBanner banner = new TTBanner(host.activity, host.container, true, "home", host.calls, config(0, "901121895"));
        run(1000);
        // A request of 10 s acts as 30 s: after 29 more seconds the first ad is still shown, and
        // at 30 s it has been replaced by #2.
        banner.setRefresh(10);
        run(29000);
        assertEquals("TT ad 901121895 #1|", shown(host.container));
        run(1000);
        assertEquals("TT ad 901121895 #2|", shown(host.container));

        // A request of 200 s acts as 120 s: the title reads #1 after 119 s and #2 only once 120 s
        // have passed.
        banner.setRefresh(200);
        run(119000);
        assertEquals("TT ad 901121895 #1|", shown(host.container));
        run(1000);
        assertEquals("TT ad 901121895 #2|", shown(host.container));
    }

    @Test
    public void ttBannerAd2AndAd3RetryAFailedRefreshAndKeepRefreshing() throws Exception {
        TTHost[] hosts = {new TTHost(), new TTHost()};
        ABanner[] banners = {new TTBannerAd2(hosts[0].activity, hosts[0].container, true, "home", hosts[0].calls, config(10, "901121896")),
                new TTBannerAd3(hosts[1].activity, hosts[1].container, true, "home", hosts[1].calls, config(3, "901121897"))};
        run(1000);
        for (ABanner banner : banners) {
            banner.setRefresh(30);
        }
        // The first refresh after this point fails; the following two succeed once the error is
        // cleared.
        TTAdNative.setLoadError(20001, "no ad");
        refresh(35000);
        TTHost.clearLoadError();
        refresh(35000);
        refresh(35000);
        for (TTHost host : hosts) {
            // Three successes come from the first load and the two later refreshes; the failed
            // refresh in between is not reported. One child means each refreshed ad replaces the
            // old view instead of being added beside it.
            assertEquals(list("success", "success", "success"), host.calls);
            assertEquals(1, host.container.getChildCount());
        }
    }

    /** Runs the main looper for the time, letting the refresh's foreground check answer. */
    private static void refresh(long millis) throws Exception {
        // 35 s covers the 30-second interval, the real 500 ms sleep gives the refresh's own thread
        // time to answer, and the last run delivers what it posted.
        run(millis);
        Thread.sleep(500);
        run(1000);
    }

    @Test
    public void anOverlayBannerStaysShownWhenItsRefreshChanges() throws Exception {
        TTHost host = new TTHost();
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        TTBanner banner = new TTBanner(host.activity, BannerPosition.BOTTOM, 0, true, "home", host.calls, config(0, "901121895"));
        run(1000);
        // Changing the refresh led to a second load within a second (a second "success"), yet
        // content still holds only its root and one overlay.
        banner.setRefresh(60);
        run(1000);
        assertEquals(2, content.getChildCount());
        assertEquals("TT ad 901121895 #1|", shown(content.getChildAt(1)));
        assertEquals(list("success", "success"), host.calls);
    }

    @Test
    public void closingAnOverlayBannerRemovesItsContainer() throws Exception {
        TTHost host = new TTHost();
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        TTBanner banner = new TTBanner(host.activity, BannerPosition.BOTTOM, 0, true, "home", host.calls, config(0, "901121895"));
        // Asking for the close button before the load has finished still takes effect on the shown
        // banner.
        banner.setShowClose(true);
        run(1000);
        assertEquals(2, content.getChildCount());
        AdNativeBanner shown = (AdNativeBanner) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        shown.closeButton.performClick();
        // Closing removes the whole overlay from content, not just the banner inside it.
        assertEquals(1, content.getChildCount());
        assertEquals(list("success", "close"), host.calls);
    }

    @Test
    public void aCloseButtonShownLaterClosesEachBanner() throws Exception {
        TTHost[] hosts = {new TTHost(), new TTHost(), new TTHost()};
        ABanner[] banners = {new TTBanner(hosts[0].activity, hosts[0].container, true, "home", hosts[0].calls, config(0, "901121895")),
                new TTBannerAd2(hosts[1].activity, hosts[1].container, true, "home", hosts[1].calls, config(10, "901121896")),
                new TTBannerAd3(hosts[2].activity, hosts[2].container, true, "home", hosts[2].calls, config(3, "901121897"))};
        run(1000);
        for (int i = 0; i < 3; i++) {
            // The close button is requested only after each ad is already shown, and clicking it
            // then closes that banner.
            banners[i].setShowClose(true);
            ((AdNativeBanner) hosts[i].container.getChildAt(0)).closeButton.performClick();
            assertEquals(0, hosts[i].container.getChildCount());
            assertEquals(list("success", "close"), hosts[i].calls);
        }
    }

    @Test
    public void withoutAppIdEachBannerReportsTheErrorAndLoadsNothing() throws Exception {
        // The config still carries "AppID1", but without the stored preference each banner fails,
        // so the app id is read from the preferences.
        TTHost host = new TTHost(false);
        new TTBanner(host.activity, host.container, true, "home", host.calls, config(0, "901121895"));
        new TTBannerAd2(host.activity, host.container, true, "home", host.calls, config(10, "901121896"));
        new TTBannerAd3(host.activity, host.container, true, "home", host.calls, config(3, "901121897"));
        run(1000);
        assertEquals(0, host.container.getChildCount());
        // Each of the three constructions reports the same code -1 error, and no view reaches the
        // container.
        assertEquals(list("error -1:网盟AppId空", "error -1:网盟AppId空", "error -1:网盟AppId空"), host.calls);
    }

    @Test
    public void onADeadActivityEachBannerReportsTheErrorAndThrows() throws Exception {
        TTHost host = new TTHost();
        host.activity.finish();
        // thrown returns the exception, so one test can check that all three constructors throw.
        assertNotNull(thrown(() -> new TTBanner(host.activity, host.container, true, "home", host.calls, config(0, "901121895"))));
        assertNotNull(thrown(() -> new TTBannerAd2(host.activity, host.container, true, "home", host.calls, config(10, "901121896"))));
        assertNotNull(thrown(() -> new TTBannerAd3(host.activity, host.container, true, "home", host.calls, config(3, "901121897"))));
        // Each constructor reports the error to the listener as well as throwing it.
        assertEquals(list("error -1:Activity is not running", "error -1:Activity is not running", "error -1:Activity is not running"), host.calls);
    }

    @Test
    public void aLoadErrorReachesTheListenerOnce() throws Exception {
        TTHost host = new TTHost();
        TTAdNative.setLoadError(20001, "no ad");
        new TTBanner(host.activity, host.container, true, "home", host.calls, config(0, "901121895"));
        new TTBannerAd2(host.activity, host.container, true, "home", host.calls, config(10, "901121896"));
        new TTBannerAd3(host.activity, host.container, true, "home", host.calls, config(3, "901121897"));
        // The 60 s run is twice the config's RefreshTime of 30, yet each banner reports the load
        // error only once.
        run(60000);
        assertEquals(list("error 20001:no ad", "error 20001:no ad", "error 20001:no ad"), host.calls);
    }
}
