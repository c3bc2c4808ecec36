/*
 * Persists the set of enabled mod versions as {"enabled":[...]} in mods.json under the .melretro
 * folder; loadEnabled reads it back and saveEnabled rewrites the whole file.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/** Hangi modların etkin olduğunu istemci tarafında hatırlar */
public final class ModPrefs {

    private static Path prefsFile() {
        String appData = System.getenv("APPDATA");
        // Unlike MelreTroPaths, a blank APPDATA also falls back to the user home.
        Path dir = (appData != null && !appData.isBlank())
                ? Path.of(appData, ".melretro")
                : Path.of(System.getProperty("user.home"), ".melretro");
        return dir.resolve("mods.json");
    }

    /** Etkin olarak kaydedilenler; dosya yoksa ya da okunamazsa null döner — çağıran taraf varsayılanı belirler */
    public static Set<String> loadEnabled() {
        try {
            Path file = prefsFile();
            if (!Files.exists(file)) return null;
            JsonObject root = JsonUtils.parseObject(Files.readString(file, StandardCharsets.UTF_8));
            // A LinkedHashSet keeps file order and drops duplicate entries; a file without an
            // enabled key yields an empty set, which differs from the null returned for a missing
            // or unreadable file.
            Set<String> result = new LinkedHashSet<>();
            if (root.has("enabled")) {
                for (JsonElement e : root.getAsJsonArray("enabled")) result.add(e.getAsString());
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveEnabled(Set<String> versions) {
        try {
            StringBuilder json = new StringBuilder("{\"enabled\":[");
            int i = 0;
            for (String version : versions) {
                if (i++ > 0) json.append(',');
                // Each name has double quotes removed before being wrapped in quotes; names are
                // joined with commas, none before the first.
                json.append('"').append(version.replace("\"", "")).append('"');
            }
            json.append("]}");
            Path file = prefsFile();
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Write failures are only logged to stderr; the caller gets no signal.
            System.err.println("[ModPrefs] kaydedilemedi: " + e.getMessage());
        }
    }

    private ModPrefs() {}
}
