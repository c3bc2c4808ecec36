package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class JsonUtils {

    public static JsonObject parseObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private JsonUtils() {}
}
