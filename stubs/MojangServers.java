// Stand-in: Mojang'ın sürüm manifesti, sürüm dosyası, kütüphane ve varlık sunucularının küçük, çalışan yerine geçeni
// (bu makineden ulaşılamazlar). Minecraft'ın hiçbir parçası yeniden yazılmadı: istemci jar'ı yalnızca StandInGame'i,
// kütüphane ve varlıklar küçük sabit içerikleri taşır. JSON'lar Mojang'ın biçimini izler; her sha1 sunulan baytlardan hesaplanır.
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.zip.*;

public final class MojangServers {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    // sürüm kimliği, varlık dizini kimliği, yayın zamanı
    private static final String[][] VERSIONS = {{"1.21.4", "19", "2024-12-03T10:12:57+00:00"}, {"1.21.1", "17", "2024-08-08T12:24:45+00:00"}};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4000);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Mojang stand-in sunucusu çalışıyor: " + base);
        System.out.println("Başlatıcıya şu JVM seçeneklerini verin:");
        System.out.println("-Dmelretro.manifestUrl=" + base + "/mc/game/version_manifest_v2.json -Dmelretro.assetsUrl=" + base + "/resources/");
    }

    /** 127.0.0.1:port'a bağlanır (0 = boş bir port), tüm içeriği bellekte kurar ve GET isteklerini sunar. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Map<String, byte[]> files = content("http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", ex -> {
            // Only GET requests are served here; every other method gets 404.
            byte[] body = "GET".equals(ex.getRequestMethod()) ? files.get(ex.getRequestURI().getPath()) : null;
            if (body == null) ex.sendResponseHeaders(404, -1);
            else { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); }
            ex.close();
        });
        server.start();
        return server;
    }

    /** Yol → bayt haritası: manifest, sürüm dosyaları, istemci jar'ı, kütüphaneler, varlık dizinleri ve nesneleri. */
    static Map<String, byte[]> content(String base) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        byte[] game;
        try (InputStream in = MojangServers.class.getResourceAsStream("StandInGame.class")) {
            if (in == null) throw new FileNotFoundException("StandInGame.class sınıf yolunda yok");
            game = in.readAllBytes();
        }
        JsonObject client = put(files, base, "/v1/objects/%s/client.jar",
                zip(Map.of("META-INF/MANIFEST.MF", manifest("Main-Class: stubs.StandInGame\r\n"), "stubs/StandInGame.class", game)));

        // kütüphaneler: düz bir artifact, yalnızca macOS'a izin veren bir tane ve eski tarz native'ler
        JsonObject brigadier = lib(files, base, "com/mojang/brigadier/1.3.10/brigadier-1.3.10.jar", libJar("com.mojang:brigadier:1.3.10"));
        JsonObject objc = lib(files, base, "ca/weblite/java-objc-bridge/1.1/java-objc-bridge-1.1.jar", libJar("ca.weblite:java-objc-bridge:1.1"));
        byte[] nativesJar = zip(Map.of("META-INF/MANIFEST.MF", manifest(""), "liblwjgl.so", bytes("stand-in linux native\n"),
                "lwjgl.dll", bytes("stand-in windows native\n"), "liblwjgl.dylib", bytes("stand-in macos native\n")));
        JsonObject classifiers = new JsonObject();
        for (String c : List.of("natives-linux", "natives-windows", "natives-macos"))
            classifiers.add(c, lib(files, base, "org/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-" + c + ".jar", nativesJar));

        // varlık nesneleri: ad → içerik; hash = içeriğin sha1'i
        Map<String, byte[]> assets = new TreeMap<>(Map.of(
                "minecraft/lang/tr_tr.json", bytes("{\"menu.singleplayer\":\"Tek Oyunculu\",\"menu.quit\":\"Oyundan Çık\"}\n"),
                "minecraft/sounds/ambient/cave/cave1.ogg", bytes("OggS stand-in mağara sesi\n"),
                "icons/icon_16x16.png", bytes("PNG stand-in simge\n")));
        JsonObject objects = new JsonObject();
        long total = 0;
        for (var e : assets.entrySet()) {
            String hash = sha1(e.getValue());
            files.put("/resources/" + hash.substring(0, 2) + "/" + hash, e.getValue());
            JsonObject o = new JsonObject();
            o.addProperty("hash", hash);
            o.addProperty("size", e.getValue().length);
            objects.add(e.getKey(), o);
            total += e.getValue().length;
        }
        JsonObject index = new JsonObject();
        index.add("objects", objects);

        JsonArray versions = new JsonArray();
        for (String[] v : VERSIONS) {
            String id = v[0], indexId = v[1], time = v[2];
            JsonObject assetIndex = put(files, base, "/v1/packages/%s/" + indexId + ".json", json(index));
            assetIndex.addProperty("id", indexId);
            assetIndex.addProperty("totalSize", total);
            // The version file carries only part of what a real release version file has; for
            // example, there is no logging section, and only a few game arguments are included.
            String version = """
                {"id": "%s", "type": "release", "time": "%s", "releaseTime": "%s", "mainClass": "stubs.StandInGame",
                 "minimumLauncherVersion": 21, "complianceLevel": 1, "assets": "%s", "assetIndex": %s,
                 "downloads": {"client": %s}, "javaVersion": {"component": "java-runtime-delta", "majorVersion": 21},
                 "libraries": [
                  {"name": "com.mojang:brigadier:1.3.10", "downloads": {"artifact": %s}},
                  {"name": "ca.weblite:java-objc-bridge:1.1", "downloads": {"artifact": %s},
                   "rules": [{"action": "allow", "os": {"name": "osx"}}]},
                  {"name": "org.lwjgl:lwjgl-platform:2.9.4", "downloads": {"classifiers": %s},
                   "natives": {"linux": "natives-linux", "windows": "natives-windows", "osx": "natives-macos"},
                   "extract": {"exclude": ["META-INF/"]}}],
                 "arguments": {
                  "game": ["--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
                   "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                   "--accessToken", "${auth_access_token}",
                   {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"}],
                  "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                   "-Djava.library.path=${natives_directory}", "-cp", "${classpath}"]}}
                """.formatted(id, time, time, indexId, assetIndex, client, brigadier, objc, classifiers);
            JsonObject entry = put(files, base, "/v1/packages/%s/" + id + ".json", json(JsonParser.parseString(version)));
            entry.remove("size");
            entry.addProperty("id", id);
            entry.addProperty("type", "release");
            entry.addProperty("time", time);
            entry.addProperty("releaseTime", time);
            entry.addProperty("complianceLevel", 1);
            versions.add(entry);
        }
        // Here latest.snapshot names the release id; in the real manifest it names the newest
        // snapshot, which is usually a different id.
        JsonObject manifest = JsonParser.parseString("{\"latest\": {\"release\": \"1.21.4\", \"snapshot\": \"1.21.4\"}}").getAsJsonObject();
        manifest.add("versions", versions);
        files.put("/mc/game/version_manifest_v2.json", json(manifest));
        return files;
    }

    /** Baytları pathFormat'taki %s yerine sha1 konmuş yola koyar; {url, sha1, size} döndürür. */
    private static JsonObject put(Map<String, byte[]> files, String base, String pathFormat, byte[] body) {
        String sha1 = sha1(body), path = pathFormat.formatted(sha1);
        files.put(path, body);
        JsonObject o = new JsonObject();
        o.addProperty("url", base + path);
        o.addProperty("sha1", sha1);
        o.addProperty("size", body.length);
        return o;
    }

    /** Kütüphaneyi /maven/ altına koyar; {path, url, sha1, size} döndürür. */
    private static JsonObject lib(Map<String, byte[]> files, String base, String path, byte[] jar) {
        JsonObject o = new JsonObject();
        o.addProperty("path", path);
        put(files, base, "/maven/" + path, jar).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static byte[] libJar(String name) throws IOException {
        return zip(Map.of("META-INF/MANIFEST.MF", manifest(""), "stand-in.txt", bytes("Stand-in kütüphane: " + name + "\n")));
    }

    private static byte[] manifest(String extra) { return bytes("Manifest-Version: 1.0\r\n" + extra + "\r\n"); }

    /** Gerçek bir zip; girdiler ada göre sıralı (META-INF/ başta), sabit zamanlı, yani baytlar her seferinde aynı. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var e : new TreeMap<>(entries).entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] json(JsonElement e) { return bytes(GSON.toJson(e) + "\n"); }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String sha1(byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
