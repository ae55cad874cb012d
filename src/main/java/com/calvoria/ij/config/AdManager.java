/*
 * Parses a JSON array of ad entries into one ConfigGroups per AdType and picks PlatformConfig
 * objects from them for a position in two ways. The choose methods lay a position's configs over
 * weighted slots 1..total in orderIndex order and take the slot for a running count, caching the
 * slots of the last position asked per method. The get...Order methods lazily build and cache, per
 * position, a ring that maps each platform&positionCode key to the next config. Banner, splash,
 * interstitial, reward and native custom read groups 0 to 4 in that order; reward native also
 * reads group 3. pickWeighted draws at random by proportion.
 */
package com.calvoria.ij.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.calvoria.ij.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * groups is filled only by the constructor; the slot caches are cleared and refilled by their
 * choose methods, while the order caches only ever gain entries.
 */
public class AdManager {
    /**
     * AdType from the input array to its parsed, non-empty group.
     */
    private Map<Integer, ConfigGroups> groups = new HashMap();

    /**
     * Slot caches, one per choose method: slot number 1..total to the config that owns that slot,
     * valid for the position stored in the matching field below.
     */
    private Map<Integer, PlatformConfig> bannerWeights = new HashMap();
    private Map<Integer, PlatformConfig> interstitialWeights = new HashMap();
    private Map<Integer, PlatformConfig> rewardWeights = new HashMap();
    private Map<Integer, PlatformConfig> rewardNativeWeights = new HashMap();
    private Map<Integer, PlatformConfig> splashWeights = new HashMap();
    private Map<Integer, PlatformConfig> nativeCustomWeights = new HashMap();

    /**
     * The position each slot cache was built for; another position rebuilds it.
     */
    private String bannerPosition;
    private String interstitialPosition;
    private String rewardPosition;
    private String rewardNativePosition;
    private String splashPosition;
    private String nativeCustomPosition;

    /**
     * Order caches, one per get...Order method: positionId to the ring from the matching build
     * method, kept for the life of the manager; a position with no configs is stored with a null
     * ring and not rebuilt.
     */
    private Map<String, Map<String, PlatformConfig>> bannerOrders = new HashMap();
    private Map<String, Map<String, PlatformConfig>> interstitialOrders = new HashMap();
    private Map<String, Map<String, PlatformConfig>> rewardOrders = new HashMap();
    private Map<String, Map<String, PlatformConfig>> rewardNativeOrders = new HashMap();
    private Map<String, Map<String, PlatformConfig>> splashOrders = new HashMap();
    private Map<String, Map<String, PlatformConfig>> nativeCustomOrders = new HashMap();

    /**
     * A null or empty array leaves the manager empty, so isEmpty returns true and every choose
     * method returns null.
     */
    public AdManager(JSONArray ads) {
        if (ads != null && ads.length() > 0) {
            ConfigGroups cg = null;
            JSONObject jo = null;
            JSONObject dataJson = null;
            int adType = -1;
            for (int i = 0; i < ads.length(); i++) {
                jo = ads.optJSONObject(i);
                // has() skips entries lacking either key; the opt calls below also turn a
                // non-numeric AdType into -1 and a non-object Data into null, which are skipped
                // too.
                if (jo == null || !jo.has("AdType") || !jo.has("Data"))
                    continue;
                adType = jo.optInt("AdType", -1);
                dataJson = jo.optJSONObject("Data");
                if (adType == -1 || dataJson == null)
                    continue;

                cg = new ConfigGroups(dataJson);
                // Empty groups are not stored, so getGroup returns null for that AdType; a later
                // entry with the same AdType replaces an earlier stored group.
                if (!cg.isEmpty()) {
                    this.groups.put(adType, cg);
                }
            }
        }
    }

    /**
     * True when no entry of the input array produced a non-empty group.
     */
    public boolean isEmpty() {
        return groups.isEmpty();
    }

