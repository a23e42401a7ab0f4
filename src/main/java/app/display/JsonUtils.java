package app.display;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Gson 读写
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Returns null when the text is null or not valid JSON for the class.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For generic types, e.g. new TypeToken&lt;ArrayList&lt;PlayerTask&gt;&gt;(){}.getType().
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJson(Object src, Type type) {
        return gson.toJson(src, type);
    }

    /**
     * A JSON object as a map; nested objects become maps and numbers become Double.
     */
    public static Map<String, Object> jsonToMap(String json) {
        return fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
