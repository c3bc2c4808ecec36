/*
 * Holds what install gathered so a launch step can read it without parsing again: main class,
 * classpath, natives directory, asset index id and directories, and the parsed version JSON. All
 * fields are public and final.
 */
package unnamed;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

/**
 * Kurulum biter bitmez başlatmaya yetecek her şey: sınıf yolu (jar + tüm kütüphaneler),
 * natives dizini, yükleyiciye verilecek argümanlar için gereken değişkenler.
 */
public final class InstalledVersion {
    public final String versionId;
    public final String mainClass;
    /**
     * Stores the list it was given, in install order with the client jar last.
     */
    public final List<Path> classpath;
    public final Path nativesDir;
    /**
     * GameInstaller fills this with the paths root.
     */
    public final Path gameDir;
    public final String assetIndexId;
    public final Path assetsDir;
    public final JsonObject versionJson;

    public InstalledVersion(String versionId, String mainClass, List<Path> classpath, Path nativesDir,
                            Path gameDir, String assetIndexId, Path assetsDir, JsonObject versionJson) {
        this.versionId = versionId;
        this.mainClass = mainClass;
        this.classpath = classpath;
        this.nativesDir = nativesDir;
        this.gameDir = gameDir;
        this.assetIndexId = assetIndexId;
        this.assetsDir = assetsDir;
        this.versionJson = versionJson;
    }
}
