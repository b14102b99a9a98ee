/*
 * Reads the classpath JSON once, on the first getPlugConfig call, and keeps it as a map from
 * plugin name to settings map behind one shared instance. Callers get the stored map itself, so
 * values one caller puts into it (as the tests do) are seen by every later caller.
 */
package com.pritatix.sdk;

import com.pritatix.sdk.util.JsonUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK 配置：类路径下的 assets/pritatix_config.json，按插件名分组
 */
public class SdkConfigManager {
    private final static String CONFIG_FILE = "assets/pritatix_config.json";
    private static final SdkConfigManager INSTANCE = new SdkConfigManager();
    private Map<String, Object> mConfig;

    public static SdkConfigManager getInstanse() {
        return INSTANCE;
    }

    /**
     * 插件配置，每次返回同一个 map；未配置的插件返回空 map
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> getPlugConfig(String name) {
        if (mConfig == null) {
            mConfig = new HashMap<String, Object>();
            // A missing resource or text that is not JSON is only printed here; the map stays
            // empty and every plugin then gets an empty config.
            try (InputStream in = SdkConfigManager.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                mConfig.putAll(JsonUtil.getInstance().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing entry, or one that is not a JSON object, is replaced by an empty map that is
        // stored, so the same map comes back next time.
        if (!(mConfig.get(name) instanceof Map)) {
            mConfig.put(name, new HashMap<String, Object>());
        }
        return (Map<String, Object>) mConfig.get(name);
    }
}
