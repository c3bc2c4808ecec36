/*
 * Covers installing and starting the game end to end. One test installs a version into an empty
 * temp root and checks the files and classpath. Another starts the game with a profile, a RAM
 * setting and installed mods, then reads the log of the launched process. A third shows that an
 * unreachable mod backend stops the start before anything is installed. System properties set here
 * stay set for later tests in the same JVM.
 */
package net.melretro.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.GameInstaller;
import unnamed.InstalledMods;
import unnamed.InstalledVersion;
import unnamed.MelreTroPaths;
import unnamed.ModStoreClient;
import unnamed.OfflineProfile;
import unnamed.RamSettings;
import unnamed.TestSupport;

/** Oyun kurulumu ve başlatma, iki stand-in'e (Mojang ve mod backend'i) karşı. */
class NoiseLauncherTest {

    @Test
    void installsAVersionIntoAFreshRoot(@TempDir Path root) throws Exception {
        // This call is made only to set melretro.manifestUrl and melretro.assetsUrl to the local
        // Mojang server; its return value is not needed.
        TestSupport.mojangUrl();
        InstalledVersion version = new GameInstaller(new MelreTroPaths(root), TestSupport.QUIET).install("1.21.4");
        assertEquals(root, version.gameDir);
        assertEquals(root.resolve("assets"), version.assetsDir);
        assertTrue(Files.exists(root.resolve("versions/1.21.4/1.21.4.json")));
        assertTrue(version.classpath.contains(root.resolve("versions/1.21.4/1.21.4.jar")));
        assertTrue(version.classpath.stream().anyMatch(path -> path.endsWith("brigadier-1.3.10.jar")));
        // No classpath entry may contain objc, and libraries/ca must never be created, for the
        // version JSON served locally.
        assertFalse(version.classpath.stream().anyMatch(path -> path.toString().contains("objc")));
        assertFalse(Files.exists(root.resolve("libraries/ca")));
        assertTrue(Files.exists(root.resolve("natives/1.21.4/liblwjgl.so")));
        assertTrue(Files.exists(root.resolve("assets/indexes/19.json")));
        try (var objects = Files.walk(root.resolve("assets/objects"))) {
            // Exactly three asset object files must land under assets/objects for the index with
            // id 19.
            assertEquals(3, objects.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void startsTheGameWithNameRamNativesAndMods(@TempDir Path root) throws Exception {
        TestSupport.mojangUrl();
        // The installed-mods record file is moved into this test's temp root, so records written
        // by other tests cannot leak in.
        System.setProperty("melretro.modsFile", root.resolve("kayit.json").toString());
        // Storing the minimum RAM lets the -Xmx check below expect an exact value.
        RamSettings.saveMb(RamSettings.MIN_MB);
        MelreTroPaths paths = new MelreTroPaths(root);
        OfflineProfile profile = new OfflineProfile("Deneme_Oyuncu");
        Path log = root.resolve("oyun.log");
        ModStoreClient client = new ModStoreClient(TestSupport.backendUrl());

        NoiseLauncher.Started started = NoiseLauncher.startGame(client, paths, profile, TestSupport.QUIET,
                ProcessBuilder.Redirect.to(log.toFile()));
        // Output is redirected to oyun.log, so the checks below read what the launched process
        // printed there. A false result from waitFor after 60 seconds fails the test instead of
        // leaving it hanging.
        assertTrue(started.game().waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, started.game().exitValue());
        String output = Files.readString(log);
        assertTrue(output.contains("--username Deneme_Oyuncu"), output);
        assertTrue(output.contains("--uuid " + profile.compactUuid()), output);
        assertTrue(output.contains("--gameDir " + root + " --assetsDir " + root.resolve("assets")), output);
        assertTrue(output.contains("-Xmx" + RamSettings.MIN_MB + "M"), output);
        // Neither a demo flag nor an unexpanded ${...} placeholder may reach the command line.
        assertFalse(output.contains("--demo") || output.contains("${"), output);
        assertTrue(output.contains("native: liblwjgl.so"), output);
        // The record list is read after startGame has run on an empty record file, so entry 0 is
        // the mod that startGame recorded. That mod's jar path must appear on the printed command
        // line.
        Path voiceChat = InstalledMods.jarPath(paths, InstalledMods.list().get(0));
        assertTrue(output.contains(voiceChat.toString()), output);
    }

    @Test
    void aStoppedBackendStopsTheStart(@TempDir Path root) {
        System.setProperty("melretro.modsFile", root.resolve("kayit.json").toString());
        // Nothing is expected to listen on loopback port 1, so the first backend request fails and
        // startGame must throw.
        assertThrows(RuntimeException.class, () -> NoiseLauncher.startGame(new ModStoreClient("http://127.0.0.1:1"),
                new MelreTroPaths(root), new OfflineProfile("Deneme"), TestSupport.QUIET, ProcessBuilder.Redirect.DISCARD));
        // Because no versions folder exists, the failure happened before any game files were
        // downloaded.
        assertFalse(Files.exists(root.resolve("versions")));
    }
}
