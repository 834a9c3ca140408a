/*
 * Pulls single fields out of server JSON replies that carry a "code" and a "data" member; both
 * methods return null unless code reads as "200".
 */
package com.renlavan.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Json解析公共类.
 */

public class HttpJsonParse {
    /**
     * 解析图标的启用时间.
     *
     * @param jsonObject json数据.
     * @return EIFTIME字段.
     */
    public static String getIconApplyTime(JSONObject jsonObject) {
        String code;
        code = jsonObject.getString("code");
        if (code != null && code.equals("200")
                && jsonObject.containsKey("data")) {
            // "data" may be an array or an object: a non-empty array contributes its first
            // element, and anything else is read as an object.
            JSONArray resp = jsonObject.get("data") instanceof JSONArray ? jsonObject.getJSONArray("data") : null;

            JSONObject dataObject = null;
            if (resp != null && resp.size() != 0)
                dataObject = resp.getJSONObject(0);
            else
                dataObject = jsonObject.getJSONObject("data");

            if (dataObject != null) {
                return dataObject.getString("EIFTIME");
            }
        }

        return null;
    }

    /**
     * 解析获取欢迎页的url.
     *
     * @return 资讯欢迎页.
     */
    public static String getWeclomeImg(JSONObject jsonObject) {
        String imgUrl = null;
        String code;
        code = jsonObject.getString("code");
        if (code != null && code.equals("200")) {
            JSONObject dataObject = jsonObject.getJSONObject("data");
            if (dataObject != null && dataObject.getString("url") != null) {
                String url = dataObject.getString("url");
                if (url != null) {
                    // Only the first comma-separated entry is kept, so "a.png,b.png" gives
                    // "a.png". A comma at index 0 fails the > 0 test, so such a string is returned
                    // whole.
                    if (url.indexOf(",") > 0)
                        imgUrl = url.split(",")[0];
                    else
                        imgUrl = url;
                }
            }
        }

        return imgUrl;
    }

}
