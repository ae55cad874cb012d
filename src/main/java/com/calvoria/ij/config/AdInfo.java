/*
 * Holds the fields of one ad entry and serializes them in toString as a JSON object whose keys are
 * capitalized names such as MediumCode and Serial_no. A JSONException is printed, and the object
 * built so far is still returned.
 */
package com.calvoria.ij.config;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
    /**
     * 渠道
     */
    public String mediumCode;

    public String packageName;
    /**
     * 广告平台类型
     */
    public int adPlatform = 4;
    /**
     * 统计方式
     */
    public int totalType = 0;
    public String serialNo;

    public AdData data;

    public int positionType = -1;

    public String positionCode;

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MediumCode", mediumCode);
            jsonObject.put("PackageName", packageName);
            jsonObject.put("AdPlatform", adPlatform);
            jsonObject.put("TotalType", totalType);
            jsonObject.put("Serial_no", serialNo);
            jsonObject.put("PositionType", positionType);
            jsonObject.put("PositionCode", positionCode);
            // Without data, the Data key is left out; otherwise it holds the string from
            // data.toString(), not a nested JSON object.
            if(data != null) {
                jsonObject.put("Data", data.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  jsonObject.toString();
    }


}
