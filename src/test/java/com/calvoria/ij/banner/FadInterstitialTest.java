/*
 * Robolectric tests for FadInterstitial, the platform 4 interstitial. With auto show on, a load
 * shows a native ad card in a dialog once the main looper idles, and the card's close control
 * dismisses the dialog and calls onClose. The tests check the order of listener events, that
 * loadAd loads and shows again, that closeAd dismisses, that a second show moves the card into a
 * new dialog, and that an empty position code ends in onError with no dialog. The app id is stored
 * under APPID4, the key ADShow.getAppId maps platform 4 to.
 */
package com.calvoria.ij.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.calvoria.ij.config.PlatformConfig;
import com.calvoria.ij.h.ADError;
import com.calvoria.ij.h.ADListener;
import com.calvoria.ij.v.view.AdNative2Image2Text;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FadInterstitialTest {
    private Activity activity;
    /**
     * Listener calls written down as strings, in the order they arrive, so each test can compare
     * the whole sequence.
     */
    private final List<String> events = new ArrayList<>();

    private final ADListener listener = new ADListener() {
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onError(ADError error) { events.add("error"); }
        @Override public void onClose() { events.add("close"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host app's FAD app id; the slot has none of its own.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("APPID4", "fad-app").commit();
    }

    private FadInterstitial load(String positionCode) throws Exception {
        // Slot of platform 4 and type 12; the first test expects the card title to name this code,
        // as in "FAD ad int-1 #0".
        PlatformConfig slot = new PlatformConfig(new JSONObject()
                .put("AdPlatform", 4).put("PositionType", 12).put("PositionCode", positionCode));
        FadInterstitial ad = new FadInterstitial(activity, true, "home", listener, slot);
        // Runs the main-looper tasks due within the next 100 ms, so the load's callbacks and
        // dialog already exist when this helper returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ad;
    }

    /**
     * Walks from the dialog's content frame to the ad's wrapper view, then to its first child,
     * which is the card.
     */
    private static AdNative2Image2Text card(Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return (AdNative2Image2Text) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void showsNativeAdInDialogAndCloseEndsIt() throws Exception {
        FadInterstitial ad = load("int-1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AdNative2Image2Text card = card(dialog);
        assertEquals("FAD ad int-1 #0", card.titleView.getText().toString());
        // The card's last child is its close control; clicking it dismisses the dialog and adds
        // close after success.
        card.getChildAt(card.getChildCount() - 1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("success", "close"), events);

        // A second load on the same object, with auto show still on, opens a new dialog. closeAd
        // dismisses that dialog without adding a close event, so the list ends with the second
        // success.
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ad.closeAd();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("success", "close", "success"), events);
    }

    @Test
    public void aSecondShowMovesTheAdIntoANewDialog() throws Exception {
        FadInterstitial ad = load("int-1");
        // show after the auto show puts the same ad into a newer dialog that is showing, and the
        // title is unchanged.
        ad.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("FAD ad int-1 #0", card(dialog).titleView.getText().toString());
    }

    @Test
    public void emptySlotIdReachesOnError() throws Exception {
        // An empty position code fails the load: the only event is error and no dialog is ever
        // created.
        load("");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("error"), events);
    }
}
