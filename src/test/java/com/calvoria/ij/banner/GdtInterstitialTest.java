/*
 * Robolectric tests for the three GDT interstitials against the test AdServer, whose static NO_AD
 * set lists code ids that fail to load. ExpressInterstitial with auto show opens its express view
 * in a dialog after loading, NativeInterstitial without auto show waits for show, and
 * UnifiedInterstitial pops up a dialog whose text names its id. Every test reads events from one
 * Heard and dialogs through ShadowDialog. The last test covers failed loads, closeAd on a pending
 * load, and construction on a finishing activity.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.GdtHost.content;
import static com.calvoria.ij.banner.GdtHost.idleFor;
import static com.calvoria.ij.banner.GdtHost.slot;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoria.ij.v.view.AdNative2Image2Text;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * ExpressInterstitial, NativeInterstitial and UnifiedInterstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class GdtInterstitialTest {
    private Activity activity;
    private final GdtHost.Heard heard = new GdtHost.Heard();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // NO_AD is static, so a failing id left in it would make loads in later tests fail too.
        AdServer.NO_AD.clear();
    }

    @Test
    public void expressInterstitialShowsItselfInADialogAndClosesByItsCloseButton() throws Exception {
        // Type 11 with auto show on: the dialog opens as soon as the load completes.
        new ExpressInterstitial(activity, true, "t", heard, slot("i1", 11));
        idleFor(100);
        assertEquals(asList("success"), heard.events);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        NativeExpressADView view = (NativeExpressADView) ((ViewGroup) content(dialog)).getChildAt(0);
        // The express view's last child is its close control; clicking it gives close and
        // dismisses the dialog.
        view.getChildAt(view.getChildCount() - 1).performClick();
        assertEquals(asList("success", "close"), heard.events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nativeInterstitialShowsOnAskingAndClosesByItsCloseButton() throws Exception {
        NativeInterstitial ad = new NativeInterstitial(activity, false, "t", heard, slot("i2", 12));
        idleFor(100);
        assertEquals(asList("success"), heard.events);
        // Auto show is off, so no dialog exists until show is called.
        assertNull(ShadowDialog.getLatestDialog());
        ad.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup ad2 = (ViewGroup) ((ViewGroup) content(dialog)).getChildAt(0);
        assertEquals("i2 ad 0", ((AdNative2Image2Text) ad2.getChildAt(0)).titleView.getText().toString());
        // In the wrapper, child 0 is the card and child 1 is the close control.
        ad2.getChildAt(1).performClick();
        assertEquals(asList("success", "close"), heard.events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSecondShowMovesTheAdIntoANewDialog() throws Exception {
        ExpressInterstitial express = new ExpressInterstitial(activity, true, "t", heard, slot("i1", 11));
        idleFor(100);
        express.show();
        assertTrue(((ViewGroup) content(ShadowDialog.getLatestDialog())).getChildAt(0) instanceof NativeExpressADView);
        NativeInterstitial nativeAd = new NativeInterstitial(activity, false, "t", heard, slot("i2", 12));
        idleFor(100);
        nativeAd.show();
        // show twice in a row must still leave one showing dialog holding the card; a view can
        // have only one parent, so the card has to leave the earlier dialog before the newer one
        // takes it.
        nativeAd.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((ViewGroup) ((ViewGroup) content(dialog)).getChildAt(0)).getChildAt(0) instanceof AdNative2Image2Text);
    }

    @Test
    public void unifiedInterstitialPopsUpAndTellsItsClose() throws Exception {
        UnifiedInterstitial ad = new UnifiedInterstitial(activity, true, "t", heard, slot("i3", 1));
        idleFor(100);
        assertEquals(asList("success"), heard.events);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("popup: i3", ((TextView) content(dialog)).getText().toString());
        // Cancelling the popup reports close once the looper runs; a later show reuses that same
        // dialog instead of making a new one.
        dialog.cancel();
        idleFor(0);
        assertEquals(asList("success", "close"), heard.events);
        ad.show();
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void interstitialsReportFailedLoadsAndCloseAdDropsAPendingLoad() throws Exception {
        // i1 is on NO_AD and the next two slots have empty ids, so three errors follow; the fourth
        // ad is closed before its load finishes and reports nothing.
        AdServer.NO_AD.add("i1");
        new ExpressInterstitial(activity, true, "t", heard, slot("i1", 11));
        new NativeInterstitial(activity, true, "t", heard, slot("", 12));
        new UnifiedInterstitial(activity, true, "t", heard, slot("", 1));
        new ExpressInterstitial(activity, true, "t", heard, slot("i4", 11)).closeAd();
        idleFor(100);
        assertEquals(asList("error", "error", "error"), heard.events);
        assertNull(ShadowDialog.getLatestDialog());
        // Once the activity is finishing, constructing a UnifiedInterstitial throws, yet one more
        // event still reaches the listener, making four.
        activity.finish();
        try {
            new UnifiedInterstitial(activity, true, "t", heard, slot("i3", 1));
            fail();
        } catch (Exception expected) {
        }
        assertEquals(4, heard.events.size());
    }
}