    /**
     * Returns null for an AdType with no stored group.
     */
    public ConfigGroups getGroup(int type) {
        return groups.get(type);
    }
    /*
     * 只选择一个广告平台,不需要依次匹配
     */
    public synchronized PlatformConfig chooseBanner(int count, String positionId) {
        // Maps a running count to a config by weight, so successive counts cycle through the
        // configs in orderIndex order, each repeated proportion times. With proportions A=2 and
        // B=3, counts 1 to 5 give A, A, B, B, B and count 6 starts again at A. Returns null when
        // group 0, the position's list or a positive total is missing.
        int total = 0;
        List<PlatformConfig> list = new ArrayList();
        ConfigGroups cg = getGroup(0);
        // Without group 0 the list stays empty and total stays 0; a null list from getGroup also
        // leaves total 0, so both cases return null before the sort would dereference the list.
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list != null) {
            for (PlatformConfig p : list) {
                total += p.getProportion();
            }
        }

        if (total == 0) {
            Logger.error("ad", "banner\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(""));
            return null;
        }

        // With total 5, count 7 gives current 2, and count 10 gives 0, which maps to slot 5, so
        // slots run 1..total. A negative count leaves a negative remainder that no slot holds, so
        // the cache is rebuilt and null is returned.
        int current = count % total;
        int slot = current == 0 ? total : current;
        // The slot cache is cleared and refilled when the requested slot is missing or when it was
        // built for another position.
        if (bannerWeights.isEmpty() || !bannerWeights.containsKey(slot) || !positionId.equals(bannerPosition)) {
            bannerWeights.clear();
            bannerPosition = positionId;
            // Sorts the list from getGroup in place, ascending by orderIndex, which decides which
            // config owns the lowest slots.
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                        return 1;
                    }
                    return -1;
                }
            });
            // 按权重把每个配置展开到连续的槽位 1..total
            for (int i = 0; i < list.size(); i++) {
                PlatformConfig p = list.get(i);
                if (p == null || p.getProportion() <= 0)
                    continue;
                // len is the number of slots filled so far, so after A=2 fills slots 1 and 2, B=3
                // gets 2+1, 2+2 and 2+3.
                int len = bannerWeights.size();
                for (int j = 1; j <= p.getProportion(); j++) {
                    bannerWeights.put(j + len, p);
                }
            }

            Logger.debug("ad", "banner platform weight:" + bannerWeights);
            // The slot can still be missing after a rebuild, as with a negative count; that case
            // logs and returns null, and the rebuilt slots stay cached for the next call.
            if (!bannerWeights.isEmpty() && bannerWeights.containsKey(slot)) {
                return bannerWeights.get(slot);
            }

            Logger.error("ad", "banner\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(positionId));
            return null;
        } else {
            return bannerWeights.get(slot);
        }
    }

    /**
     * Builds the successor ring for a banner position from group 0, sorted by orderIndex as in
     * chooseBanner; returns null when there is no group or the list is null or empty.
     */
    private Map<String, PlatformConfig> buildBannerOrders(String positionId) {
        List<PlatformConfig> list = null;
        ConfigGroups cg = getGroup(0);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list == null || list.size() == 0) {
            return null;
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                    return 1;
                }
                return -1;
            }
        });

        int len = list.size();
        Map<String, PlatformConfig> map = new HashMap();

        // 每个配置指向排序后的下一个配置，最后一个指回第一个
        for (int i = 0; i < len; i++) {
            PlatformConfig pc = list.get(i);
            // Keys join platform and positionCode with &. For sorted A (1&x), B (2&y) and C (4&z),
            // the map holds 1&x to B, 2&y to C and 4&z to A; a single config maps to itself.
            String key = String.valueOf(pc.getPlatform()) + "&" + pc.getPositionCode();
            if (i + 1 == len) {
                map.put(key, list.get(0));
            } else {
                PlatformConfig next = list.get(i + 1);
                String nextKey = next.getPlatform() + "&" + next.getPositionCode();
                // Neighbours that share a key write nothing at this step, and a key seen again
                // later overwrites its earlier entry, so each key keeps only its last successor.
                if (!key.equals(nextKey)) {
                    map.put(key, next);
                }
            }
        }

        return map;
    }

    /**
     * Returns the config after config in the position's ring, so repeated calls walk the configs
     * in orderIndex order and wrap around. Returns null when the position has no configs or when
     * config's platform&positionCode is not in the ring. config must not be null, since its
     * getters are called.
     */
    public synchronized PlatformConfig getBannerOrder(String positionId, PlatformConfig config) {
        // Builds once per positionId; a null result is stored too, and containsKey then stays
        // true, so an empty position is not retried.
        if (bannerOrders.size() == 0 || !bannerOrders.containsKey(positionId)) {
            bannerOrders.put(positionId, buildBannerOrders(positionId));
        }

        Map<String, PlatformConfig> map = bannerOrders.get(positionId);
        Logger.debug("ad", "banner platform orders:" + map);
        if (map == null || map.isEmpty()) {
            return null;
        }

        return map.get(String.valueOf(config.getPlatform()) + "&"
                + config.getPositionCode());
    }

    /////////////////////////////插屏广告
    public synchronized PlatformConfig chooseInterstitial(int count, String positionId) {
        // Same weighted slot scheme as chooseBanner, over group 2, with its own slot cache and
        // interstitialPosition.
        int total = 0;
        List<PlatformConfig> list = new ArrayList();
        ConfigGroups cg = getGroup(2);
        if (cg != null) {
            list = cg.getGroup(positionId);
        }

        if (list != null) {
            for (PlatformConfig p : list) {
                total += p.getProportion();
            }
        }

        if (total == 0) {
            Logger.error("ad", "interstitial\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(""));
            return null;
        }

        // As in chooseBanner, a count of 0 or any multiple of total selects the last slot.
        int current = count % total;
        int slot = current == 0 ? total : current;
        if (interstitialWeights.isEmpty() || !interstitialWeights.containsKey(slot) || !positionId.equals(interstitialPosition)) {
            interstitialWeights.clear();
            interstitialPosition = positionId;
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                        return 1;
                    }
                    return -1;
                }
            });

            // 按权重把每个配置展开到连续的槽位 1..total
            for (int i = 0; i < list.size(); i++) {
                // Null entries and configs with proportion 0 or less get no slot.
                PlatformConfig p = list.get(i);
                if (p == null || p.getProportion() <= 0) continue;
                int len = interstitialWeights.size();
                for (int j = 1; j <= p.getProportion(); j++) {
                    interstitialWeights.put(j + len, p);
                }
            }

            Logger.debug("ad", "interstitial platform weight:" + interstitialWeights);
            if (!interstitialWeights.isEmpty() && interstitialWeights.containsKey(slot)) {
                return interstitialWeights.get(slot);
            }

            Logger.error("ad", "interstitial\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(positionId));
            return null;
        } else {
            return interstitialWeights.get(slot);
        }
    }

    /**
     * Same ring as buildBannerOrders, built from group 2.
     */
    private Map<String, PlatformConfig> buildInterstitialOrders(String positionId) {
        List<PlatformConfig> list = null;
        ConfigGroups cg = getGroup(2);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list == null || list.size() == 0) {
            return null;
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                    return 1;
                }
                return -1;
            }
        });

        int len = list.size();
        Map<String, PlatformConfig> map = new HashMap();

        // 每个配置指向排序后的下一个配置，最后一个指回第一个
        for (int i = 0; i < len; i++) {
            PlatformConfig pc = list.get(i);
            String key = String.valueOf(pc.getPlatform()) + "&" + pc.getPositionCode();
            if (i + 1 == len) {
                map.put(key, list.get(0));
            } else {
                PlatformConfig next = list.get(i + 1);
                String nextKey = next.getPlatform() + "&" + next.getPositionCode();
                if (!key.equals(nextKey)) {
                    map.put(key, next);
                }
            }
        }

        return map;
    }

    public synchronized PlatformConfig getInterstitialOrder(String positionId, PlatformConfig config) {
        // Built once per positionId and cached in interstitialOrders, null results included.
        if (interstitialOrders.size() == 0 || !interstitialOrders.containsKey(positionId)) {
            interstitialOrders.put(positionId, buildInterstitialOrders(positionId));
        }

        Map<String, PlatformConfig> map = interstitialOrders.get(positionId);
        Logger.debug("ad", "interstital platform orders:" + map);
        if (map == null || map.isEmpty()) {
            return null;
        }

        // The key must match the platform&positionCode form used when building the ring, or null
        // is returned.
        return map.get(String.valueOf(config.getPlatform()) + "&"
                + config.getPositionCode());
    }

    /**
     * Same slot scheme as chooseBanner over group 3, with rewardWeights and rewardPosition as its
     * cache.
     */
    public PlatformConfig chooseReward(int count, String positionId) {
        int total = 0;
        List<PlatformConfig> list = new ArrayList();
        ConfigGroups cg = getGroup(3);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list != null) {
            for (PlatformConfig p : list) {
                total += p.getProportion();
            }
        }

        if (total == 0) {
            Logger.error("ad", "reward\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(""));
            return null;
        }

        int current = count % total;
        int slot = current == 0 ? total : current;
        // size() <= 0 is the same empty test as isEmpty() in chooseBanner.
        if (rewardWeights.size() <= 0 || !rewardWeights.containsKey(slot) || !positionId.equals(rewardPosition)) {
            rewardWeights.clear();
            rewardPosition = positionId;
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                        return 1;
                    }
                    return -1;
                }
            });

            // 按权重把每个配置展开到连续的槽位 1..total
            for (int i = 0; i < list.size(); i++) {
                // Null entries and non-positive proportions are skipped, so they own no slot.
                PlatformConfig p = list.get(i);
                if (p == null || p.getProportion() <= 0)
                    continue;
                int len = rewardWeights.size();
                for (int j = 1; j <= p.getProportion(); j++) {
                    rewardWeights.put(j + len, p);
                }
            }

            Logger.debug("ad", "reward platform weight:" + rewardWeights);
            if (!rewardWeights.isEmpty() && rewardWeights.containsKey(slot)) {
                return rewardWeights.get(slot);
            }

            Logger.error("ad", "reward\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(positionId));
            return null;
        } else {
            return rewardWeights.get(slot);
        }
    }

    /**
     * Same ring as buildBannerOrders, built from group 3.
     */
    private Map<String, PlatformConfig> buildRewardOrders(String positionId) {
        List<PlatformConfig> list = null;
        ConfigGroups cg = getGroup(3);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list == null || list.size() == 0) {
            return null;
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                    return 1;
                }
                return -1;
            }
        });

        int len = list.size();
        Map<String, PlatformConfig> map = new HashMap();

        // 每个配置指向排序后的下一个配置，最后一个指回第一个
        for (int i = 0; i < len; i++) {
            PlatformConfig pc = list.get(i);
            String key = String.valueOf(pc.getPlatform()) + "&" + pc.getPositionCode();
            if (i + 1 == len) {
                map.put(key, list.get(0));
            } else {
                PlatformConfig next = list.get(i + 1);
                String nextKey = next.getPlatform() + "&" + next.getPositionCode();
                if (!key.equals(nextKey)) {
                    map.put(key, next);
                }
            }
        }

        return map;
    }

    /**
     * Same lookup as getBannerOrder, cached in rewardOrders.
     */
    public synchronized PlatformConfig getRewardOrder(String positionId, PlatformConfig config) {
        if (rewardOrders.size() == 0 || !rewardOrders.containsKey(positionId)) {
            rewardOrders.put(positionId, buildRewardOrders(positionId));
        }

        Map<String, PlatformConfig> map = rewardOrders.get(positionId);
        Logger.debug("ad", "reward platform orders:" + map);
        if (map == null || map.isEmpty()) {
            return null;
        }

        return map.get(String.valueOf(config.getPlatform()) + "&"
                + config.getPositionCode());
    }

    /**
     * Reads group 3 exactly as chooseReward does but keeps its own slot cache and position, so
     * calls to one method never clear the other's slots.
     */
    public PlatformConfig chooseRewardNative(int count, String positionId) {
        int total = 0;
        List<PlatformConfig> list = new ArrayList();
        ConfigGroups cg = getGroup(3);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list != null) {
            for (PlatformConfig p : list) {
                total += p.getProportion();
            }
        }

        if (total == 0) {
            Logger.error("ad", "rewardNative\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(""));
            return null;
        }

        // For total 4, count 4 gives slot 4 and count 5 gives slot 1.
        int current = count % total;
        int slot = current == 0 ? total : current;
        if (rewardNativeWeights.size() <= 0 || !rewardNativeWeights.containsKey(slot) || !positionId.equals(rewardNativePosition)) {
            rewardNativeWeights.clear();
            rewardNativePosition = positionId;
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                        return 1;
                    }
                    return -1;
                }
            });

            // 按权重把每个配置展开到连续的槽位 1..total
            for (int i = 0; i < list.size(); i++) {
                PlatformConfig p = list.get(i);
                if (p == null || p.getProportion() <= 0)
                    continue;
                int len = rewardNativeWeights.size();
                for (int j = 1; j <= p.getProportion(); j++) {
                    rewardNativeWeights.put(j + len, p);
                }
            }

            Logger.debug("ad", "rewardnative platform weight:" + rewardNativeWeights);
            if (!rewardNativeWeights.isEmpty() && rewardNativeWeights.containsKey(slot)) {
                return rewardNativeWeights.get(slot);
            }

            Logger.error("ad", "rewardNative\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(positionId));
            return null;
        } else {
            return rewardNativeWeights.get(slot);
        }
    }

    /**
     * Reads group 3 like buildRewardOrders; the result is cached separately in rewardNativeOrders.
     */
    private Map<String, PlatformConfig> buildRewardNativeOrders(String positionId) {
        List<PlatformConfig> list = null;
        ConfigGroups cg = getGroup(3);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list == null || list.size() == 0) {
            return null;
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                    return 1;
                }
                return -1;
            }
        });

        int len = list.size();
        Map<String, PlatformConfig> map = new HashMap();

        // 每个配置指向排序后的下一个配置，最后一个指回第一个
        for (int i = 0; i < len; i++) {
            PlatformConfig pc = list.get(i);
            String key = String.valueOf(pc.getPlatform()) + "&" + pc.getPositionCode();
            if (i + 1 == len) {
                map.put(key, list.get(0));
            } else {
                PlatformConfig next = list.get(i + 1);
                String nextKey = next.getPlatform() + "&" + next.getPositionCode();
                if (!key.equals(nextKey)) {
                    map.put(key, next);
                }
            }
        }

        return map;
    }

    /**
     * Same lookup as getBannerOrder, cached in rewardNativeOrders; rings built by getRewardOrder
     * are not shared with it.
     */
    public synchronized PlatformConfig getRewardNativeOrder(String positionId, PlatformConfig config) {
        if (rewardNativeOrders.size() == 0 || !rewardNativeOrders.containsKey(positionId)) {
            rewardNativeOrders.put(positionId, buildRewardNativeOrders(positionId));
        }

        Map<String, PlatformConfig> map = rewardNativeOrders.get(positionId);
        Logger.debug("ad", "rewardnative platform orders:" + map);
        if (map == null || map.isEmpty()) {
            return null;
        }

        return map.get(String.valueOf(config.getPlatform()) + "&"
                + config.getPositionCode());
    }


    /**
     * Same slot scheme as chooseBanner over group 1, cached in splashWeights for splashPosition.
     */
    public synchronized PlatformConfig chooseSplash(int count, String positionId) {
        int total = 0;
        List<PlatformConfig> list = new ArrayList();
        ConfigGroups cg = getGroup(1);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list != null) {
            for (PlatformConfig p : list) {
                total += p.getProportion();
            }
        }

        if (total == 0) {
            Logger.error("ad", "splash\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(""));
            return null;
        }

        int current = count % total;
        int slot = current == 0 ? total : current;
        // Rebuilds on an empty cache, a missing slot or a different position.
        if (splashWeights.size() <= 0 || !splashWeights.containsKey(slot) || !positionId.equals(splashPosition)) {
            splashWeights.clear();
            splashPosition = positionId;
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                        return 1;
                    }
                    return -1;
                }
            });

            // 按权重把每个配置展开到连续的槽位 1..total
            for (int i = 0; i < list.size(); i++) {
                PlatformConfig p = list.get(i);
                if (p == null || p.getProportion() <= 0) continue;
                int len = splashWeights.size();
                for (int j = 1; j <= p.getProportion(); j++) {
                    splashWeights.put(j + len, p);
                }
            }

            Logger.debug("ad", "splash platform weight:" + splashWeights);
            if (!splashWeights.isEmpty() && splashWeights.containsKey(slot)) {
                return splashWeights.get(slot);
            }
            Logger.error("ad", "splash\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(positionId));
            return null;
        } else {
            return splashWeights.get(slot);
        }
    }

    /**
     * Same ring as buildBannerOrders, built from group 1.
     */
    private Map<String, PlatformConfig> buildSplashOrders(String positionId) {
        List<PlatformConfig> list = null;
        ConfigGroups cg = getGroup(1);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list == null || list.size() == 0) {
            return null;
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                    return 1;
                }
                return -1;
            }
        });

        int len = list.size();
        Map<String, PlatformConfig> map = new HashMap();

        // 每个配置指向排序后的下一个配置，最后一个指回第一个
        for (int i = 0; i < len; i++) {
            PlatformConfig pc = list.get(i);
            String key = String.valueOf(pc.getPlatform()) + "&" + pc.getPositionCode();
            if (i + 1 == len) {
                map.put(key, list.get(0));
            } else {
                PlatformConfig next = list.get(i + 1);
                String nextKey = next.getPlatform() + "&" + next.getPositionCode();
                if (!key.equals(nextKey)) {
                    map.put(key, next);
                }
            }
        }

        return map;
    }

    /**
     * Same lookup as getBannerOrder, cached in splashOrders.
     */
    public synchronized PlatformConfig getSplashOrder(String positionId, PlatformConfig config) {
        if (splashOrders.size() == 0 || !splashOrders.containsKey(positionId)) {
            splashOrders.put(positionId, buildSplashOrders(positionId));
        }

        Map<String, PlatformConfig> map = splashOrders.get(positionId);
        Logger.debug("ad", "splash platform orders:" + map);
        if (map == null || map.isEmpty()) {
            return null;
        }

        return map.get(String.valueOf(config.getPlatform()) + "&"
                + config.getPositionCode());
    }

    /**
     * Same slot scheme as chooseBanner over group 4, cached in nativeCustomWeights for
     * nativeCustomPosition.
     */
    public PlatformConfig chooseNativeCustom(int count, String positionId) {
        int total = 0;
        List<PlatformConfig> list = new ArrayList();
        ConfigGroups cg = getGroup(4);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list != null) {
            for (PlatformConfig p : list) {
                total += p.getProportion();
            }
        }

        if (total == 0) {
            Logger.error("ad", "nativeCustom\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(""));
            return null;
        }

        // Slots run 1..total; for example, total 3 and count 3 pick slot 3.
        int current = count % total;
        int slot = current == 0 ? total : current;
        if (nativeCustomWeights.size() <= 0 || !nativeCustomWeights.containsKey(slot) || !positionId.equals(nativeCustomPosition)) {
            nativeCustomWeights.clear();
            nativeCustomPosition = positionId;
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                        return 1;
                    }
                    return -1;
                }
            });

            // 按权重把每个配置展开到连续的槽位 1..total
            for (int i = 0; i < list.size(); i++) {
                PlatformConfig p = list.get(i);
                if (p == null || p.getProportion() <= 0)
                    continue;
                int len = nativeCustomWeights.size();
                for (int j = 1; j <= p.getProportion(); j++) {
                    nativeCustomWeights.put(j + len, p);
                }
            }

            Logger.debug("ad", "native custom platform weight:" + nativeCustomWeights);
            if (!nativeCustomWeights.isEmpty() && nativeCustomWeights.containsKey(slot)) {
                return nativeCustomWeights.get(slot);
            }

            Logger.error("ad", "nativeCustom\u672a\u627e\u5230\u4efb\u4f55\u914d\u7f6e[" + positionId + "]", new Exception(positionId));
            return null;
        } else {
            return nativeCustomWeights.get(slot);
        }
    }

    /**
     * Same ring as buildBannerOrders, built from group 4.
     */
    private Map<String, PlatformConfig> buildNativeCustomOrders(String positionId) {
        List<PlatformConfig> list = null;
        ConfigGroups cg = getGroup(4);
        if (cg != null)
            list = cg.getGroup(positionId);

        if (list == null || list.size() == 0) {
            return null;
        }

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (((PlatformConfig) o1).getOrderIndex() >= ((PlatformConfig) o2).getOrderIndex()) {
                    return 1;
                }
                return -1;
            }
        });

        int len = list.size();
        Map<String, PlatformConfig> map = new HashMap();

        // 每个配置指向排序后的下一个配置，最后一个指回第一个
        for (int i = 0; i < len; i++) {
            PlatformConfig pc = list.get(i);
            String key = String.valueOf(pc.getPlatform()) + "&" + pc.getPositionCode();
            if (i + 1 == len) {
                map.put(key, list.get(0));
            } else {
                PlatformConfig next = list.get(i + 1);
                String nextKey = next.getPlatform() + "&" + next.getPositionCode();
                if (!key.equals(nextKey)) {
                    map.put(key, next);
                }
            }
        }

        return map;
    }

    /**
     * Same lookup as getBannerOrder, cached in nativeCustomOrders.
     */
    public synchronized PlatformConfig getNativeCustomOrder(String positionId, PlatformConfig config) {
        if (nativeCustomOrders.size() == 0 || !nativeCustomOrders.containsKey(positionId)) {
            nativeCustomOrders.put(positionId, buildNativeCustomOrders(positionId));
        }

        Map<String, PlatformConfig> map = nativeCustomOrders.get(positionId);
        Logger.debug("ad", "native custom platform orders:" + map);
        if (map == null || map.isEmpty()) {
            return null;
        }

        return map.get(String.valueOf(config.getPlatform()) + "&"
                + config.getPositionCode());
    }


    /**
     * Picks index i with probability weight[i]/total. sums pairs each index with its running
     * total, and a uniform num in 1..total lands on the first index whose running total reaches
     * it. For weights [2,0,3] the running totals are 2, 2 and 5: num 1 or 2 gives index 0, num 3
     * to 5 gives index 2, and the zero-weight index 1 is never chosen.
     */
    private int pickWeightedIndex(int[] weight) {
        int len = weight.length;
        int[][] sums = new int[len][2];
        int total = 0;
        for (int i = 0; i < len; i++) {
            total += weight[i];
            sums[i][0] = i;
            sums[i][1] = total;
        }
        // Random.nextInt throws IllegalArgumentException when total is not positive, for example
        // when every weight is zero; a new Random is created on each call.
        int num = new Random().nextInt(total) + 1;
        for (int i = 0; i < sums.length; i++) {
            if (num <= sums[i][1]) {
                return sums[i][0];
            }
        }

        return sums[0][0];
    }

    /**
     * Returns a random element weighted by proportion, or null for a null or empty list.
     */
    public PlatformConfig pickWeighted(List<PlatformConfig> weightedObjects) {
        if (null == weightedObjects) {
            return null;
        }

        int[] w = new int[weightedObjects.size()];
        for (int i = 0; i < weightedObjects.size(); i++) {
            // A non-positive proportion leaves w[i] at 0, so that entry can never be drawn; a null
            // element would be dereferenced here.
            if (weightedObjects.get(i).getProportion() > 0) {
                w[i] = weightedObjects.get(i).getProportion();
            }
        }
        // Only an empty list gives length 0 here; zero-valued weights still count toward the
        // length.
        if (w.length == 0) {
            return null;
        }

        return weightedObjects.get(pickWeightedIndex(w));
    }

}
