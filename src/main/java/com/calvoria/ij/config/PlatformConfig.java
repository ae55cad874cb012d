/*
 * Holds one platform configuration read from a JSON object, with a default for each absent key,
 * and exposes it through getters only. AdManager sorts configs by orderIndex, weights them by
 * proportion and keys them by platform and positionCode, while the app ID comes from a key chosen
 * by platform.
 */
package com.calvoria.ij.config;

import org.json.JSONObject;

public class PlatformConfig {
    /**
     * 所属平台
     */
    private int platform;
    private String appId;
    /**
     * 显示方向
     */
    private int direction = 1;
    private String id;
    /**
     * 是否加载
     */
    private int isLoad = 1;
    /**
     * 是否显示广告关闭按钮
     */
    private int isShowClose = 0;
    /**
     * 渠道
     */
    private String mediumCode;
    /**
     * 渠道名称
     */
    private String mediumName;
    /**
     * 排序
     */
    private int orderIndex;
    /**
     * 广告位置类型
     */
    private int positionType;
    /**
     * 广告位编码
     */
    private String positionCode;
    /**
     * 广告位ID
     */
    private String positionId;

    /**
     * 广告位名称
     */
    private String positionName;

    /**
     * 权重
     */
    private int proportion = 0;

    /**
     * 刷新时间
     */
    private int refreshTime = 30;

    public int getPlatform() {
        return platform;
    }

    public String getAppId() {
        return appId;
    }

    public int getDirection() {
        return direction;
    }

    public String getId() {
        return id;
    }

    public int getIsLoad() {
        return isLoad;
    }

    public int getIsShowClose() {
        return isShowClose;
    }

    public String getMediumCode() {
        return mediumCode;
    }

    public String getMediumName() {
        return mediumName;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public int getPositionType() {
        return positionType;
    }

    public String getPositionCode() {
        return positionCode;
    }

    public String getPositionId() {
        return positionId;
    }

    public String getPositionName() {
        return positionName;
    }

    public int getProportion() {
        return proportion;
    }

    public int getRefreshTime() {
        return refreshTime;
    }

    /**
     * A null json returns at once and leaves the declared defaults: direction 1, isLoad 1,
     * isShowClose 0, proportion 0, refreshTime 30, platform, orderIndex and positionType 0, and
     * null strings.
     */
    public PlatformConfig(JSONObject json) {
        if (json == null)
            return;

        // Assigned before resolveAppId, which reads platform to choose the key.
        platform = json.optInt("AdPlatform", -1);

        appId = resolveAppId(json);

        direction = json.optInt("Direction", 1);
        id = json.optString("Id", "");
        isLoad = json.optInt("IsLoad", 1);
        isShowClose = json.optInt("IsShowClose", 0);
        mediumCode = json.optString("MediumCode", "");
        mediumName = json.optString("MediumName", "");
        // An absent OrderIndex becomes 1, whereas a null json leaves it at 0.
        orderIndex = json.optInt("OrderIndex", 1);
        positionType = json.optInt("PositionType", -1);
        positionCode = json.optString("PositionCode", "");
        positionId = json.optString("PositionID", "");
        positionName = json.optString("PositionName", "");
        // A proportion of 0, the default, gives the config no slot in AdManager's choose methods
        // and no chance in pickWeighted.
        proportion = json.optInt("Proportion", 0);
        refreshTime = json.optInt("RefreshTime", 30);
    }

    // 按平台读取对应的 AppID 字段
    private String resolveAppId(JSONObject json) {
        // Any platform other than 1, 2, 4 or 5, including the -1 default, gets an empty appId.
        if (platform == 1)
            return json.optString("AppID", "");

        if (platform == 2)
            return json.optString("AppID1", "");
        if (platform == 4)
            return json.optString("AppID4", "");
        if (platform == 5)
            return json.optString("AppID5", "");

        return "";
    }

    @Override
    public String toString() {
        // Appears in AdManager's debug logs, which print the slot and order maps and so each
        // config's toString.
        return "platform=" + platform + "&code=" + positionCode + "&type=" + positionType;
    }

}
