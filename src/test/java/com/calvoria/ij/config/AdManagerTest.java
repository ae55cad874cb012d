/*
 * Tests how AdManager chooses a PlatformConfig for an ad type and position from the host's JSON
 * config, and how ConfigList indexes one slot list. Each config entry carries an AdType and a Data
 * object that maps position names to arrays of slots, each with a platform, code, order, weight
 * and app id. The choose methods pick a slot by a counter over the positive weights in slot order.
 * The getOrder methods walk to the next slot for fallback, and pickWeighted picks at random among
 * positive weights.
 */
package com.calvoria.ij.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Builds one slot JSON. AppID1 is app plus the platform number, so tests can check which
     * slot's app id came back.
     */
    static JSONObject slot(int platform, String code, int order, int proportion) throws Exception {
        return new JSONObject().put("AdPlatform", platform).put("PositionCode", code)
                .put("OrderIndex", order).put("Proportion", proportion).put("AppID1", "app" + platform);
    }

    /** Position "p" of each AdType 0..4 holds A (order 1, weight 2) and B (order 2, weight 3). */
    static AdManager manager() throws Exception {
        JSONArray ads = new JSONArray();
        for (int type = 0; type <= 4; type++) {
            // Slots are listed B, A, Z, out of OrderIndex order, so an A-first result shows the
            // manager sorts by OrderIndex; Z has weight 0.
            JSONArray p = new JSONArray().put(slot(2, "B", 2, 3)).put(slot(1, "A", 1, 2)).put(slot(4, "Z", 3, 0));
            ads.put(new JSONObject().put("AdType", type).put("Data", new JSONObject().put("p", p)));
        }
        return new AdManager(ads);
    }

    static String codes(List<PlatformConfig> picks) {
        StringBuilder sb = new StringBuilder();
        for (PlatformConfig c : picks) sb.append(c == null ? "-" : c.getPositionCode());
        return sb.toString();
    }

    @Test
    public void choosesEachTypeByCounterAndWeights() throws Exception {
        AdManager m = manager();
        List<PlatformConfig> banner = new ArrayList<>(), splash = new ArrayList<>(), inter = new ArrayList<>(),
                reward = new ArrayList<>(), rewardNative = new ArrayList<>(), custom = new ArrayList<>();
        // Counts 1 to 6 run once through the total weight 2+3=5 and wrap. Counts 1-2 fall on A
        // (weight 2), 3-5 on B (weight 3), and 6 goes back to A, giving AABBBA for all six choose
        // methods.
        for (int count = 1; count <= 6; count++) {
            banner.add(m.chooseBanner(count, "p"));
            splash.add(m.chooseSplash(count, "p"));
            inter.add(m.chooseInterstitial(count, "p"));
            reward.add(m.chooseReward(count, "p"));
            rewardNative.add(m.chooseRewardNative(count, "p"));
            custom.add(m.chooseNativeCustom(count, "p"));
        }
        for (List<PlatformConfig> picks : Arrays.asList(banner, splash, inter, reward, rewardNative, custom)) {
            assertEquals("AABBBA", codes(picks));
        }
        // Count 3 picked B, whose platform 2 gives the app id app2.
        assertEquals("app2", banner.get(2).getAppId());
    }

    @Test
    public void eachPositionIsAnsweredFromItsOwnSlots() throws Exception {
        JSONArray ads = new JSONArray();
        for (int type = 0; type <= 4; type++) {
            ads.put(new JSONObject().put("AdType", type).put("Data", new JSONObject()
                    .put("feed_top", new JSONArray().put(slot(1, "G", 1, 2)).put(slot(2, "T", 2, 1)))
                    .put("detail", new JSONArray().put(slot(2, "D", 1, 1)))));
        }
        AdManager m = new AdManager(ads);
        // feed_top and detail keep separate slot lists, so asking for detail in between does not
        // change what feed_top answers.
        assertEquals("GDG", codes(Arrays.asList(m.chooseBanner(1, "feed_top"), m.chooseBanner(1, "detail"), m.chooseBanner(1, "feed_top"))));
        assertEquals("GDG", codes(Arrays.asList(m.chooseSplash(1, "feed_top"), m.chooseSplash(1, "detail"), m.chooseSplash(1, "feed_top"))));
        assertEquals("GDG", codes(Arrays.asList(m.chooseInterstitial(1, "feed_top"), m.chooseInterstitial(1, "detail"), m.chooseInterstitial(1, "feed_top"))));
        assertEquals("GDG", codes(Arrays.asList(m.chooseReward(1, "feed_top"), m.chooseReward(1, "detail"), m.chooseReward(1, "feed_top"))));
        assertEquals("GDG", codes(Arrays.asList(m.chooseRewardNative(1, "feed_top"), m.chooseRewardNative(1, "detail"), m.chooseRewardNative(1, "feed_top"))));
        assertEquals("GDG", codes(Arrays.asList(m.chooseNativeCustom(1, "feed_top"), m.chooseNativeCustom(1, "detail"), m.chooseNativeCustom(1, "feed_top"))));
    }

    @Test
    public void choosingFindsNothingForUnknownPositionsNegativeCountsAndZeroWeights() throws Exception {
        AdManager m = manager();
        // An unknown position, a negative count, or a position whose only slot has weight 0 each
        // give null rather than a slot.
        assertNull(m.chooseBanner(1, "none"));
        assertNull(m.chooseSplash(-1, "p"));
        JSONArray zero = new JSONArray().put(new JSONObject().put("AdType", 0)
                .put("Data", new JSONObject().put("q", new JSONArray().put(slot(1, "A", 1, 0)))));
        assertNull(new AdManager(zero).chooseBanner(1, "q"));
    }

    @Test
    public void skipsEntriesWithoutTypeOrData() throws Exception {
        // Each of the five entries fails one check: no AdType, AdType -1, Data that is a string,
        // an empty slot array, or not being an object. None of them leaves anything behind, and a
        // null array is empty as well.
        JSONArray ads = new JSONArray().put(new JSONObject().put("Data", new JSONObject()))
                .put(new JSONObject().put("AdType", -1).put("Data", new JSONObject().put("p", new JSONArray().put(slot(1, "A", 1, 1)))))
                .put(new JSONObject().put("AdType", 0).put("Data", "text"))
                .put(new JSONObject().put("AdType", 1).put("Data", new JSONObject().put("p", new JSONArray())))
                .put("not an object");
        assertTrue(new AdManager(ads).isEmpty());
        assertTrue(new AdManager(null).isEmpty());
    }

    @Test
    public void fallsBackToTheNextConfigInOrderAndWraps() throws Exception {
        AdManager m = manager();
        PlatformConfig a = m.chooseBanner(1, "p");
        // From A the fallback goes to B, then Z, then wraps back to A. Z is reached here even
        // though its weight of 0 keeps it out of choosing.
        PlatformConfig b = m.getBannerOrder("p", a);
        assertEquals("B", b.getPositionCode());
        assertEquals("Z", m.getBannerOrder("p", b).getPositionCode());
        assertEquals("A", m.getBannerOrder("p", m.getBannerOrder("p", b)).getPositionCode());
        // Each ad type has its own getOrder method with the same next-in-order result.
        assertEquals("B", m.getSplashOrder("p", a).getPositionCode());
        assertEquals("B", m.getInterstitialOrder("p", a).getPositionCode());
        assertEquals("B", m.getRewardOrder("p", a).getPositionCode());
        assertEquals("B", m.getRewardNativeOrder("p", a).getPositionCode());
        assertEquals("B", m.getNativeCustomOrder("p", a).getPositionCode());
        // An unknown position has no fallback.
        assertNull(m.getBannerOrder("none", a));
    }

    @Test
    public void fallbackPassesOverARepeatedNeighbour() throws Exception {
        // The first two slots share platform 1 and code A at orders 1 and 2. The fallback from A
        // skips the second A and goes to B, then wraps to A.
        JSONArray p = new JSONArray().put(slot(1, "A", 1, 1)).put(slot(1, "A", 2, 1)).put(slot(2, "B", 3, 1));
        AdManager m = new AdManager(new JSONArray().put(new JSONObject().put("AdType", 0).put("Data", new JSONObject().put("p", p))));
        PlatformConfig a = m.chooseBanner(1, "p");
        assertEquals("B", m.getBannerOrder("p", a).getPositionCode());
        assertEquals("A", m.getBannerOrder("p", m.getBannerOrder("p", a)).getPositionCode());
    }

    @Test
    public void picksOnlyPositiveWeightsAtRandom() throws Exception {
        // An empty config array is enough, as pickWeighted works only on the list it is given.
        AdManager m = new AdManager(new JSONArray());
        List<PlatformConfig> list = Arrays.asList(new PlatformConfig(slot(1, "A", 1, 1)),
                new PlatformConfig(slot(2, "Z", 2, 0)), new PlatformConfig(slot(4, "B", 3, 5)));
        Set<String> seen = new HashSet<>();
        // 200 draws with weights 1, 0 and 5 must hit A and B and never Z. Missing A entirely has
        // the chance (5/6)^200, which is negligible.
        for (int i = 0; i < 200; i++) seen.add(m.pickWeighted(list).getPositionCode());
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), seen);
        // With only Z and B left, B holds the one positive weight and is returned as the same
        // object that is in the list.
        assertSame(list.get(2), m.pickWeighted(list.subList(1, 3)));
        // A null or empty list gives null.
        assertNull(m.pickWeighted(null));
        assertNull(m.pickWeighted(new ArrayList<PlatformConfig>()));
    }

    @Test
    public void configListDropsBadEntriesAndKeysByPlatform() throws Exception {
        // X, Y and W are valid, while the empty-code slot and the slot without AdPlatform are
        // dropped.
        JSONArray data = new JSONArray().put(slot(2, "X", 1, 1)).put(slot(5, "Y", 1, 1)).put(slot(2, "W", 1, 1))
                .put(slot(1, "", 1, 1)).put(new JSONObject().put("PositionCode", "noPlatform"));
        ConfigList list = new ConfigList(data);
        // X and W share platform 2: getFirst answers W, the later one, yet getByIndex keeps both,
        // with X at 0 and W at 2.
        assertEquals("W", list.getFirst().getPositionCode());
        assertEquals("Y", list.getById(5).getPositionCode());
        // Platform 1's only slot had an empty code, so nothing is kept for it.
        assertNull(list.getById(1));
        assertEquals("X", list.getByIndex(0).getPositionCode());
        assertEquals("W", list.getByIndex(2).getPositionCode());
        // Indexes outside 0..2 of the three kept slots give null.
        assertNull(list.getByIndex(3));
        assertNull(list.getByIndex(-1));
        // A null array or an empty one yields no slots and no first slot.
        assertTrue(new ConfigList(null).isEmpty());
        assertNull(new ConfigList(new JSONArray()).getFirst());
    }
}
