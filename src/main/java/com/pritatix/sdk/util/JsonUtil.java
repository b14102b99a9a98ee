/*
 * Wraps one shared Gson for converting objects to and from JSON text. org.json JSONObject and
 * JSONArray values are written as their own JSON rather than as Gson's view of their fields.
 */
package com.pritatix.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    // 事件属性里嵌套的 org.json 对象、数组按其 JSON 文本输出
    private static final JsonSerializer<Object> ORG_JSON = (src, type, context) -> JsonParser.parseString(src.toString());
    private static final JsonUtil INSTANCE = new JsonUtil();
    /**
     * Hierarchy adapters also match subclasses; they act only on serialization, so fromJson still
     * builds Gson's own maps and lists.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeHierarchyAdapter(JSONObject.class, ORG_JSON)
            .registerTypeHierarchyAdapter(JSONArray.class, ORG_JSON)
            .create();

    public static JsonUtil getInstance() {
        return INSTANCE;
    }

    public String toJson(Object obj) {
        return mGson.toJson(obj);
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return mGson.fromJson(json, clazz);
    }
}
