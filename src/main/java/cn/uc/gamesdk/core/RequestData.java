package cn.uc.gamesdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求数据的基类: 子类用 put 写入 "data" 字段的键值(键名来自 http.ParamKeys).
 */
public class RequestData {

    private final JSONObject json = new JSONObject();

    /** 写入一个键值; null 值删除该键. */
    protected void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // put throws for a non-finite number; this rethrows it unchecked with the key as
            // message.
            throw new IllegalArgumentException(key, e);
        }
    }

    /** 请求的 "data" 部分. */
    public JSONObject toJsonObject() {
        // Returns the live object, not a copy, so later puts show up in it.
        return json;
    }
}
