/*
 * Checks the smoke test, the downloader's hash check and skip behaviour, and the rule evaluator
 * against the local Mojang server. Tests that download call mojangUrl() first, so the manifest and
 * asset addresses point at that server.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Duman testi, indirici ve sürüm kuralları; Mojang stand-in'ine karşı. */
class MojangDownloadTest {

    @Test
    void smokeTestDownloadsAndVerifiesTheClient() throws Throwable {
        TestSupport.mojangUrl();
        String output = TestSupport.captureOut(() -> SmokeTest.runSmokeTest(new String[0]));
        assertTrue(output.contains("BAŞARILI"), output);
        // An unknown version makes runSmokeTest throw, with "Sürüm bulunamadı" in the message.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> SmokeTest.runSmokeTest(new String[] {"9.9"}));
        assertTrue(missing.getMessage().contains("Sürüm bulunamadı"));
    }

    @Test
    void downloaderRefusesAWrongSha1AndSkipsAFileInPlace(@TempDir Path dir) throws Exception {
        String manifest = TestSupport.mojangUrl() + "/mc/game/version_manifest_v2.json";
        Path target = dir.resolve("manifest.json");
        // A SHA-1 of forty zeros does not match the file, so the download must fail and leave
        // neither the target nor its .part file behind.
        assertThrows(RuntimeException.class, () -> Downloader.downloadFile(manifest, target, "0".repeat(40)));
        assertFalse(Files.exists(target));
        assertFalse(Files.exists(dir.resolve("manifest.json.part")));

        // A null hash downloads the file without a check. Its real SHA-1 then proves the skip: a
        // file already in place with a matching hash is not fetched again, otherwise the
        // unreachable address would throw.
        Downloader.downloadFile(manifest, target, null);
        String sha1 = FileSha1.sha1Hex(target);
        Downloader.downloadFile("http://127.0.0.1:1/yok", target, sha1);
        assertTrue(Files.exists(target));
    }

    @Test
    void rulesAllowDisallowOsAndFeatures() {
        String os = "{\"name\":\"" + OperatingSystem.osName() + "\"}";
        // Null rules allow and an empty array disallows. An allow rule for another OS name
        // disallows, and a later disallow for this OS overrides an earlier general allow.
        assertTrue(RuleEvaluator.isAllowed(null, Map.of()));
        assertFalse(RuleEvaluator.isAllowed(rules("[]"), Map.of()));
        assertTrue(RuleEvaluator.isAllowed(rules("[{\"action\":\"allow\",\"os\":" + os + "}]"), Map.of()));
        assertFalse(RuleEvaluator.isAllowed(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"başka\"}}]"), Map.of()));
        assertFalse(RuleEvaluator.isAllowed(
                rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":" + os + "}]"), Map.of()));
        // A rule that needs the is_demo_user feature applies only when the features map sets it to
        // true.
        JsonArray demo = rules("[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}]");
        assertFalse(RuleEvaluator.isAllowed(demo, Map.of()));
        assertTrue(RuleEvaluator.isAllowed(demo, Map.of("is_demo_user", true)));
    }

    private static JsonArray rules(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }
}
