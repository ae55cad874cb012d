/*
 * Builds from a JSON array an ordered list of PlatformConfig entries plus an index by platform
 * number, keeping only entries that have a position code and a platform other than -1. The list
 * serves lookup by position; the map serves lookup by platform and getFirst.
 */
package com.calvoria.ij.config;

import com.calvoria.ij.util.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * @desc    广告配置列表
 */
public class ConfigList {
    /**
     * Insertion-ordered, so getFirst returns the entry whose platform was seen first; a later
     * entry with the same platform replaces the value but keeps the key's original position, while
     * items keeps both entries.
     */
    private LinkedHashMap<Integer, PlatformConfig> byPlatform = new LinkedHashMap<>();
    private List<PlatformConfig> items = new ArrayList<>();

    public ConfigList(JSONArray data){
        if(null != data && data.length() > 0){
            int len = data.length();
            PlatformConfig item;
            for(int i = 0; i < len; i ++){
                item = new PlatformConfig(data.optJSONObject(i));
                if(!CommonUtils.isEmpty(item.getPositionCode()) && -1 != item.getPlatform()){
                    byPlatform.put(item.getPlatform(), item);
                    items.add(item);
                }
            }
        }
    }

    public PlatformConfig getById(int platform) {
        return byPlatform.get(platform);
    }
    public PlatformConfig getByIndex(int index){
        // An index outside 0 to size-1 gives null instead of throwing.
        if(!isEmpty() && index >= 0 && index < items.size()){
           return items.get(index);
        }
        return null;
    }
    public PlatformConfig getFirst(){
        if(byPlatform.isEmpty()) return null;
        return byPlatform.entrySet().iterator().next().getValue();
    }

    public boolean isEmpty(){
        return byPlatform.isEmpty();
    }
}
