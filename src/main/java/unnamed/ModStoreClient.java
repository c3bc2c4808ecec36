package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

/** MelreTro mod backend'inin istemcisi: arama, mağaza ayarı, mod ve sürüm bilgileri. */
public final class ModStoreClient {

    public record StoreMod(String id, String slug, String title, String description, long downloads,
                           List<String> categories) {}

    public record StoreResponse(List<StoreMod> mods, int nextOffset, boolean hasMore) {}

    /** Mağazanın ayarı: bir oyuncunun en fazla kaç modu açık olabilir. */
    public record StorePage(int limit) {}

    /** Bir modun bir sürümünün dosyası: indirme adresi ve özetleri. */
    public record StoreVersion(String id, String projectId, String number, String fileName, String url,
                               String sha1, String sha512, long size) {}

    /** Bir mod, güncel sürümü ve zorunlu bağımlılıkları (proje kimlikleri); reddedildiyse yalnız {@code error}. */
    public record StoreProject(String id, String slug, String title, StoreVersion version,
                               List<String> dependencies, String error) {}

    private final String baseUrl;

    public ModStoreClient(String baseUrl) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    public String baseUrl() {
        return baseUrl;
    }

    public StoreResponse search(String query, int offset, int limit, String category, String sort) {
        return get("/api/mods/search?q=" + encode(query) + "&offset=" + offset + "&limit=" + limit
                + "&category=" + encode(category) + "&sort=" + encode(sort), StoreResponse.class);
    }

    public StorePage fetchPage() {
        return get("/api/mods/page", StorePage.class);
    }

    /** Kimlik ya da slug ile mod; yasaklı ya da bilinmeyen modda backend'in sebebiyle hata fırlatır. */
    public StoreProject project(String idOrSlug) {
        StoreProject project = get("/api/mods/project/" + encode(idOrSlug), StoreProject.class);
        if (project.error() != null) {
            throw new IllegalStateException(project.error());
        }
        return project;
    }

    /** Verilen sürüm kimliklerinden backend'in tanıdıkları; bilinmeyenler listede yer almaz. */
    public List<StoreVersion> versions(Collection<String> ids) {
        return List.of(get("/api/mods/versions?ids=" + encode(String.join(",", ids)), StoreVersion[].class));
    }

    <T> T get(String path, Class<T> type) {
        try {
            return JsonUtils.fromJson(Downloader.fetchText(baseUrl + path), type);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("İstek kesildi: " + path, e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
