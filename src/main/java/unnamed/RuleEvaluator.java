/*
 * Decides whether a version-profile entry applies on this machine by scanning its rules array and
 * matching each rule's os and features constraints.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** Minecraft sürüm profili kurallarını değerlendirir */
public final class RuleEvaluator {

    /** Bir {@code rules} dizisini değerlendir; eşleşen son kuralın action değeri geçerlidir. Eksik (null) kural dizisi her zaman izinli demektir */
    public static boolean isAllowed(JsonArray rules, Map<String, Boolean> features) {
        if (rules == null) return true;
        // Starting at false means a present but empty array, or one where no rule matches,
        // disallows; for example [allow, disallow with a non-matching os] gives true.
        boolean allowed = false;
        for (JsonElement element : rules) {
            JsonObject rule = element.getAsJsonObject();
            if (matchesRule(rule, features)) {
                allowed = "allow".equals(rule.get("action").getAsString());
            }
        }
        return allowed;
    }

    private static boolean matchesRule(JsonObject rule, Map<String, Boolean> features) {
        if (rule.has("os")) {
            JsonObject osConstraint = rule.getAsJsonObject("os");
            // Each os key is optional; name and arch are compared exactly against
            // OperatingSystem's values, and a rule with neither matches on any system.
            if (osConstraint.has("name") && !osConstraint.get("name").getAsString().equals(OperatingSystem.osName())) return false;
            if (osConstraint.has("arch") && !osConstraint.get("arch").getAsString().equals(OperatingSystem.osArch())) return false;
        }
        if (rule.has("features")) {
            for (Map.Entry<String, JsonElement> entry : rule.getAsJsonObject("features").entrySet()) {
                // A feature absent from the map counts as false, so a rule requiring a feature to
                // be false matches when it is unset.
                if (entry.getValue().getAsBoolean() != features.getOrDefault(entry.getKey(), false)) return false;
            }
        }
        return true;
    }

    private RuleEvaluator() {}
}
