package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Kurulu modların kayıtları (JSON). Dosya {@code melretro.modsFile} ayarıyla verilir; yoksa
 * {@code .melretro/installed-mods.json} (aynı klasördeki {@code mods.json} ModPrefs'indir).
 */
public final class InstalledMods {

    /** {@code name}: modun slug'ı; {@code dependency}: başka bir modun bağımlılığı olarak kuruldu. */
    public record InstalledMod(String id, String name, String title, String versionId, String version,
                               String fileName, String sha512, String sha1, long sizeBytes,
                               boolean enabled, boolean dependency) {
        public boolean isEnabled() {
            return enabled;
        }

        public boolean isDependency() {
            return dependency;
        }

        public InstalledMod withEnabled(boolean value) {
            return new InstalledMod(id, name, title, versionId, version, fileName, sha512, sha1, sizeBytes,
                    value, dependency);
        }
    }

    private static Path file() {
        String configured = System.getProperty("melretro.modsFile");
        return configured != null ? Path.of(configured) : new MelreTroPaths().getRoot().resolve("installed-mods.json");
    }

    /** Kayıtlar her çağrıda dosyadan yeniden okunur; dosya yoksa boş liste. */
    public static List<InstalledMod> list() {
        try {
            Path file = file();
            if (!Files.exists(file)) return new ArrayList<>();
            return new ArrayList<>(List.of(JsonUtils.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    InstalledMod[].class)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void save(List<InstalledMod> mods) {
        try {
            Path file = file();
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, JsonUtils.toJson(mods), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Kimliği ya da slug'ı {@code id} olan bir kayıt var mı? */
    public static boolean contains(List<InstalledMod> mods, String id) {
        return mods.stream().anyMatch(mod -> mod.id().equals(id) || mod.name().equalsIgnoreCase(id));
    }

    /** Aynı kimlikli kaydı yerinde yenisiyle değiştirir; yoksa sona ekler. */
    public static void update(InstalledMod mod) {
        List<InstalledMod> mods = list();
        boolean known = mods.stream().anyMatch(existing -> existing.id().equals(mod.id()));
        mods.replaceAll(existing -> existing.id().equals(mod.id()) ? mod : existing);
        if (!known) mods.add(mod);
        save(mods);
    }

    public static Path jarPath(MelreTroPaths paths, InstalledMod mod) {
        return paths.libraryFile("melretro-mods/" + mod.id() + "-" + mod.versionId() + ".jar");
    }

    private InstalledMods() {}
}
