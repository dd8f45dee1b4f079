/*
 * Stand-in for the platform's application parameters: the system property named as the key.
 */
package kd.fi.bd.util;

public class BillParamUtil {

    public static boolean getBooleanValue(String appId, String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
