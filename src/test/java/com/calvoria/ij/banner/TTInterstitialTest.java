/*
 * Tests three TT interstitial classes, InterstitialInteractionTT, InterstitialNativeTT and
 * TTInterstitialAd, each of which puts its ad in a Dialog. Robolectric's
 * ShadowDialog.getLatestDialog returns the most recently shown dialog. assertShownThenClosed reads
 * that dialog's decor view with TTHost.shown, clicks the "╳" view found with TTHost.find, and
 * checks that the dialog closed and the listener heard "success" and then "close". The error tests
 * check that no dialog was ever created.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.TTHost.config;
import static com.calvoria.ij.banner.TTHost.find;
import static com.calvoria.ij.banner.TTHost.list;
import static com.calvoria.ij.banner.TTHost.run;
import static com.calvoria.ij.banner.TTHost.shown;
import static com.calvoria.ij.banner.TTHost.thrown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bytedance.sdk.openadsdk.TTAdNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TTInterstitialTest {

    @After
    public void clearLoadError() {
        TTHost.clearLoadError();
    }

    /** Checks the shown dialog holds the ad, closes it by its "╳" and checks the listener. */
    private static void assertShownThenClosed(TTHost host, String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Matching the title together with its "|" keeps "#1" from also matching a longer number
        // such as "#10|".
        assertTrue(shown(dialog.getWindow().getDecorView()).contains(title + "|"));
        // find returns null when there is no "╳", so this click would then fail with a
        // NullPointerException.
        find(dialog.getWindow().getDecorView(), "╳").performClick();
        // Running the looper lets a dismissal posted by the click finish before isShowing is
        // checked.
        run(1000);
        assertFalse(dialog.isShowing());
        assertEquals(list("success", "close"), host.calls);
    }

    @Test
    public void interstitialInteractionTTShowsTheAdAndClosesOnDismiss() throws Exception {
        TTHost host = new TTHost();
        // The test never calls show(), so the dialog appears after the load without it.
        new InterstitialInteractionTT(host.activity, true, "pause", host.calls, config(7, "945001"));
        run(1000);
        assertShownThenClosed(host, "TT ad 945001 #1");
    }

    @Test
    public void interstitialNativeTTShowsTheNativeAdInADialog() throws Exception {
        TTHost host = new TTHost();
        new InterstitialNativeTT(host.activity, true, "pause", host.calls, config(12, "945002"));
        run(1000);
        assertShownThenClosed(host, "TT ad 945002 #1");
    }

    @Test
    public void ttInterstitialAdShowsTheExpressAdInADialog() throws Exception {
        TTHost host = new TTHost();
        new TTInterstitialAd(host.activity, true, "pause", host.calls, config(11, "945003"));
        run(1000);
        assertShownThenClosed(host, "TT ad 945003 #1");
    }

    @Test
    public void aSecondShowMovesTheAdIntoANewDialog() throws Exception {
        TTHost host = new TTHost();
        InterstitialNativeTT nativeAd = new InterstitialNativeTT(host.activity, true, "pause", host.calls, config(12, "945002"));
        run(1000);
        // A second show() puts the same ad into a new dialog, which becomes the latest one.
        nativeAd.show();
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("TT ad 945002 #1|"));
        TTInterstitialAd expressAd = new TTInterstitialAd(host.activity, true, "pause", host.calls, config(11, "945003"));
        run(1000);
        // The second ad's text is found in the newest dialog, so the two ads do not share one
        // dialog.
        expressAd.show();
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("TT ad 945003 #1|"));
    }

    @Test
    public void withoutAppIdEachInterstitialReportsTheErrorAndLoadsNothing() throws Exception {
        TTHost host = new TTHost(false);
        new InterstitialInteractionTT(host.activity, true, "pause", host.calls, config(7, "945001"));
        new InterstitialNativeTT(host.activity, true, "pause", host.calls, config(12, "945002"));
        new TTInterstitialAd(host.activity, true, "pause", host.calls, config(11, "945003"));
        run(1000);
        // A null latest dialog means no dialog was shown at all in this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(list("error -1:网盟AppId空", "error -1:网盟AppId空", "error -1:网盟AppId空"), host.calls);
    }

    @Test
    public void onADeadActivityEachInterstitialReportsTheErrorAndThrows() throws Exception {
        TTHost host = new TTHost();
        host.activity.finish();
        assertNotNull(thrown(() -> new InterstitialInteractionTT(host.activity, true, "pause", host.calls, config(7, "945001"))));
        assertNotNull(thrown(() -> new InterstitialNativeTT(host.activity, true, "pause", host.calls, config(12, "945002"))));
        assertNotNull(thrown(() -> new TTInterstitialAd(host.activity, true, "pause", host.calls, config(11, "945003"))));
        // Each constructor both throws and reports the same error to the listener.
        assertEquals(list("error -1:Activity is not running", "error -1:Activity is not running", "error -1:Activity is not running"), host.calls);
    }

    @Test
    public void aLoadErrorReachesTheListenerOnce() throws Exception {
        TTHost host = new TTHost();
        TTAdNative.setLoadError(40001, "no fill");
        new InterstitialInteractionTT(host.activity, true, "pause", host.calls, config(7, "945001"));
        new InterstitialNativeTT(host.activity, true, "pause", host.calls, config(12, "945002"));
        new TTInterstitialAd(host.activity, true, "pause", host.calls, config(11, "945003"));
        // Ten seconds give any retry time to run; still, each class reports the forced error once
        // and shows no dialog.
        run(10000);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(list("error 40001:no fill", "error 40001:no fill", "error 40001:no fill"), host.calls);
    }
}
