/*
 * Exercises DeviceInfo and ScreenUtil on a Robolectric device whose screen comes from resource
 * qualifiers and whose network, telephony and manifest meta-data are set through shadows. The
 * first test covers the Wi-Fi type, the JSON field that carries it, dp/px conversion, meta-data
 * lookup and screen size, including a fallback when resources fail. The second test walks through
 * the mobile network classes, then the disconnected and no-network cases. Each assertion reads
 * state that was set just before it, so the statements within a test must stay in order.
 */
package com.calvoria.ij.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /**
     * Builds a connected, available NetworkInfo of the given connectivity type with subtype 0. The
     * mobile cases below change the telephony network type, not this subtype.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * xhdpi has a density factor of 2, so a 360x640 dp screen is 720x1280 px, the sizes asserted
     * below.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tellsNetworkDensityMetaDataAndScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals(DeviceInfo.NETWORK_WIFI, DeviceInfo.getNetworkType(app));
        // The JSON built for the device carries the same network value under the "net" key.
        assertEquals(DeviceInfo.NETWORK_WIFI, DeviceInfo.buildDeviceJson(app).getString("net"));

        // At density 2, 50 dp is 100 px, and 100 px converts back to 50 dp.
        assertEquals(100, DeviceInfo.dpToPx(app, 50));
        assertEquals(50, DeviceInfo.pxToDp(app, 100));

        // A manifest with no meta-data at all: the platform gives no bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // With no meta-data bundle at all, the lookup returns null rather than throwing.
        assertNull(DeviceInfo.getMetaData(app, "CHANNEL"));
        Bundle meta = new Bundle();
        meta.putString("CHANNEL", "store");
        // Once a bundle exists, a present key returns its string and an absent key returns null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("store", DeviceInfo.getMetaData(app, "CHANNEL"));
        assertNull(DeviceInfo.getMetaData(app, "NONE"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity's screen matches the qualifier sizes in pixels.
        assertEquals(720, ScreenUtil.getScreenWidth(activity));
        assertEquals(1280, ScreenUtil.getScreenHeight(activity));
        // Measuring fails: the height falls back to the window's height.
        BrokenActivity broken = Robolectric.buildActivity(BrokenActivity.class).setup().get();
        // broken is set only after setup, so the activity can still be created. From here on,
        // every getResources call throws.
        broken.broken = true;
        // The expected value comes from getWindowHeight on the same activity, so the check holds
        // whatever that height is.
        assertEquals(ScreenUtil.getWindowHeight(broken), ScreenUtil.getScreenHeight(broken));
    }

    /**
     * An activity whose getResources can be made to throw on demand, to drive ScreenUtil down its
     * failure path.
     */
    public static class BrokenActivity extends Activity {
        boolean broken;

        @Override
        public Resources getResources() {
            if (broken) throw new IllegalStateException("no resources");
            return super.getResources();
        }
    }

    @Test
    public void classesMobileNetworksAndNoNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Mobile connectivity is set once and only the telephony network type changes: LTE, EDGE
        // and HSPA each give a different generation constant.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(DeviceInfo.NETWORK_4G, DeviceInfo.getNetworkType(app));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(DeviceInfo.NETWORK_2G, DeviceInfo.getNetworkType(app));
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(DeviceInfo.NETWORK_3G, DeviceInfo.getNetworkType(app));
        // A disconnected Wi-Fi network is reported as unknown rather than Wi-Fi, so the type alone
        // does not decide the result.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals(DeviceInfo.NETWORK_UNKNOWN, DeviceInfo.getNetworkType(app));
        // Having no active network at all also gives unknown, rather than a failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(DeviceInfo.NETWORK_UNKNOWN, DeviceInfo.getNetworkType(app));
    }
}
