/*
 * Installs one version under the given paths. It looks up the id in the remote manifest, downloads
 * that version's JSON and client jar, then its libraries, filtered by rules and this machine's
 * architecture, with native binaries unpacked into a per-version directory. It then downloads the
 * asset index and every asset object on a thread pool. Each file goes through
 * Downloader.downloadFile, so files whose SHA-1 already matches are not fetched again. Status text
 * and a 0–1 fraction go to the listener, and the fraction starts over for the asset phase. The
 * result bundles the classpath, with library jars first and the client jar last, into an
 * InstalledVersion.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.OperatingSystem.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Bir Minecraft sürümünü indirip kurar:
 * sürüm json → istemci jar → kütüphaneler (zorunluluk kurallarıyla)
 * → natives çıkarımı → varlıklar (asset index + objeler).
 */
public final class GameInstaller {

    private static final String VERSION_MANIFEST_URL =
            "https://launchermeta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String ASSET_BASE_URL = "https://resources.download.minecraft.net/";

    /** Sürüm manifestinin adresi; {@code melretro.manifestUrl} ayarı verilmişse o. */
    static String manifestUrl() {
        // Reads the JVM system property each time it is called, so a value set with -D or
        // System.setProperty replaces the built-in manifest URL.
        return System.getProperty("melretro.manifestUrl", VERSION_MANIFEST_URL);
    }

    private final MelreTroPaths paths;
    private final ProgressListener progress;

    public GameInstaller(MelreTroPaths paths, ProgressListener progress) {
        this.paths = paths;
        this.progress = progress;
    }

    /**
     * Throws IllegalArgumentException if the id is not in the manifest. The version JSON is
     * hash-checked only when the manifest entry carries a sha1, while the client jar and asset
     * index always pass one.
     */
    public InstalledVersion install(String versionId) throws IOException, InterruptedException {
        progress.onStatus("Sürüm listesi alınıyor…");
        JsonObject manifest = JsonUtils.parseObject(Downloader.fetchText(manifestUrl()));

        String url = null;
        String sha1 = null;
        // A linear scan of the manifest; the first entry with an equal id wins.
        for (JsonElement element : manifest.getAsJsonArray("versions")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("id").getAsString().equals(versionId)) {
                url = entry.get("url").getAsString();
                sha1 = entry.has("sha1") ? entry.get("sha1").getAsString() : null;
                break;
            }
        }
        if (url == null) {
            throw new IllegalArgumentException("Sürüm bulunamadı: " + versionId);
        }

        progress.onStatus("Sürüm tanımı indiriliyor…");
        Path versionJsonPath = paths.versionJson(versionId);
        Downloader.downloadFile(url, versionJsonPath, sha1);
        JsonObject versionJson = JsonUtils.parseObject(Files.readString(versionJsonPath));

        progress.onStatus("İstemci indiriliyor…");
        JsonObject client = versionJson.getAsJsonObject("downloads").getAsJsonObject("client");
        Path jarPath = paths.versionJar(versionId);
        Downloader.downloadFile(client.get("url").getAsString(), jarPath, client.get("sha1").getAsString());

        List<Path> classpath = new ArrayList<>();
        Path nativesDir = paths.nativesDir(versionId);
        Files.createDirectories(nativesDir);
        downloadLibraries(versionJson.getAsJsonArray("libraries"), classpath, nativesDir);
        // Appended after every library, so the client jar is always the last classpath entry.
        classpath.add(jarPath);

        String assetIndexId = downloadAssets(versionJson);

