/*
 * Drives the three TT reward ad classes through load, show and reward on a TTHost activity, and
 * checks the listener's recorded calls after advancing with run. RewardVideoAd loads and shows on
 * construction, while RewardVideoNative and FullScreenRewardNative wait for loadAd and then
 * showAd. assertLoadsShowsAndRewards holds the sequence both native ads share. Load errors and the
 * reward-verify flag are set statically, so each test resets them when it ends.
 */
package com.calvoria.ij.banner;

import static com.calvoria.ij.banner.TTHost.config;
import static com.calvoria.ij.banner.TTHost.list;
import static com.calvoria.ij.banner.TTHost.run;
import static com.calvoria.ij.banner.TTHost.thrown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.calvoria.ij.h.ao.ARewardNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTRewardTest {

    /**
     * Both settings are static, so without this reset a load error or a false reward-verify flag
     * would leak into every later test.
     */
    @After
    public void clearLoadError() {
        TTHost.clearLoadError();
        TTRewardVideoAd.setRewardVerify(true);
    }

    @Test
    public void rewardVideoAdPlaysOnLoadAndRewardsOnCompletion() throws Exception {
        TTHost host = new TTHost();
        // The true flag makes the ad load and show by itself: within run(1000) the listener hears
        // success, reward and close without any showAd call.
        RewardVideoAd ad = new RewardVideoAd(host.activity, true, "coins", host.calls, config(8, "945101"));
        run(1000);
        assertEquals(list("success", "reward", "close"), host.calls);
        // The shown ad is used up, so showAd refuses until loadAd(false) loads a fresh one without
        // showing it.
        assertFalse(ad.showAd());
        ad.loadAd(false);
        run(1000);
        // The fresh ad expires about thirty minutes after loading: left must lie above 1,740,000
        // ms and at most 1,800,000 ms.
        long left = ad.getExpireTimestamp().getTime() - System.currentTimeMillis();
        assertTrue(left > 29 * 60 * 1000 && left <= 30 * 60 * 1000);
        assertTrue(ad.showAd());
        // A second show of the same load is refused.
        assertFalse(ad.showAd());
    }

    /** Loads, shows and checks the reward of a native reward ad. */
    private static void assertLoadsShowsAndRewards(TTHost host, ARewardNative ad) {
        // Before loadAd there is nothing to show and no expiry. After one load the ad shows once,
        // the calls come in order, and a second showAd fails.
        assertFalse(ad.showAd());
        assertNull(ad.getExpireTimestamp());
        ad.loadAd();
        run(1000);
        assertNotNull(ad.getExpireTimestamp());
        assertTrue(ad.showAd());
        run(1000);
        assertEquals(list("success", "reward", "close"), host.calls);
        assertFalse(ad.showAd());
    }

    @Test
    public void rewardVideoNativeLoadsThenShowsAndRewards() throws Exception {
        TTHost host = new TTHost();
        assertLoadsShowsAndRewards(host, new RewardVideoNative(host.activity, "coins", host.calls, config(8, "945102")));
    }

    @Test
    public void rewardVideoNativeGivesNoUnverifiedReward() throws Exception {
        TTHost host = new TTHost();
        // With the reward check turned off, the listener gets success and close but no reward.
        TTRewardVideoAd.setRewardVerify(false);
        ARewardNative ad = new RewardVideoNative(host.activity, "coins", host.calls, config(8, "945102"));
        ad.loadAd();
        run(1000);
        assertTrue(ad.showAd());
        run(1000);
        assertEquals(list("success", "close"), host.calls);
    }

    @Test
    public void fullScreenRewardNativeLoadsThenShowsAndRewards() throws Exception {
        TTHost host = new TTHost();
        assertLoadsShowsAndRewards(host, new FullScreenRewardNative(host.activity, "coins", host.calls, config(4, "945103")));
    }

    @Test
    public void fullScreenRewardNativeShownFromOnSuccessRewardsAndCloses() throws Exception {
        TTHost host = new TTHost();
        // A one-element array lets the anonymous Calls reach the ad, which is only built after it.
        // Showing from inside onSuccess must already work, since the recorded text says shown
        // true.
        ARewardNative[] ad = new ARewardNative[1];
        TTHost.Calls calls = new TTHost.Calls() {
            @Override
            public void onSuccess() {
                add("success, shown " + ad[0].showAd());
            }
        };
        ad[0] = new FullScreenRewardNative(host.activity, "coins", calls, config(4, "945103"));
        ad[0].loadAd();
        run(1000);
        assertEquals(list("success, shown true", "reward", "close"), calls);
    }

    @Test
    public void withoutAppIdRewardVideoAdReportsTheErrorAndThrows() throws Exception {
        // TTHost(false) gives a host without an app id, and the constructor both reports error -1
        // with the empty-app-id message and throws.
        TTHost host = new TTHost(false);
        assertNotNull(thrown(() -> new RewardVideoAd(host.activity, true, "coins", host.calls, config(8, "945101"))));
        assertEquals(list("error -1:网盟AppId空"), host.calls);
    }

    @Test
    public void onADeadActivityEachRewardReportsTheErrorAndThrows() throws Exception {
        TTHost host = new TTHost();
        // Once the activity is finished, each of the three constructors reports error -1, Activity
        // is not running, and throws, giving one call per ad.
        host.activity.finish();
        assertNotNull(thrown(() -> new RewardVideoAd(host.activity, true, "coins", host.calls, config(8, "945101"))));
        assertNotNull(thrown(() -> new RewardVideoNative(host.activity, "coins", host.calls, config(8, "945102"))));
        assertNotNull(thrown(() -> new FullScreenRewardNative(host.activity, "coins", host.calls, config(4, "945103"))));
        assertEquals(list("error -1:Activity is not running", "error -1:Activity is not running", "error -1:Activity is not running"), host.calls);
    }

    @Test
    public void aLoadErrorReachesTheListenerOnceAfterTheRetries() throws Exception {
        TTHost host = new TTHost();
        TTAdNative.setLoadError(40001, "no fill");
        // RewardVideoAd passes the load error on within the first run(1000), exactly once.
        new RewardVideoAd(host.activity, true, "coins", host.calls, config(8, "945101"));
        run(1000);
        assertEquals(list("error 40001:no fill"), host.calls);
        host.calls.clear();

        ARewardNative video = new RewardVideoNative(host.activity, "coins", host.calls, config(8, "945102"));
        ARewardNative fullScreen = new FullScreenRewardNative(host.activity, "coins", host.calls, config(4, "945103"));
        video.loadAd();
        fullScreen.loadAd();
        // The native ads retry first: nothing arrives within 39000, each reports once by 41000,
        // and another 60000 adds no further error, so two calls remain.
        run(39000);
        assertEquals(list(), host.calls);
        run(2000);
        assertEquals(list("error 40001:no fill", "error 40001:no fill"), host.calls);
        run(60000);
        assertEquals(2, host.calls.size());
    }
}
