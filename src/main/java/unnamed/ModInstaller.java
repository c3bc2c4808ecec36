/*
 * Installs store mods with their required dependencies and removes installed mods, keeping the
 * InstalledMods records in step with the jars stored under the library folder. install fetches the
 * project, installs each dependency that has no record, then installs the pinned or current
 * version of the mod itself. installVersion downloads and verifies a jar before recording it, so a
 * record is written only for a file that passed both hash checks. Any failure inside install is
 * returned as an unsuccessful InstallOutcome rather than thrown.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import unnamed.InstalledMods.InstalledMod;
import unnamed.ModStoreClient.StoreProject;
import unnamed.ModStoreClient.StoreVersion;

/** Mağazadan mod kurar (zorunlu bağımlılıklarıyla) ve kaldırır; her dosya SHA-1 ve SHA-512 ile doğrulanır. */
public final class ModInstaller {

    /** Mağaza arayüzünün kurulum dinleyicisi; kuruluma her {@link ProgressListener} verilebilir. */
    public interface Listener extends ProgressListener {}

    /** {@code dependencies}: önce kurulan mod, sonra zorunlu bağımlılıkları; başarısızsa {@code message} sebebi söyler. */
    public record InstallOutcome(boolean success, List<InstalledMod> dependencies, String message) {}

    /** {@code versionId}: sabitlenecek sürüm; null ise güncel sürüm kurulur. */
    public static InstallOutcome install(ModStoreClient client, MelreTroPaths paths, String idOrSlug,
                                         String versionId, ProgressListener listener) {
        try {
            StoreProject project = client.project(idOrSlug);
            List<InstalledMod> installed = new ArrayList<>();
            for (String dependencyId : project.dependencies()) {
                // A dependency that already has a record with its id is reused as is, with no
                // download or version check, but still appears in the outcome list.
                InstalledMod existing = InstalledMods.list().stream()
                        .filter(mod -> mod.id().equals(dependencyId)).findFirst().orElse(null);
                if (existing == null) {
                    StoreProject dependency = client.project(dependencyId);
                    existing = installVersion(paths, dependency, dependency.version(), true, listener);
                }
                installed.add(existing);
            }
            // A null versionId takes the project's current version; otherwise the pinned id is
            // looked up on the backend, and an unknown id throws, which the catch below turns into
            // a failed outcome.
            StoreVersion version = versionId == null ? project.version()
                    : client.versions(List.of(versionId)).stream().findFirst()
                            .orElseThrow(() -> new IllegalStateException("Sürüm bulunamadı: " + versionId));
            // Inserted at index 0 so the list starts with the requested mod, followed by its
            // dependencies.
            installed.add(0, installVersion(paths, project, version, false, listener));
            return new InstallOutcome(true, installed, "");
        } catch (Exception e) {
            // Dependencies installed before the failure keep their records and jars; the outcome
            // still reports an empty list.
            return new InstallOutcome(false, List.of(), e.getMessage());
        }
    }

    private static InstalledMod installVersion(MelreTroPaths paths, StoreProject project, StoreVersion version,
                                               boolean dependency, ProgressListener listener)
            throws IOException, InterruptedException {
        InstalledMod mod = new InstalledMod(project.id(), project.slug(), project.title(), version.id(),
                version.number(), version.fileName(), version.sha512(), version.sha1(), version.size(), true, dependency);
        // The download and hash checks happen before the record is written, so a failed download
        // leaves no record behind.
        downloadJar(paths, mod, version.url(), listener);
        InstalledMods.update(mod);
        return mod;
    }

    /** Kaydın jar'ını indirir; SHA-1 Downloader'da, SHA-512 burada kayda karşı doğrulanır. */
    static void downloadJar(MelreTroPaths paths, InstalledMod mod, String url, ProgressListener listener)
            throws IOException, InterruptedException {
        listener.onStatus(mod.title() + " indiriliyor…");
        Path jar = InstalledMods.jarPath(paths, mod);
        Downloader.downloadFile(url, jar, mod.sha1());
        if (!mod.sha512().equalsIgnoreCase(ModSetVerifier.sha512Hex(jar))) {
            // The mismatched file is deleted so that no unverified jar remains at the record's jar
            // path.
            Files.delete(jar);
            throw new IOException("SHA-512 uyuşmadı: " + mod.fileName());
        }
        listener.onProgress(1);
    }

    public static int enabledCount(List<InstalledMod> mods) {
        return (int) mods.stream().filter(InstalledMod::isEnabled).count();
    }

    /** Kaydı ve jar'ını siler. */
    public static void uninstall(MelreTroPaths paths, String id) {
        // All jars for that id are deleted before the records are removed. An IOException stops
        // the method before save, which leaves the record list unchanged.
        List<InstalledMod> mods = InstalledMods.list();
        try {
            for (InstalledMod mod : mods) {
                if (mod.id().equals(id)) Files.deleteIfExists(InstalledMods.jarPath(paths, mod));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mods.removeIf(mod -> mod.id().equals(id));
        InstalledMods.save(mods);
    }

    private ModInstaller() {}
}
