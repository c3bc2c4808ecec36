/*
 * Tests mod handling against the local backend. It checks the printed report of the security check
 * suite, installing a mod together with its dependency, disabling and uninstalling that mod, and a
 * start gate that rejects a required mod whose version the backend does not know. Each test that
 * keeps records points melretro.modsFile at its own temp root.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.InstalledMods.InstalledMod;

/** Mod kurulumu, yönetimi ve başlatma kapısı, backend stand-in'ine karşı. */
class ModSecurityScanTest {

    @Test
    void securityScanPassesEveryCheck() throws Throwable {
        String text = TestSupport.captureOut(() -> ModSecurityTest.runTests(new String[] {TestSupport.backendUrl()}));
        // The report passes only if no line is marked [!] and the summary reads " 0 kaldı".
        assertFalse(text.contains("[!]"), text);
        assertTrue(text.contains(" 0 kaldı"), text);
    }

    @Test
    void disabledModsStayOffAndUninstallDeletesTheJar(@TempDir Path root) throws Exception {
        System.setProperty("melretro.modsFile", root.resolve("kayit.json").toString());
        MelreTroPaths paths = new MelreTroPaths(root);
        ModStoreClient client = new ModStoreClient(TestSupport.backendUrl());
        ModInstaller.InstallOutcome iris = ModInstaller.install(client, paths, "iris", null, TestSupport.QUIET);
        // Installing iris returns records for iris and sodium, and the first record saved to the
        // file must carry the dependency flag.
        assertEquals(List.of("iris", "sodium"), iris.dependencies().stream().map(InstalledMod::name).toList());
        assertTrue(InstalledMods.list().get(0).isDependency());

        InstalledMod irisRecord = iris.dependencies().get(0);
        // update replaces the iris record in place by id, so only its enabled flag changes and
        // enabledCount falls to one.
        InstalledMods.update(irisRecord.withEnabled(false));
        assertEquals(1, ModInstaller.enabledCount(InstalledMods.list()));
        ModSetVerifier.Result result = ModSetVerifier.verify(client, paths, TestSupport.QUIET);
        Path irisJar = InstalledMods.jarPath(paths, irisRecord);
        assertFalse(result.jars().contains(irisJar));
        // Two jars remain: the enabled sodium and the required mod that verify installs (see the
        // next test), while the disabled iris jar is left out.
        assertEquals(2, result.jars().size());

        ModInstaller.uninstall(paths, irisRecord.id());
        assertFalse(Files.exists(irisJar));
        assertFalse(InstalledMods.contains(InstalledMods.list(), "iris"));
    }

    @Test
    void unapprovedRequiredModStopsTheStart(@TempDir Path root) throws Exception {
        System.setProperty("melretro.modsFile", root.resolve("kayit.json").toString());
        MelreTroPaths paths = new MelreTroPaths(root);
        ModStoreClient client = new ModStoreClient(TestSupport.backendUrl());
        // Running verify on an empty record file records the required mod, which gives the test a
        // record to alter.
        ModSetVerifier.verify(client, paths, TestSupport.QUIET);
        InstalledMod voiceChat = InstalledMods.list().get(0);
        // The record is rewritten with the version id YOKSURUM, which the backend does not know,
        // so the versions lookup returns nothing for it.
        InstalledMods.update(new InstalledMod(voiceChat.id(), voiceChat.name(), voiceChat.title(), "YOKSURUM",
                "9.9", voiceChat.fileName(), voiceChat.sha512(), voiceChat.sha1(), 1, true, false));

        ModSetVerifier.Result result = ModSetVerifier.verify(client, paths, TestSupport.QUIET);
        // A rejected required mod blocks the whole set: verify returns no jars at all, and the
        // first rejection message names the mod's title.
        assertTrue(result.hasRequiredError());
        assertTrue(result.jars().isEmpty());
        assertTrue(result.rejected().get(0).contains(voiceChat.title()), result.rejected().toString());
    }
}
