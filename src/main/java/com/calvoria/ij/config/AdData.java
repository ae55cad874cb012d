package com.calvoria.ij.config;

import org.json.JSONException;
import org.json.JSONObject;

public class AdData {
    /**
     * 渠道
     */
    public String mediumCode;

    public String code;

    public String serialNo;

    /**
     * Same key style as AdInfo. A null field leaves its key out.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MediumCode", mediumCode);
            jsonObject.put("Code", code);
            jsonObject.put("Serial_no", serialNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