        String mainClass = versionJson.get("mainClass").getAsString();
        return new InstalledVersion(versionId, mainClass, classpath, nativesDir,
                paths.getRoot(), assetIndexId, paths.assetsDir(), versionJson);
    }

    /**
     * Walks the libraries in order, adding jars to classpath and unpacking natives. Every entry,
     * whether downloaded or skipped, advances the fraction done/total. For example, with 40
     * entries the tenth reports 0.25.
     */
    private void downloadLibraries(JsonArray libraries, List<Path> classpath, Path nativesDir)
            throws IOException, InterruptedException {
        int total = libraries.size();
        AtomicInteger done = new AtomicInteger();
        // RuleEvaluator is given an empty feature map, so no feature flag is reported as set.
        Map<String, Boolean> features = Map.of(); // özellik bayrakları (is_demo vb.) yok

        for (JsonElement element : libraries) {
            JsonObject library = element.getAsJsonObject();

            // --- zorunluluk kuralları ---
            if (library.has("rules") && !RuleEvaluator.isAllowed(library.getAsJsonArray("rules"), features)) {
                // Libraries rejected by the rules still count toward progress so the fraction
                // reaches 1.0.
                progress.onProgress(done.incrementAndGet() / (double) total);
                continue;
            }

            if (library.has("downloads")) {
                JsonObject downloads = library.getAsJsonObject("downloads");

                // 1) Bağımsız "artifact" kütüphaneleri
                if (downloads.has("artifact")) {
                    JsonObject artifact = downloads.getAsJsonObject("artifact");
                    String libPath = artifact.get("path").getAsString();
                    // Artifact yolu "natives-*" ise eski format: sadece bu makineyle eşleşenleri al.
                    boolean oldStyleNatives = libPath.contains("natives");
                    // An older-style natives artifact built for another architecture is skipped
                    // without downloading; see matchesArch.
                    if (oldStyleNatives && !matchesArch(libPath)) {
                        progress.onProgress(done.incrementAndGet() / (double) total);
                        continue;
                    }
                    Path target = paths.libraryFile(libPath);
                    progress.onStatus("Kütüphane: " + target.getFileName());
                    Downloader.downloadFile(artifact.get("url").getAsString(), target,
                            artifact.has("sha1") ? artifact.get("sha1").getAsString() : null);
                    // A natives artifact is both placed on the classpath and extracted into
                    // nativesDir.
                    classpath.add(target);
                    if (oldStyleNatives) {
                        extractNatives(target, nativesDir);
                    }
                }

                // 2) "natives" blokları (eski format: classifiers altında)
                if (library.has("natives") && downloads.has("classifiers")) {
                    JsonObject nativesMap = library.getAsJsonObject("natives");
                    if (nativesMap.has(Platform.nativesKey())) {
                        // "${arch}" becomes "32" when the architecture is "x86" and "64"
                        // otherwise. For example, "natives-${arch}" on arm64 becomes "natives-64".
                        // Classifier jars are only extracted, never added to the classpath.
                        String classifierKey = nativesMap.get(Platform.nativesKey()).getAsString()
                                .replace("${arch}", Platform.arch().equals("x86") ? "32" : "64");
                        JsonObject classifiers = downloads.getAsJsonObject("classifiers");
                        if (classifiers.has(classifierKey)) {
                            JsonObject classifier = classifiers.getAsJsonObject(classifierKey);
                            Path target = paths.libraryFile(classifier.get("path").getAsString());
                            Downloader.downloadFile(classifier.get("url").getAsString(), target,
                                    classifier.get("sha1").getAsString());
                            extractNatives(target, nativesDir);
                        }
                    }
                }
            }
            // One progress tick per library that was not skipped above.
            progress.onProgress(done.incrementAndGet() / (double) total);
        }
    }

    /**
     * Downloads the index and all unique objects, then returns the index id. The method declares
     * no checked exceptions, so the body is wrapped and any Throwable, including IOException or
     * InterruptedException, is rethrown unchanged through sneakyThrow.
     */
    private String downloadAssets(JsonObject versionJson) {
        try {
            progress.onStatus("Varlık listesi indiriliyor…");
            JsonObject assetIndex = versionJson.getAsJsonObject("assetIndex");
            String indexId = assetIndex.get("id").getAsString();
            Path indexFile = paths.assetIndexFile(indexId);
            Downloader.downloadFile(assetIndex.get("url").getAsString(), indexFile, assetIndex.get("sha1").getAsString());

            JsonObject objects = JsonUtils.parseObject(Files.readString(indexFile)).getAsJsonObject("objects");
            int total = objects.size();
            AtomicInteger done = new AtomicInteger();
            progress.onStatus("Varlıklar indiriliyor (" + total + ")…");
            // The system property replaces the asset base URL, the same way manifestUrl works.
            String assetBaseUrl = System.getProperty("melretro.assetsUrl", ASSET_BASE_URL);

            // Eight pool threads download objects in parallel. The done counter is atomic because
            // these threads increment it, and the listener is therefore called from pool threads.
            ExecutorService pool = Executors.newFixedThreadPool(8);
            List<Future<?>> futures = new ArrayList<>();
            Set<String> queued = new HashSet<>(); // aynı içerik birden çok adla listelenebilir
            try {
                for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
                    String hash = entry.getValue().getAsJsonObject().get("hash").getAsString();
                    // A hash already queued is counted as done without another download, so
                    // progress still reaches total.
                    if (!queued.add(hash)) {
                        progress.onProgress(done.incrementAndGet() / (double) total);
                        continue;
                    }
                    futures.add(pool.submit(() -> {
                        Path target = paths.assetObjectFile(hash);
                        // The object URL is the base, then the first two hash characters, a slash
                        // and the full hash. For example, hash "ab12…" gives base + "ab/ab12…".
                        // The hash itself is passed as the expected SHA-1.
                        Downloader.downloadFile(assetBaseUrl + hash.substring(0, 2) + "/" + hash, target, hash);
                        progress.onProgress(done.incrementAndGet() / (double) total);
                        return null;
                    }));
                }
                // Waits in submission order. On the first failure it cancels every future, stops
                // the pool and rethrows the task's cause if that cause is an Exception, otherwise
                // the ExecutionException itself.
                for (Future<?> future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        futures.forEach(f -> f.cancel(true));
                        pool.shutdownNow();
                        if (e.getCause() instanceof Exception ex) {
                            throw ex;
                        }
                        throw e;
                    }
                }
            } finally {
                // After success this lets the idle threads end. After shutdownNow it has no
                // further effect.
                pool.shutdown();
            }
            return indexId;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Yol bilgisinden bu makineyle uyumlu natives artifact'ı mı? */
    private static boolean matchesArch(String path) {
        // A path containing "-arm64" matches only on arm64, and one containing "-x86" only on x86.
        // A path with neither marker matches only on other architectures. For example, a path with
        // "-arm64" on x86 gives false.
        boolean isArm = path.contains("-arm64");
        boolean isX86 = path.contains("-x86");
        return switch (Platform.arch()) {
            case "arm64" -> isArm;
            case "x86" -> isX86;
            default -> !isArm && !isX86;
        };
    }

    /** Jar içindeki yerel kütüphaneleri (.dll/.so/.dylib/.jnilib) {@code nativesDir}'e çıkarır. */
    private void extractNatives(Path jarFile, Path nativesDir) throws IOException {
        // Files.copy reads from the zip stream only up to the end of the current entry, so each
        // native file is copied separately. Directories and META-INF entries are skipped.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jarFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                if (name.startsWith("META-INF/")) continue;
                if (name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib") || name.endsWith(".jnilib")) {
                    // Yalnızca dosya adını al — iç dizin varsa düzleştir
                    Path out = nativesDir.resolve(Path.of(name).getFileName().toString());
                    // Because names are flattened, a later entry with the same file name, even
                    // from another jar, replaces an earlier one.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Denetlenen hataları (InterruptedException/IOException dahil) sarmadan
     * çağırana yeniden fırlatır.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the
        // compiler sees the branch end.
        throw (T) error;
    }
}
