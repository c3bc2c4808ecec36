/*
 * Decides which mod jars go on the game's classpath. verify runs three passes. First, it installs
 * and enables each required mod from the backend's recommended list. Second, it moves everything
 * in mods/ into mods-karantina. Third, it checks each enabled record against the backend's version
 * data and its jar's SHA-512, downloading the jar again if it is missing or changed. Reasons for
 * skipped mods collect in rejected, and hasRequiredError is set when a required mod could not be
 * installed, verified or downloaded; startGame aborts on that flag.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.InstalledMods.InstalledMod;
import unnamed.ModStoreClient.StoreVersion;

/**
 * Başlatma kapısı: oyuna yalnız mağazanın onayladığı mod jar'ları girer. Zorunlu modları kurar/açar,
 * {@code mods/} klasörüne dışarıdan konanları karantinaya alır, her kaydı backend'in sürümüyle karşılaştırır
 * ve bozulan jar'ı yeniden indirir.
 */
public final class ModSetVerifier {

    /** Onaylanan bir jar'ın özet çifti. */
    public record JarHash(String sha1, String sha512) {}

    /** {@code jars}: sınıf yoluna girecek onaylı jar'lar; {@code rejected}: kullanıcıya gösterilecek sebepler. */
    public record Result(List<Path> jars, List<JarHash> hashes, List<String> rejected, boolean hasRequiredError) {}

    public static Result verify(ModStoreClient client, MelreTroPaths paths, ProgressListener listener)
            throws IOException {
        listener.onStatus("Modlar doğrulanıyor…");
        List<String> rejected = new ArrayList<>();
        boolean requiredError = false;

        // Slugs are lowercased once, so the later match on mod names is case-insensitive.
        List<String> required = ModSearch.recommended(client.baseUrl()).stream()
                .filter(ModSearch.ModSearchResult::required)
                .map(mod -> mod.id().toLowerCase(Locale.ROOT)).toList();
        for (String slug : required) {
            // The list is read before any install, so a mod installed in this iteration is not in
            // it; such a mod is already recorded as enabled by ModInstaller.
            List<InstalledMod> mods = InstalledMods.list();
            if (!InstalledMods.contains(mods, slug)) {
                ModInstaller.InstallOutcome outcome = ModInstaller.install(client, paths, slug, null, listener);
                if (!outcome.success()) {
                    rejected.add("Zorunlu mod " + slug + " kurulamadı: " + outcome.message());
                    requiredError = true;
                }
            }
            // A required mod that the user disabled is switched back on.
            mods.stream().filter(mod -> mod.name().equalsIgnoreCase(slug) && !mod.isEnabled())
                    .forEach(mod -> InstalledMods.update(mod.withEnabled(true)));
        }

        Path modsDir = paths.getRoot().resolve("mods");
        if (Files.isDirectory(modsDir)) {
            Path quarantine = Files.createDirectories(paths.getRoot().resolve("mods-karantina"));
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path file : files.toList()) {
                    // Every entry is moved, whatever its name; REPLACE_EXISTING overwrites an
                    // earlier quarantined file with the same name.
                    Files.move(file, quarantine.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    rejected.add(file.getFileName() + " mağazadan kurulmadığı için karantinaya alındı");
                }
            }
        }

        // The records are read again so that the mods installed and re-enabled above are included.
        List<InstalledMod> enabled = InstalledMods.list().stream().filter(InstalledMod::isEnabled).toList();
        Map<String, StoreVersion> versions = client.versions(enabled.stream().map(InstalledMod::versionId).toList())
                .stream().collect(Collectors.toMap(StoreVersion::id, Function.identity()));
        List<Path> jars = new ArrayList<>();
        List<JarHash> hashes = new ArrayList<>();
        for (InstalledMod mod : enabled) {
            boolean isRequired = required.contains(mod.name().toLowerCase(Locale.ROOT));
            StoreVersion version = versions.get(mod.versionId());
            // A mod is rejected if the backend does not know its version, the version belongs to
            // another project, or the backend's SHA-512 differs from the record's.
            if (version == null || !version.projectId().equals(mod.id())
                    || !version.sha512().equalsIgnoreCase(mod.sha512())) {
                rejected.add(mod.title() + " mağazada doğrulanamadı, yüklenmedi");
                requiredError |= isRequired;
                continue;
            }
            Path jar = InstalledMods.jarPath(paths, mod);
            try {
                // The local jar is compared with the recorded hash; downloadJar checks the new
                // file again against both hashes.
                if (!Files.exists(jar) || !mod.sha512().equalsIgnoreCase(sha512Hex(jar))) {
                    ModInstaller.downloadJar(paths, mod, version.url(), listener);
                }
            } catch (Exception e) {
                rejected.add(mod.title() + " indirilemedi: " + e.getMessage());
                requiredError |= isRequired;
                continue;
            }
            jars.add(jar);
            // Each accepted mod adds one jar and one hash pair, at the same index in both lists.
            hashes.add(new JarHash(mod.sha1(), mod.sha512()));
        }
        return new Result(jars, hashes, rejected, requiredError);
    }

    public static String sha512Hex(Path file) {
        return FileSha1.digestHex(file, "SHA-512");
    }

    private ModSetVerifier() {}
}
