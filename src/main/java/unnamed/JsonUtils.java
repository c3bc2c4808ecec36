/*
 * Thin static wrapper over one shared pretty-printing Gson instance and JsonParser.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class JsonUtils {

    /**
     * Because of pretty printing, toJson output is multi-line and indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** JSON metnini bir kayda (record) ya da kayıt dizisine çevirir. */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static JsonObject parseObject(String json) {
        // Throws if the text parses to anything other than a JSON object, such as an array.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private JsonUtils() {}
}
