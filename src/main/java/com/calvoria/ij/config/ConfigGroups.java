/*
 * Parses a JSON object whose keys name groups and whose values are arrays of platform entries into
 * a map from group name to a list of PlatformConfig objects, which callers read back by name. A
 * key whose value is missing, not an array or empty gets no map entry.
 */
package com.calvoria.ij.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc    广告配置组
 */
public class ConfigGroups {
    private Map<String, List<PlatformConfig>> groups = new HashMap<>();

    /**
     * A null or empty object leaves the map empty, so isEmpty returns true.
     */
    public ConfigGroups(JSONObject data){
        if(null == data || data.length() <= 0) return;
        JSONArray platforms = null;
        List<PlatformConfig> configList = null;
        PlatformConfig item;
        String key = "";
        Iterator<String> iterator = data.keys();
        int len = 0;
        while (iterator.hasNext()){
            key = iterator.next();
            platforms = data.optJSONArray(key);
            if(null == platforms || platforms.length() <= 0) continue;
            len = platforms.length();
            configList = new ArrayList<>();
            for(int i = 0; i < len; i ++){
                item = new PlatformConfig(platforms.optJSONObject(i));
                if (null != item) configList.add(item);
            }
            groups.put(key, configList);
        }
    }

    /**
     * Returns null for a group name that was skipped or never present.
     */
    public List<PlatformConfig> getGroup(String groupName){
        return groups.get(groupName);
    }

    public boolean isEmpty(){
        return groups.isEmpty();
    }
}
