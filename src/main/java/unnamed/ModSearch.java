package unnamed;

import java.util.List;

/** Backend'in önerdiği modlar; {@code required} olanlar her oyuncuda kurulu ve açık olmalıdır. */
public final class ModSearch {

    /** {@code id}: modun slug'ı. */
    public record ModSearchResult(String id, boolean required) {}

    public static List<ModSearchResult> recommended(String baseUrl) {
        return List.of(new ModStoreClient(baseUrl).get("/api/mods/recommended", ModSearchResult[].class));
    }

    private ModSearch() {}
}
