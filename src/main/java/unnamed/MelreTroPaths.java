/*
 * Resolves each launcher file location from a single root directory, which defaults to .melretro
 * under APPDATA or, when APPDATA is unset, the user home.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Başlatıcı dizini düzeni — {@code .minecraft} benzeri yapı */
public final class MelreTroPaths {
    public final Path root;

    public MelreTroPaths() {
        this(defaultRoot());
    }

    public MelreTroPaths(Path root) {
        this.root = root;
    }

    private static Path defaultRoot() {
        String appData = System.getenv("APPDATA");
        Path base = appData != null ? Paths.get(appData) : Paths.get(System.getProperty("user.home"));
        return base.resolve(".melretro");
    }

    /**
     * Version files live in a folder named after the version, for example versionJar("1.0") gives
     * root/versions/1.0/1.0.jar.
     */
    public Path versionDir(String version) { return root.resolve("versions").resolve(version); }
    public Path versionJar(String version) { return versionDir(version).resolve(version + ".jar"); }
    public Path versionJson(String version) { return versionDir(version).resolve(version + ".json"); }
    public Path libraryFile(String relPath) { return root.resolve("libraries").resolve(relPath); }
    public Path nativesDir(String version) { return root.resolve("natives").resolve(version); }
    public Path assetsDir() { return root.resolve("assets"); }
    public Path assetIndexFile(String indexId) { return assetsDir().resolve("indexes").resolve(indexId + ".json"); }
    public Path assetObjectFile(String hash) {
        // Objects are sharded by the first two hash characters: hash ab12… maps to
        // assets/objects/ab/ab12…; a hash shorter than two characters throws.
        String sub = hash.substring(0, 2);
        return assetsDir().resolve("objects").resolve(sub).resolve(hash);
    }

    public Path getRoot() { return root; }
}
