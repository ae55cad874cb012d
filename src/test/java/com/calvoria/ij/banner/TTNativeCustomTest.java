/*
 * Tests the custom native classes NativeCustomTT and NativeCustomTT2, which show several TT ads at
 * once. Views are inspected through TTHost.shown and TTHost.find, and listener calls through
 * Calls. As in the other TT tests, the forced load error set on TTAdNative is static and is
 * cleared after every test. Each ad view shows its numbered title, so the order of the ads on
 * screen can be checked.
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

import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.calvoria.ij.v.view.AdNative1Image2Text;
import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.calvoria.ij.v.view.AdNative3Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTNativeCustomTest {

    @After
    public void clearLoadError() {
        TTHost.clearLoadError();
    }

    @Test
    public void nativeCustomTTShowsTheExpressAdsAndClosingTheLastEmptiesTheContainer() throws Exception {
        TTHost host = new TTHost();
        // This call takes a given container, and two ads are expected to appear in it.
        new NativeCustomTT(host.activity, -1, -2, host.container, true, true, 2, "feed", host.calls, config(13, "945201"));
        run(1000);
        // Each ad shows its title followed by a "╳" close view.
        assertEquals("TT ad 945201 #1|╳|TT ad 945201 #2|╳|", shown(host.container));
        // find returns the first "╳" in depth-first order, which belongs to ad #1.
        find(host.container, "╳").performClick();
        assertEquals("TT ad 945201 #2|╳|", shown(host.container));
        find(host.container, "╳").performClick();
        // Closing the last remaining ad removes every view from the container.
        assertEquals(0, host.container.getChildCount());
        // Both closes report index 0: first ad #1 is closed at the front, and then ad #2 is closed
        // after it has moved to the front.
        assertEquals(list("success", "close 0", "close 0"), host.calls);
    }

    @Test
    public void nativeCustomTT2DrawsEachImageModeAtAMargin() throws Exception {
        TTHost host = new TTHost();
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        new NativeCustomTT2(host.activity, -1, -2, 0, 100, true, false, 3, "feed", host.calls, config(5, "945202"));
        run(1000);
        // The ad views sit three levels inside the overlay, which is child 1 of content: the
        // overlay's first child, then that child's first child.
        ViewGroup ads = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).getChildAt(0);
        assertEquals(AdNative2Image2Text.class, ads.getChildAt(0).getClass());
        assertEquals(AdNative1Image2Text.class, ads.getChildAt(1).getClass());
        // The three ads use different view classes in the order two images, one image, three
        // images.
        assertEquals(AdNative3Image.class, ads.getChildAt(2).getClass());
        for (int i = 0; i < 3; i++) {
            // The ads keep their load order, so child i shows ad number i + 1.
            assertTrue(shown(ads.getChildAt(i)).contains("TT ad 945202 #" + (i + 1) + "|"));
        }
        assertEquals(list("success"), host.calls);
    }

    @Test
    public void withoutAppIdEachNativeCustomReportsTheErrorAndLoadsNothing() throws Exception {
        TTHost host = new TTHost(false);
        new NativeCustomTT(host.activity, -1, -2, host.container, true, true, 2, "feed", host.calls, config(13, "945201"));
        // Here NativeCustomTT2 is built with the container-taking constructor instead of the one
        // used in the test above.
        new NativeCustomTT2(host.activity, -1, -2, host.container, true, true, 2, "feed", host.calls, config(5, "945202"));
        run(1000);
        assertEquals(0, host.container.getChildCount());
        assertEquals(list("error -1:网盟AppId空", "error -1:网盟AppId空"), host.calls);
    }

    @Test
    public void withoutAnActivityEachNativeCustomReportsTheErrorAndThrows() throws Exception {
        TTHost host = new TTHost();
        // A null activity makes each constructor report the error and then throw.
        assertNotNull(thrown(() -> new NativeCustomTT(null, -1, -2, host.container, true, true, 2, "feed", host.calls, config(13, "945201"))));
        assertNotNull(thrown(() -> new NativeCustomTT2(null, -1, -2, host.container, true, true, 2, "feed", host.calls, config(5, "945202"))));
        assertEquals(list("error -1:Activity不能为null", "error -1:Activity不能为null"), host.calls);
    }

    @Test
    public void aLoadErrorReachesTheListenerOnce() throws Exception {
        TTHost host = new TTHost();
        TTAdNative.setLoadError(40001, "no fill");
        new NativeCustomTT(host.activity, -1, -2, host.container, true, true, 2, "feed", host.calls, config(13, "945201"));
        new NativeCustomTT2(host.activity, -1, -2, host.container, true, true, 2, "feed", host.calls, config(5, "945202"));
        run(10000);
        // With the forced load error, nothing is added to the container, and each class reports
        // its error once during the 10 s run.
        assertEquals(0, host.container.getChildCount());
        assertEquals(list("error 40001:no fill", "error 40001:no fill"), host.calls);
    }
}
