/*
 * Runs an end-to-end check of mod installation and the launch verifier against a live backend,
 * using a fresh temporary directory as the game root. It first searches for mods and installs some
 * (sodium, then iris), and tries to install a forbidden mod (litematica). It then calls
 * ModSetVerifier.verify four times: once on the clean setup, and once after each of three
 * tamperings (a foreign jar in mods/, an overwritten installed jar, a hand-written registry
 * entry). Each check goes through report, which updates the static pass and fail counters that
 * finish reads at the end. The steps depend on their order, since later counts assume the earlier
 * installs succeeded.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Mod kurulumu ve başlatma doğrulayıcısı üzerinde uçtan uca tarama. Geçici bir
 * dizinde, verilen backend'e karşı gerçek indirmeyle çalışır:
 *
 *   1. Yasaklı bir modu kurmaya çalışma                          → reddedilmeli
 *   2. mods.json'a elle uydurma kayıt ekleme                    → yüklenmemeli
 *   3. Kurulu doğrulanmış jar'ın içeriğini değiştirme           → tespit + yeniden indir
 *   4. mods/ klasörüne dışarıdan jar atma                        → karantina
 *
 * Başarısız kontrol varsa süreç 1 koduyla çıkar.
 */
public final class ModSecurityTest {

    /**
     * Static counters shared by report and finish; they are never reset, so a second runTests call
     * in the same JVM would add to the earlier totals.
     */
    private static int passedCount = 0;
    private static int failedCount = 0;

    private ModSecurityTest() {}

    /**
     * Counts the check as passed or failed and prints it with a "[+]" or "[!]" marker; detail must
     * be non-null because isBlank is called on it, and a blank detail prints only the name.
     */
    private static void report(String name, boolean ok, String detail) {
        if (ok) {
            passedCount++;
            System.out.println("  [+] " + name + (detail.isBlank() ? "" : " — " + detail));
        } else {
            failedCount++;
            System.out.println("  [!] " + name + (detail.isBlank() ? "" : " — " + detail));
        }
    }

