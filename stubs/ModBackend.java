// Stand-in: MelreTro mod backend'inin küçük, çalışan yerine geçeni (gerçek sunucu burada yok).
// Katalog classpath'teki /mod-catalog.json'dan okunur; jar'lar başlangıçta deterministik üretilir.
// Testler start(0) ile başlatır; elle README'deki komutla (port argümanı, varsayılan 3999).
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

public final class ModBackend {
    static final Gson GSON = new Gson();

    public static HttpServer start(int port) throws IOException {
        JsonObject catalog;
        try (Reader r = new InputStreamReader(ModBackend.class.getResourceAsStream("/mod-catalog.json"), StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(r).getAsJsonObject();
        }
        List<JsonObject> mods = new ArrayList<>();
        Map<String, byte[]> jars = new HashMap<>(); // versionId -> jar baytları
        for (JsonElement e : catalog.getAsJsonArray("mods")) {
            JsonObject m = e.getAsJsonObject();
            mods.add(m);
            jars.put(ver(m).get("id").getAsString(), jar(m));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) { handle(ex, catalog, mods, jars); }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, JsonObject catalog, List<JsonObject> mods, Map<String, byte[]> jars) throws IOException {
        String path = ex.getRequestURI().getPath(), base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!ex.getRequestMethod().equals("GET")) { ex.sendResponseHeaders(404, -1); return; }
        if (path.equals("/api/mods/search")) {
            json(ex, search(mods, q));
        } else if (path.equals("/api/mods/page")) {
            JsonObject o = new JsonObject();
            o.add("limit", catalog.get("limit"));
            json(ex, o);
        } else if (path.equals("/api/mods/recommended")) {
            JsonArray a = new JsonArray();
            for (JsonObject m : mods) if (bool(m, "recommended")) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(m, "slug"));
                o.addProperty("required", bool(m, "required"));
                a.add(o);
            }
            json(ex, a);
        } else if (path.startsWith("/api/mods/project/")) {
            String key = path.substring("/api/mods/project/".length());
            JsonObject m = mods.stream().filter(x -> str(x, "id").equals(key) || str(x, "slug").equalsIgnoreCase(key)).findFirst().orElse(null);
            JsonObject o = new JsonObject();
            if (m == null) o.addProperty("error", "Mod bulunamadı: " + key);
            else if (m.has("forbidden")) o.addProperty("error", str(m, "forbidden"));
            else {
                for (String k : List.of("id", "slug", "title")) o.add(k, m.get(k));
                o.add("version", version(m, jars, base));
                o.add("dependencies", m.has("requires") ? m.get("requires") : new JsonArray());
            }
            json(ex, o);
        } else if (path.equals("/api/mods/versions")) {
            Set<String> ids = new HashSet<>(Arrays.asList(q.getOrDefault("ids", "").split(",")));
            JsonArray a = new JsonArray();
            for (JsonObject m : mods)
                if (!m.has("forbidden") && ids.contains(ver(m).get("id").getAsString())) a.add(version(m, jars, base));
            json(ex, a);
        } else if (path.startsWith("/api/mods/file/") && path.endsWith(".jar")
                && jars.containsKey(path.substring(15, path.length() - 4))) {
            byte[] b = jars.get(path.substring(15, path.length() - 4));
            ex.getResponseHeaders().set("Content-Type", "application/java-archive");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
        } else {
            ex.sendResponseHeaders(404, -1); // ikonlar dahil geri kalan her şey
        }
    }

    static JsonObject search(List<JsonObject> mods, Map<String, String> p) {
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT), cat = p.getOrDefault("category", "");
        String sort = p.getOrDefault("sort", "relevance");
        int offset = Integer.parseInt(p.getOrDefault("offset", "0")), limit = Integer.parseInt(p.getOrDefault("limit", "20"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject m : mods) {
            if (m.has("forbidden") || !(cat.isEmpty() || m.getAsJsonArray("categories").contains(new JsonPrimitive(cat)))) continue;
            if (nameHit(m, q) || str(m, "description").toLowerCase(Locale.ROOT).contains(q)) hits.add(m);
        }
        // List.sort kararlıdır: eşitlerde katalog sırası korunur
        switch (sort) {
            case "downloads" -> hits.sort(Comparator.comparingLong((JsonObject m) -> m.get("downloads").getAsLong()).reversed());
            case "updated" -> hits.sort(Comparator.comparing((JsonObject m) -> str(m, "updated")).reversed());
            default -> hits.sort(Comparator.comparing((JsonObject m) -> !nameHit(m, q)));
        }
        JsonArray arr = new JsonArray();
        for (JsonObject m : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            JsonObject o = new JsonObject();
            for (String k : List.of("id", "slug", "title", "description", "downloads", "categories")) o.add(k, m.get(k));
            arr.add(o);
        }
        JsonObject res = new JsonObject();
        res.add("mods", arr);
        res.addProperty("nextOffset", offset + arr.size());
        res.addProperty("hasMore", offset + arr.size() < hits.size());
        return res;
    }

    static boolean nameHit(JsonObject m, String q) {
        return str(m, "title").toLowerCase(Locale.ROOT).contains(q) || str(m, "slug").toLowerCase(Locale.ROOT).contains(q);
    }

    static JsonObject version(JsonObject m, Map<String, byte[]> jars, String base) {
        JsonObject v = ver(m), o = new JsonObject();
        byte[] b = jars.get(str(v, "id"));
        o.add("id", v.get("id"));
        o.add("projectId", m.get("id"));
        o.add("number", v.get("number"));
        o.add("fileName", v.get("fileName"));
        o.addProperty("url", base + "/api/mods/file/" + str(v, "id") + ".jar");
        o.addProperty("sha1", digest("SHA-1", b));
        o.addProperty("sha512", digest("SHA-512", b));
        o.addProperty("size", b.length);
        return o;
    }

    // Tek girdili (fabric.mod.json), sabit zaman damgalı zip: her çalıştırmada aynı baytlar
    static byte[] jar(JsonObject m) throws IOException {
        JsonObject fmj = new JsonObject();
        fmj.addProperty("schemaVersion", 1);
        fmj.add("id", m.get("slug"));
        fmj.add("version", ver(m).get("number"));
        fmj.add("name", m.get("title"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            ZipEntry e = new ZipEntry("fabric.mod.json");
            e.setTime(315532800000L); // 1980-01-01 UTC
            zip.putNextEntry(e);
            zip.write(GSON.toJson(fmj).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bos.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && i < kv.length() - 1) map.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void json(HttpExchange ex, JsonElement body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    static JsonObject ver(JsonObject m) { return m.getAsJsonObject("version"); }
    static String str(JsonObject o, String k) { return o.get(k).getAsString(); }
    static boolean bool(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }

    static String digest(String alg, byte[] b) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance(alg).digest(b)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 3999).getAddress().getPort();
        System.out.println("MelreTro mod backend stand-in çalışıyor: http://127.0.0.1:" + port);
    }
}
