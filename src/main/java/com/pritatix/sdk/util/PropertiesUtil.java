/*
 * Loads a UTF-8 properties resource from the classpath once, on the first lookup, and answers key
 * queries from it; GAME and CHANNEL_TYPE name two of its keys.
 */
package com.pritatix.sdk.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * SDK 属性：类路径下的 assets/pritatix.properties
 */
public class PropertiesUtil {
    public final static String GAME = "game";
    public final static String CHANNEL_TYPE = "channel";
    private static Properties sProperties;

    public static synchronized String getPropertiesValue(String key) {
        if (sProperties == null) {
            sProperties = new Properties();
            try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream("assets/pritatix.properties")) {
                sProperties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing resource fails here, because the stream is null, and leaves an empty
                // Properties that is never reloaded, so every lookup then returns null.
                e.printStackTrace();
            }
        }
        return sProperties.getProperty(key);
    }
}
