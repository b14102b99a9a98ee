package com.pritatix.sdk.util;

import com.google.gson.Gson;

public class JsonUtil {
    private static final JsonUtil INSTANCE = new JsonUtil();
    private final Gson mGson = new Gson();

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
