package app.optional.im;

import java.util.HashMap;

/**
 * Builds the bridge's result maps ("code" and "message") and their JSON values.
 */
public class ResultMapBuilder {

    public static HashMap<String, Object> buildResultMap(int code, String message) {
        HashMap<String, Object> map = new HashMap<>();
        // "code" is stored as a boxed Integer, so readers cast to Integer.
        map.put("code", code);
        map.put("message", message);
        return map;
    }

    /**
     * Serialized with the shared Gson instance in JsonHelper.
     */
    public static String toJson(Object object) {
        return JsonHelper.gson.toJson(object);
    }
}