    public static void runTests(String[] args) throws IOException, InterruptedException {
        // With no arguments the run targets a backend on the local loopback address.
        String backend = args.length > 0 ? args[0] : "http://127.0.0.1:3999";
        Path tempDir = Files.createTempDirectory("melretro-modtest");
        // The registry file path is set before any install or listing call, so every InstalledMods
        // call in this run works on the temporary mods.json.
        System.setProperty("melretro.modsFile", tempDir.resolve("mods.json").toString());
        MelreTroPaths paths = new MelreTroPaths(tempDir);
        ModStoreClient client = new ModStoreClient(backend);
        // No-op listeners: progress output is not checked anywhere in this run.
        ProgressListener ignoreProgress = new ProgressListener() {
            @Override
            public void onStatus(String message) {
            }

            @Override
            public void onProgress(double fraction) {
            }
        };
        ModInstaller.Listener ignoreInstall = new ModInstaller.Listener() {
            @Override
            public void onStatus(String message) {
            }

            @Override
            public void onProgress(double fraction) {
            }
        };

        System.out.println("\nBackend: " + backend + "\nGeçici dizin: " + tempDir + "\n");

        // ====================== Kurulum akışı ======================
        System.out.println("[1] Arama");
        ModStoreClient.StoreResponse response = client.search("sodium", 0, 10, "", "relevance");
        // Only checks that results are non-empty and that one has the slug "sodium"; ranking and
        // paging are not checked.
        report("sonuç geldi", !response.mods().isEmpty(), response.mods().size() + " mod");
        report("sodium listede", response.mods().stream().anyMatch(mod -> mod.slug().equals("sodium")), "");

        System.out.println("\n[2] Kurulum");
        ModInstaller.InstallOutcome sodiumResult = ModInstaller.install(client, paths, "sodium", null, ignoreInstall);
        report("sodium kuruldu", sodiumResult.success(), sodiumResult.success() ? sodiumResult.dependencies().size() + " jar" : sodiumResult.message());
        List<InstalledMods.InstalledMod> installedList = InstalledMods.list();
        // Expects exactly one registry entry, and that it is sodium; this is the first install
        // into an empty temp directory.
        report("kayda yazıldı", installedList.size() == 1 && installedList.get(0).name().equals("sodium"), "");
        // Only an empty list stops the run here; a failed name check still continues with whatever
        // entry is first.
        if (installedList.isEmpty()) {
            // Sonraki kontroller kurulu sodium'a dayanır
            finish(tempDir);
            return;
        }
        // This path is reused in step 7, where the same file is overwritten.
        Path sodiumJar = InstalledMods.jarPath(paths, installedList.get(0));
        report("jar diskte", Files.exists(sodiumJar), Files.exists(sodiumJar)
                ? Files.size(sodiumJar) / 1024L + " KB" : "yok");
        report("kaydedilen sha512 dosyayla uyuşuyor",
                ModSetVerifier.sha512Hex(sodiumJar).equalsIgnoreCase(installedList.get(0).sha512()), "");

        System.out.println("\n[3] Zorunlu bağımlılık otomatik kuruluyor mu (iris → sodium)");
        ModInstaller.InstallOutcome irisResult = ModInstaller.install(client, paths, "iris", null, ignoreInstall);
        report("iris kuruldu", irisResult.success(), irisResult.success() ? "" : irisResult.message());
        // Exactly two entries means iris was added and sodium was not registered again; a
        // duplicate sodium entry would give three.
        report("sodium tekrar indirilmedi", InstalledMods.list().size() == 2, InstalledMods.list().size() + " mod kayıtlı");

        System.out.println("\n[4] Yasaklı mod");
        ModInstaller.InstallOutcome forbiddenResult = ModInstaller.install(client, paths, "litematica", null, ignoreInstall);
        report("litematica reddedildi", !forbiddenResult.success(), forbiddenResult.message());

        // ====================== Başlatma kapısı ======================
        System.out.println("\n[5] Başlatma kapısı: normal durum");
        ModSetVerifier.Result normal = ModSetVerifier.verify(client, paths, ignoreProgress);
        report("zorunlu Simple Voice Chat otomatik kuruldu",
                InstalledMods.list().stream().anyMatch(mod -> mod.name().equals("simple-voice-chat") && mod.isEnabled()), "");
        // Three jars are expected: sodium, iris and simple-voice-chat, which the verifier is
        // expected to have added on its own.
        report("3 jar onaylandı", normal.jars().size() == 3, normal.jars().size() + " jar");
        report("zorunlu mod hatası yok", !normal.hasRequiredError(), "");
        report("reddedilen yok", normal.rejected().isEmpty(), String.join(" | ", normal.rejected()));
        report("mod-seti hash çifti hazır", normal.hashes().size() == 3, "");

        // ====================== Saldırı 1: sahte jar mods/ klasörüne ======================
        System.out.println("\n[6] SALDIRI: mods/ klasörüne meşru isimli hile jar'ı atılıyor");
        Path modsDir = tempDir.resolve("mods");
        Files.createDirectories(modsDir);
        // The file name matches a real release, but the content is plain text, so it cannot match
        // any recorded hash.
        Path fakeJar = modsDir.resolve("sodium-fabric-0.6.13+mc1.21.4.jar"); // gerçek adı taklit ediyor
        Files.writeString(fakeJar, "BU BIR HILE JAR'I OLABILIRDI", StandardCharsets.UTF_8);
        ModSetVerifier.Result withFake = ModSetVerifier.verify(client, paths, ignoreProgress);
        report("sahte jar mods/ klasöründen kaldırıldı", !Files.exists(fakeJar), "");
        // The file is expected to be moved, under the same name, to mods-karantina at the temp
        // root, a sibling of mods/.
        report("karantinaya alındı",
                Files.exists(tempDir.resolve("mods-karantina").resolve(fakeJar.getFileName().toString())), "");
        report("classpath'e girmedi (yine 3 jar)", withFake.jars().size() == 3, withFake.jars().size() + " jar");
        report("kullanıcıya bildirildi", !withFake.rejected().isEmpty(),
                withFake.rejected().isEmpty() ? "" : withFake.rejected().get(0));

        // ====================== Saldırı 2: kurulu jar'ın içeriği değiştiriliyor ======================
        System.out.println("\n[7] SALDIRI: kurulu jar'ın içeriği değiştiriliyor");
        // Overwrites the registered jar in place; a passing run needs verify to fetch it again, so
        // the jar count stays 3 and the hash matches the record again.
        Files.writeString(sodiumJar, "DEGISTIRILMIS ICERIK", StandardCharsets.UTF_8);
        ModSetVerifier.Result withTampered = ModSetVerifier.verify(client, paths, ignoreProgress);
        report("bozuk jar tespit edilip yeniden indirildi", withTampered.jars().size() == 3,
                withTampered.jars().size() + " jar");
        report("dosya tekrar doğru hash'te",
                ModSetVerifier.sha512Hex(sodiumJar).equalsIgnoreCase(
                        InstalledMods.list().stream().filter(mod -> mod.name().equals("sodium")).findFirst().orElseThrow().sha512()), "");

        // ====================== Saldırı 3: mods.json'a elle kayıt ekleme ======================
        System.out.println("\n[8] SALDIRI: mods.json'a elle uydurma kayıt ekleniyor");
        Path hackJar = paths.libraryFile("melretro-mods/HACK1234-HACK5678.jar");
        Files.createDirectories(hackJar.getParent());
        Files.writeString(hackJar, "SAHTE MOD", StandardCharsets.UTF_8);
        List<InstalledMods.InstalledMod> tampered = new ArrayList<>(InstalledMods.list());
        // The fake entry's sha512 and sha1 are computed from the fake file itself, so a hash
        // comparison alone would accept it. The test expects rejection anyway, with a reason
        // naming "Hile Modu".
        tampered.add(new InstalledMods.InstalledMod(
                "HACK1234", "hile", "Hile Modu", "HACK5678", "1.0", "hile.jar",
                ModSetVerifier.sha512Hex(hackJar), FileSha1.sha1Hex(hackJar),
                9L, true, false));
        InstalledMods.save(tampered);
        ModSetVerifier.Result withHack = ModSetVerifier.verify(client, paths, ignoreProgress);
        report("elle eklenen kayıt yüklenmedi", withHack.jars().size() == 3, withHack.jars().size() + " jar");
        report("sebep bildirildi", withHack.rejected().stream().anyMatch(reason -> reason.contains("Hile Modu")),
                String.join(" | ", withHack.rejected()));

        // ====================== Kaldırma ======================
        System.out.println("\n[9] Kaldırma");
        // Uninstall takes the project id, not the slug; the check below looks for the name "iris"
        // in the registry.
        ModInstaller.uninstall(paths, "YL57xq9U"); // iris
        report("iris kaydı silindi", InstalledMods.list().stream().noneMatch(mod -> mod.name().equals("iris")), "");

        finish(tempDir);
    }

    /** Özeti yazar, geçici dizini siler; kalan kontrol varsa 1 ile çıkar. */
    private static void finish(Path tempDir) {
        System.out.println("\nSONUÇ: " + passedCount + " geçti, " + failedCount + " kaldı\n");
        // Deletes the temp directory before any exit, so it is removed whether checks failed or
        // not.
        deleteRecursively(tempDir);
        // Exits with 1 only when a check failed; on success the method returns normally without
        // calling System.exit.
        if (failedCount > 0) System.exit(1);
    }

    private static void deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts each path after the paths under it, so files are deleted before
            // their directories. Failures are ignored, so anything left over stays on disk.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }
}
