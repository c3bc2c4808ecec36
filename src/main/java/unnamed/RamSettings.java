/*
 * Chooses a Java heap size in MB from physical RAM and stores the user's choice as a one-field
 * JSON file. resolveMb returns the saved value, capped at recommendedMb, or else defaultMb. When
 * the memory size cannot be read, 8192 MB is assumed.
 */
package unnamed;

import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** RAM ayarını kalıcılaştırır ({@code %APPDATA%\.melretro\ram.json}). */
public final class RamSettings {

    public static final int MIN_MB = 1024;
    public static final int STEP_MB = 512;

    private RamSettings() {}

    private static Path settingsFile() {
        String appData = System.getenv("APPDATA");
        // Without APPDATA, as on non-Windows systems, the folder goes under the user's home
        // directory.
        Path base = (appData == null || appData.isBlank())
                ? Path.of(System.getProperty("user.home"), ".melretro")
                : Path.of(appData, ".melretro");
        return base.resolve("ram.json");
    }

    /** Fiziksel RAM (MB). Sistem okunamazsa güvenli bir varsayılan (8192). */
    public static int totalMemoryMb() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            // HotSpot: com.sun.management.OperatingSystemMXBean.getTotalMemorySize()
            try {
                // Reflection reaches the com.sun.management size getters without a compile-time
                // dependency; the older getter is tried only if this one fails or reports zero.
                Method m = os.getClass().getMethod("getTotalMemorySize");
                m.setAccessible(true);
                long bytes = (long) m.invoke(os);
                if (bytes > 0) return (int) (bytes / (1024L * 1024L));
            } catch (Throwable ignored) {
                // eski JVM
            }
            Method m2 = os.getClass().getMethod("getTotalPhysicalMemorySize");
            m2.setAccessible(true);
            long bytes = (long) m2.invoke(os);
            if (bytes <= 0) return 8192;
            return (int) (bytes / (1024L * 1024L));
        } catch (Throwable ignored) {
            return 8192;
        }
    }

    /** Toplam RAM'in yarısı (en az 1536 MB). */
    public static int recommendedMb() {
        int total = totalMemoryMb();
        int half = total / 2;
        // Rounds down to a multiple of 512: 6000 MB total gives 3000, then 2560; 2048 MB total
        // gives 1024, raised to 1536.
        half = (half / STEP_MB) * STEP_MB;
        return Math.max(1536, half);
    }

    public static int defaultMb() {
        int fraction = (int) (totalMemoryMb() * 0.35);
        fraction = (fraction / STEP_MB) * STEP_MB;
        // The result always lies within 2048 to 6144 MB; for 16384 MB total, 35% is 5734, rounded
        // to 5632, below both caps.
        return Math.max(2048, Math.min(6144, Math.min(recommendedMb(), fraction)));
    }

    public static Integer savedMb() {
        try {
            Path file = settingsFile();
            if (!Files.exists(file)) return null;
            JsonObject json = JsonUtils.parseObject(Files.readString(file, StandardCharsets.UTF_8));
            if (!json.has("mb")) return null;
            int mb = json.get("mb").getAsInt();
            // Stored values above the current recommendation are capped on read, without rewriting
            // the file.
            if (mb < MIN_MB) return null;
            int cap = recommendedMb();
            return Math.min(mb, cap);
        } catch (Exception e) {
            return null;
        }
    }

    public static int resolveMb() {
        Integer saved = savedMb();
        return saved != null ? saved : defaultMb();
    }

    public static void saveMb(int mb) {
        try {
            Path file = settingsFile();
            Files.createDirectories(file.getParent());
            // Since recommendedMb is at least 1536, the stored value is never below MIN_MB;
            // saveMb(512) writes 1024.
            int capped = Math.max(MIN_MB, Math.min(recommendedMb(), mb));
            Files.writeString(file, "{\"mb\":" + capped + "}", StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // saklanamazsa sessizce geç
        }
    }
}
