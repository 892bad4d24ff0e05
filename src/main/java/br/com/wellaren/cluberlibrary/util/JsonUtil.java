package br.com.wellaren.cluberlibrary.util;

import org.json.JSONObject;

/**
 * Nullable values for JSON bodies: JSONObject.put(key, null) would drop the key, so null is sent
 * as JSONObject.NULL; in a params map a null stays null and goes out as JSON null.
 */
public class JsonUtil {

    public static Object getObjectFromNullable(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    public static String getStringFromNullable(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
