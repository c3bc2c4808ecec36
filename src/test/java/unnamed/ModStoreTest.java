/*
 * Exercises store search, recommendations and the page setting as the store window calls them. It
 * then opens the window and picks a category while the window's first search is still running. The
 * assertions depend on the local backend's catalog: more than 20 visible mods, a litematica entry
 * that never shows, iris first for "Shader", a social category, one required recommendation and a
 * limit of 30.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import unnamed.ModStoreClient.StoreMod;
import unnamed.ModStoreClient.StoreResponse;

/** Mağaza araması, pencerenin çağırdığı gibi, backend stand-in'ine karşı. */
class ModStoreTest {

    @Test
    void searchPagesFiltersAndSorts() throws Exception {
        ModStoreClient client = new ModStoreClient(TestSupport.backendUrl());
        // An empty query and an empty category match every visible mod, so the first page of 20 is
        // full and hasMore is true.
        StoreResponse first = client.search("", 0, 20, "", "relevance");
        assertEquals(20, first.mods().size());
        assertTrue(first.hasMore());
        // The second page starts at nextOffset; hasMore being false there means the two pages
        // together hold the whole result.
        StoreResponse second = client.search("", first.nextOffset(), 20, "", "relevance");
        assertFalse(second.hasMore());
        List<StoreMod> all = new ArrayList<>(first.mods());
        all.addAll(second.mods());
        assertTrue(all.size() > 20);
        // litematica must be absent both from the full listing and from a search by its own name.
        assertTrue(all.stream().noneMatch(mod -> mod.slug().equals("litematica")));
        assertTrue(client.search("litematica", 0, 20, "", "relevance").mods().isEmpty());

        List<StoreMod> shaders = client.search("Shader", 0, 20, "", "relevance").mods();
        // The local backend sorts title or slug matches ahead of description-only matches, so iris
        // is expected first for "Shader".
        assertEquals("iris", shaders.get(0).slug());

        List<StoreMod> social = client.search("", 0, 20, "social", "relevance").mods();
        assertFalse(social.isEmpty());
        assertTrue(social.size() < all.size());
        assertTrue(social.stream().allMatch(mod -> mod.categories().contains("social")));

        // Under the downloads sort each count must be no higher than the one before it. The
        // comparison with the updated order only shows that the two sorts differ for this catalog.
        List<StoreMod> popular = client.search("", 0, 40, "", "downloads").mods();
        for (int i = 1; i < popular.size(); i++) {
            assertTrue(popular.get(i - 1).downloads() >= popular.get(i).downloads());
        }
        assertFalse(popular.equals(client.search("", 0, 40, "", "updated").mods()));
    }

    @Test
    void recommendedRequiredAndLimit() throws Exception {
        String url = TestSupport.backendUrl();
        // The trailing slash checks that ModStoreClient strips trailing slashes from the base URL,
        // so paths do not end up with a double slash.
        List<ModSearch.ModSearchResult> recommended = ModSearch.recommended(url + "/");
        assertTrue(recommended.contains(new ModSearch.ModSearchResult("sodium", false)));
        assertTrue(recommended.contains(new ModSearch.ModSearchResult("simple-voice-chat", true)));
        assertEquals(1, recommended.stream().filter(ModSearch.ModSearchResult::required).count());
        assertEquals(30, new ModStoreClient(url).fetchPage().limit());
    }

    @Test
    void aCategoryPickedDuringTheFirstSearchShowsItsMods() throws Exception {
        String url = TestSupport.backendUrl();
        List<String> social = new ModStoreClient(url).search("", 0, 20, "social", "relevance").mods().stream()
                .map(StoreMod::title).toList();
        // Pencere açılır açılmaz, ilk arama sürerken "Sosyal" seçilir
        Platform.startup(() -> {
            new ModStoreWindow(url, null).show();
            // The category label is found by its kategori property, and its click handler is
            // called directly with a null event while the first search may still be running.
            Window.getWindows().get(0).getScene().getRoot().lookupAll(".label").stream()
                    .filter(node -> "social".equals(node.getProperties().get("kategori")))
                    .findFirst().orElseThrow().getOnMouseClicked().handle(null);
        });
        // The loop polls up to 100 times at 100 ms intervals, about ten seconds, until every
        // social title is on screen.
        for (int i = 0; i < 100 && !shownTexts().containsAll(social); i++) {
            Thread.sleep(100);
        }
        assertTrue(shownTexts().containsAll(social), shownTexts().toString());
    }

    /**
     * Label texts are read on the JavaFX thread through runLater, and the calling thread blocks on
     * the future. The store window is taken to be the first open window, and every .label node is
     * cast to Label.
     */
    private static Set<String> shownTexts() throws Exception {
        CompletableFuture<Set<String>> texts = new CompletableFuture<>();
        Platform.runLater(() -> texts.complete(Window.getWindows().get(0).getScene().getRoot().lookupAll(".label")
                .stream().map(node -> ((Label) node).getText()).collect(Collectors.toSet())));
        return texts.get();
    }
}
