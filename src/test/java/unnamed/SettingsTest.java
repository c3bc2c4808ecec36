/*
 * Tests the RAM and mod-preference files in .melretro under user.home, the Java locator and the
 * hardware fingerprint. The file tests delete their file first, so they start from defaults even
 * though every test shares that same folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kullanıcı ayarları, Java bulucu ve donanım parmak izi (testlerde user.home target/home'dur). */
class SettingsTest {
    static final Path HOME_DIR = Path.of(System.getProperty("user.home"), ".melretro");

    @Test
    void ramIsKeptWithinBoundsAndRemembered() throws Exception {
        Files.deleteIfExists(HOME_DIR.resolve("ram.json"));
        // Without ram.json the default applies. Saved values are clamped to MIN_MB from below and
        // to recommendedMb() from above: 100 resolves to MIN_MB, and Integer.MAX_VALUE resolves to
        // the recommended value.
        assertEquals(RamSettings.defaultMb(), RamSettings.resolveMb());
        RamSettings.saveMb(100);
        assertEquals(RamSettings.MIN_MB, RamSettings.resolveMb());
        RamSettings.saveMb(Integer.MAX_VALUE);
        assertEquals(RamSettings.recommendedMb(), RamSettings.resolveMb());
        // This assumes MIN_MB plus one STEP_MB still lies within the recommended value on the
        // machine running the test.
        RamSettings.saveMb(RamSettings.MIN_MB + RamSettings.STEP_MB);
        assertEquals(RamSettings.MIN_MB + RamSettings.STEP_MB, RamSettings.resolveMb());
    }

    @Test
    void modPrefsAreWrittenUnderUserHome() throws Exception {
        Files.deleteIfExists(HOME_DIR.resolve("mods.json"));
        // A missing mods.json gives null, which is kept apart from the empty set saved later;
        // saved names come back in the order they were given.
        assertNull(ModPrefs.loadEnabled());
        ModPrefs.saveEnabled(new LinkedHashSet<>(List.of("sodium", "iris")));
        assertTrue(Files.exists(HOME_DIR.resolve("mods.json")));
        assertEquals(List.of("sodium", "iris"), List.copyOf(ModPrefs.loadEnabled()));
        ModPrefs.saveEnabled(Set.of());
        assertEquals(Set.of(), ModPrefs.loadEnabled());
    }

    @Test
    void javaLocatorPrefersABundledRuntime(@TempDir Path runtime) throws Exception {
        Path java = Files.createDirectories(runtime.resolve("bin")).resolve("java");
        // Until runtime/bin/java is written and made executable, the locator returns the java
        // binary of the running JVM's java.home.
        assertEquals(Path.of(System.getProperty("java.home"), "bin", "java"), JavaLocator.findJavaExecutable(runtime));
        Files.writeString(java, "#!/bin/sh\n");
        assertTrue(java.toFile().setExecutable(true));
        assertEquals(java, JavaLocator.findJavaExecutable(runtime));
    }

    @Test
    void hardwareFingerprintIsAStableSha256() {
        String fingerprint = HardwareFingerprint.computeFingerprint();
        // Sixty-four lowercase hex digits is the length of a SHA-256 hex string, and a second call
        // must return the same value.
        assertTrue(fingerprint.matches("[0-9a-f]{64}"), fingerprint);
        assertEquals(fingerprint, HardwareFingerprint.computeFingerprint());
    }
}
