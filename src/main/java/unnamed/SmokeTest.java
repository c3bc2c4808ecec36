/*
 * Checks the download path end to end without a GUI. It fetches the manifest, finds the version
 * given as the first argument (default "1.21.1"), and downloads its JSON and client jar with SHA-1
 * verification, printing each step. It uses the same lookup as GameInstaller.install, but a
 * missing id throws RuntimeException and nothing is written into the launcher's own directories.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * GUI gerektirmeyen uçtan uca doğrulama.
 */
public final class SmokeTest {

    private SmokeTest() {
    }

    public static void runSmokeTest(String[] args) throws IOException, InterruptedException {
        String versionId = args.length > 0 ? args[0] : "1.21.1";

        System.out.println("[1/3] Sürüm manifesti alınıyor…");
        String manifestJson = Downloader.fetchText(GameInstaller.manifestUrl());
        var manifest = JsonUtils.parseObject(manifestJson);

        String versionUrl = null;
        String versionSha1 = null;
        for (var element : manifest.getAsJsonArray("versions")) {
            var entry = element.getAsJsonObject();
            if (entry.get("id").getAsString().equals(versionId)) {
                versionUrl = entry.get("url").getAsString();
                versionSha1 = entry.has("sha1") ? entry.get("sha1").getAsString() : null;
                break;
            }
        }
        if (versionUrl == null) {
            throw new RuntimeException("Sürüm bulunamadı: " + versionId);
        }

        // A new temporary directory on each run means the already-downloaded skip never applies,
        // so the client jar is always fetched and its hash checked. The directory is left behind
        // afterwards.
        Path temp = Files.createTempDirectory("noise-smoke");
        System.out.println("[2/3] Sürüm json indiriliyor: " + versionUrl);
        Path versionJson = temp.resolve(versionId + ".json");
        Downloader.downloadFile(versionUrl, versionJson, versionSha1);

        var json = JsonUtils.parseObject(Files.readString(versionJson));
        var client = json.getAsJsonObject("downloads").getAsJsonObject("client");
        Path jar = temp.resolve("client.jar");

        System.out.println("[3/3] client.jar indiriliyor + sha1 doğrulanıyor…");
        // If the hash does not match after three attempts, downloadFile throws, so the success
        // line below is printed only after verification.
        Downloader.downloadFile(client.get("url").getAsString(), jar, client.get("sha1").getAsString());

        System.out.println("BAŞARILI ✓  " + Files.size(jar) + " bayt, sha1 doğrulandı.");
        System.out.println("Konum: " + jar);
    }
}
