/*
 * 替身(stand-in)：IPU 的 MobileConfig。设置来自类路径上的 mobile.properties，
 * 同名的系统属性(-Dkey=value)优先；未设置时 getValue(key) 为 null。
 */
package com.ai.ipu.server.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MobileConfig {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = MobileConfig.class.getClassLoader().getResourceAsStream("mobile.properties")) {
            if (in != null) {
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getValue(String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    public static String getValue(String key, String defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : value;
    }
}
