/*
 * Builds and runs a modal, undecorated JavaFX window with two tabs: one searches a remote mod
 * catalogue page by page, the other lists installed mods so they can be toggled or removed.
 * Typing, the sort box and the category chips all go through searchMods, which resets paging and
 * bumps a generation counter. fetchMods then queries ModStoreClient on a daemon thread and posts
 * result cards back through Platform.runLater, dropping replies from older searches. Install
 * buttons run ModInstaller on their own thread and then rebuild the installed list from
 * InstalledMods. show() must run first, because it creates every widget the other methods touch.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public final class ModStoreWindow {
    /**
     * Built from the untrimmed API URL, while baseUrl below holds the trimmed form used for icon
     * links.
     */
    private final ModStoreClient api;
    private final MelreTroPaths paths;
    private final Stage owner;
    private final String baseUrl;

    private Stage storeStage;
    private VBox storePane;
    private VBox installedPane;
    private VBox resultsBox;
    private VBox installedListBox;
    private Label statusLabel;
    private Label summaryLabel;
    private Button loadMoreButton;
    private Button storeTabButton;
    private Button installedTabButton;
    private ScrollPane resultsScroll;
    private ScrollPane installedScroll;

    /**
     * An empty string means no category filter; it matches the first CATEGORIES entry, so that
     * chip starts out highlighted.
     */
    private String selectedCategory = "";
    /**
     * Filled in by the sort box: "relevance", "downloads" or "updated".
     */
    private String sortOrder = "relevance";
    /**
     * Offset of the next page to request; reset to 0 by each new search and then set from the
     * server's nextOffset.
     */
    private int offset = 0;
    /**
     * Set while a fetch is in flight; it blocks only "load more" requests, because a fresh search
     * always goes ahead.
     */
    private boolean loading = false;
    /**
     * Bumped by each new search; a worker keeps the value it started with and drops its result if
     * the two no longer match.
     */
    private int searchGeneration = 0;
    /**
     * While true, the results scroll listener snaps the list back to the top; a user scroll or
     * click, or the timer after the first page, clears it.
     */
    private boolean keepScrollTop = false;
    /**
     * Lower-cased ids from the recommended list; they stay empty until loadRecommended has stored
     * a non-empty list.
     */
    private Set<String> recommendedIds = Set.of();
    /**
     * A subset of recommendedIds whose mods cannot be switched off or removed in the installed
     * tab.
     */
    private Set<String> requiredIds = Set.of();
    /**
     * Cap on enabled mods used by installMod and the footer; 40 until the store page reports its
     * own limit.
     */
    private int modLimit = 40;

    /**
     * Runs on the search worker thread, not the FX thread, because fetchMods calls it before each
     * query.
     */
    private void loadRecommended() {
        // Once a non-empty list is stored, later searches skip the network calls here.
        if (!recommendedIds.isEmpty()) {
            return;
        }
        // Onerilen ve zorunlu mod kimlikleri ile kurulum siniri bir kez yuklenir
        Set<String> recommended = new LinkedHashSet<>();
        // LinkedHashSet keeps the server order and drops duplicates; ids are lower-cased with
        // Locale.ROOT so lookups ignore case.
        Set<String> required = new LinkedHashSet<>();
        for (ModSearch.ModSearchResult mod : ModSearch.recommended(baseUrl)) {
            String id = mod.id().toLowerCase(Locale.ROOT);
            recommended.add(id);
            if (mod.required()) {
                required.add(id);
            }
        }
        // The page is fetched only to read its install limit.
        ModStoreClient.StorePage page = api.fetchPage();
        // With an empty list nothing is stored, so the next fetch tries again.
        if (recommended.isEmpty()) {
            return;
        }
        recommendedIds = recommended;
        requiredIds = required;
        modLimit = page.limit();
        // The footer shows modLimit, so it is redrawn on the FX thread once the real limit is
        // known.
        Platform.runLater(this::updateSummary);
    }

    private static final String TEXT_COLOR = "#eef3f8";
    private static final String MUTED_TEXT_COLOR = "#8aa0b2";
    private static final String DIM_TEXT_COLOR = "#5a6570";
    /**
     * Inline card styles swap between this and CARD_HOVER_STYLE on mouse enter and exit; only the
     * fill and border alpha differ.
     */
    private static final String CARD_STYLE =
            "-fx-background-color: rgba(255,255,255,0.04); -fx-background-radius: 12;"
            + " -fx-border-color: rgba(170,185,197,0.12); -fx-border-radius: 12;"
            + " -fx-border-width: 1;";
    private static final String CARD_HOVER_STYLE =
            "-fx-background-color: rgba(255,255,255,0.07); -fx-background-radius: 12;"
            + " -fx-border-color: rgba(170,185,197,0.28); -fx-border-radius: 12;"
            + " -fx-border-width: 1;";
    private static final String PRIMARY_BUTTON_STYLE =
            "-fx-background-color: linear-gradient(to right, #9fb0bd, #cbd6df); "
            + "-fx-text-fill: #0c0f13; -fx-font-weight: bold; -fx-font-size: 12px; "
            + "-fx-background-radius: 9; -fx-padding: 7 0; -fx-cursor: hand;";
    private static final String SECONDARY_BUTTON_STYLE =
            "-fx-background-color: rgba(255,255,255,0.08); -fx-text-fill: #cbd6df; "
            + "-fx-font-size: 12px; -fx-background-radius: 9; -fx-padding: 7 0; "
            + "-fx-cursor: hand; -fx-border-color: rgba(170,185,197,0.22); "
            + "-fx-border-radius: 9; -fx-border-width: 1;";
    /**
     * Given to an install button once its mod is present, so the button reads as a status tag
     * rather than an action.
     */
    private static final String INSTALLED_BADGE_STYLE =
            "-fx-background-color: rgba(143,201,160,0.14); -fx-text-fill: #8fc9a0; "
            + "-fx-font-size: 12px; -fx-background-radius: 9; -fx-padding: 7 0;";
    private static final String SEARCH_FIELD_STYLE =
            "-fx-background-color: rgba(255,255,255,0.06); -fx-text-fill: #eaf1f8; "
            + "-fx-prompt-text-fill: #7d8fa0; -fx-background-radius: 10; "
            + "-fx-border-radius: 10; -fx-border-color: rgba(170,185,197,0.20); "
            + "-fx-border-width: 1; -fx-padding: 9 12; -fx-font-size: 12.5px;";

    // Combo, kaydirma cubugu, onay kutusu ve ilerleme cubugu icin koyu tema
    private static final String CSS_DATA_URL = "data:text/css;base64," + Base64.getEncoder().encodeToString((
            ".combo-box { -fx-background-color: rgba(255,255,255,0.06); -fx-background-radius: 10;\n"
            + "    -fx-border-color: rgba(170,185,197,0.20); -fx-border-radius: 10; -fx-border-width: 1; }\n"
            + ".combo-box .list-cell { -fx-text-fill: #dce6ee; -fx-background-color: transparent;\n"
            + "    -fx-font-size: 12px; -fx-padding: 4 8; }\n"
            + ".combo-box .arrow { -fx-background-color: #8aa0b2; }\n"
            + ".combo-box-popup .list-view { -fx-background-color: #12161d;\n"
            + "    -fx-border-color: rgba(170,185,197,0.25); -fx-border-radius: 8; -fx-background-radius: 8; }\n"
            + ".combo-box-popup .list-view .list-cell { -fx-text-fill: #cbd6df; -fx-padding: 7 12; }\n"
            + ".combo-box-popup .list-view .list-cell:filled:hover,\n"
            + ".combo-box-popup .list-view .list-cell:filled:selected {\n"
            + "    -fx-background-color: rgba(170,185,197,0.18); -fx-text-fill: #eef3f8; }\n"
            + ".scroll-pane > .viewport { -fx-background-color: transparent; }\n"
            + ".scroll-bar:vertical, .scroll-bar:horizontal { -fx-background-color: transparent; }\n"
            + ".scroll-bar .track { -fx-background-color: transparent; -fx-border-color: transparent; }\n"
            + ".scroll-bar .thumb { -fx-background-color: rgba(170,185,197,0.26); -fx-background-radius: 6; }\n"
            + ".scroll-bar .thumb:hover { -fx-background-color: rgba(170,185,197,0.42); }\n"
            + ".scroll-bar .increment-button, .scroll-bar .decrement-button,\n"
            + ".scroll-bar .increment-arrow, .scroll-bar .decrement-arrow {\n"
            + "    -fx-background-color: transparent; -fx-padding: 0; -fx-shape: null; }\n"
            + ".check-box .box { -fx-background-color: rgba(255,255,255,0.07); -fx-background-radius: 4;\n"
            + "    -fx-border-color: rgba(170,185,197,0.35); -fx-border-radius: 4; -fx-border-width: 1; }\n"
            + ".check-box:selected .box { -fx-background-color: #cbd6df; -fx-border-color: #cbd6df; }\n"
            + ".check-box:selected .mark { -fx-background-color: #0c0f13; }\n"
            + ".progress-bar > .track { -fx-background-color: rgba(255,255,255,0.08); -fx-background-radius: 4; }\n"
            + ".progress-bar > .bar { -fx-background-color: #9fb0bd; -fx-background-radius: 4;\n"
            + "    -fx-background-insets: 0; -fx-padding: 2; }\n"
            + ".text-field:focused { -fx-border-color: rgba(159,176,189,0.55); }\n"
    ).getBytes(StandardCharsets.UTF_8));

    // Arama kategorileri (filtre degeri, etiket)
    private static final String[][] CATEGORIES = {
            {"", "Hepsi"},
            {"optimization", "Performans"},
            {"utility", "Kullanışlı"},
            {"decoration", "Görünüm"},
            {"social", "Sosyal"},
            {"adventure", "Macera"},
    };

    /**
     * Builds nothing on screen; all widgets are created later by show().
     */
    public ModStoreWindow(String apiBaseUrl, Stage owner) {
        this.api = new ModStoreClient(apiBaseUrl);
        this.paths = new MelreTroPaths();
        this.owner = owner;
        // Strips every trailing slash, so a base ending in one or more slashes still gives a
        // single slash before "/api/mods/icon/".
        this.baseUrl = apiBaseUrl.replaceAll("/+$", "");
    }

    /**
     * Builds the widget tree, fills both tabs and shows the stage; each call creates a new Stage
     * and replaces the fields that point at widgets.
     */
    public void show() {
        storeStage = new Stage();
        storeStage.initOwner(owner);
        // Application-modal, so other windows of the app take no input until this one closes.
        storeStage.initModality(Modality.APPLICATION_MODAL);
        storeStage.initStyle(StageStyle.UNDECORATED);

        Label title = new Label("Modlar");
        title.setStyle("-fx-font-size: 19px; -fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");

        Label closeButton = new Label("✕");
        closeButton.setStyle("-fx-text-fill: " + MUTED_TEXT_COLOR + "; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 6;");
        closeButton.setOnMouseEntered(event -> closeButton.setStyle(
                "-fx-text-fill: " + TEXT_COLOR + "; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 6;"));
        closeButton.setOnMouseExited(event -> closeButton.setStyle(
                "-fx-text-fill: " + MUTED_TEXT_COLOR + "; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 6;"));
        // The close glyph, the Kapat button and Escape all just close the stage; there is no other
        // teardown.
        closeButton.setOnMouseClicked(event -> storeStage.close());

        HBox headerRow = new HBox(title, spacer(), closeButton);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // Fixed explanatory text; the filtering it mentions is not done in this class.
        Label tagline = new Label("Modrinth'in tamamında arama yapabilirsin. "
                + "Sunucu kurallarına aykırı modlar (hile, x-ray, radar, freecam) listede çıkmaz.");
        tagline.setWrapText(true);
        tagline.setStyle("-fx-text-fill: " + DIM_TEXT_COLOR + "; -fx-font-size: 11px;");

        // Sekmeler
        storeTabButton = new Button("Mağaza");
        installedTabButton = new Button("Kurulu");
        // Both tab buttons go through setStoreTabActive, which also restyles them and reloads the
        // installed list when that tab opens.
        storeTabButton.setOnAction(event -> setStoreTabActive(true));
        installedTabButton.setOnAction(event -> setStoreTabActive(false));
        HBox tabBar = new HBox(6, storeTabButton, installedTabButton);

        // Arama
        TextField searchField = new TextField();
        searchField.setPromptText("Mod ara:  shader, harita, envanter, zoom…");
        searchField.setStyle(SEARCH_FIELD_STYLE);
        HBox.setHgrow(searchField, Priority.ALWAYS);

        // Siralama
        ComboBox<String> sortCombo = new ComboBox<>();
        sortCombo.getItems().addAll("En uygun", "En çok indirilen", "Yeni güncellenen");
        sortCombo.getSelectionModel().selectFirst();
        sortCombo.setStyle("-fx-background-color: rgba(255,255,255,0.06); -fx-background-radius: 10; "
                + "-fx-border-color: rgba(170,185,197,0.20); -fx-border-radius: 10; -fx-border-width: 1;");
        sortCombo.setPrefWidth(160);
        // Any new sort choice restarts the search from page one with the current text.
        sortCombo.setOnAction(event -> {
            int index = sortCombo.getSelectionModel().getSelectedIndex();
            // Index 1 and 2 map to server sort keys; 0, or -1 when nothing is selected, falls back
            // to relevance.
            sortOrder = switch (index) {
                case 1 -> "downloads";
                case 2 -> "updated";
                default -> "relevance";
            };
            searchMods(searchField.getText());
        });

        HBox searchRow = new HBox(8, searchField, sortCombo);
        searchRow.setAlignment(Pos.CENTER_LEFT);

        // Debounces typing: every text change restarts this 350 ms pause, so a search runs only
        // 350 ms after the last keystroke.
        PauseTransition delay = new PauseTransition(Duration.millis(350));
        delay.setOnFinished(event -> searchMods(searchField.getText()));
        searchField.textProperty().addListener((obs, oldValue, newValue) -> delay.playFromStart());

        // Kategori cipleri
        HBox categoryRow = new HBox(6);
        for (String[] category : CATEGORIES) {
            // Each chip keeps its filter value as a node property that refreshCategoryChips reads
            // back when it restyles.
            categoryRow.getChildren().add(categoryChip(category[0], category[1], categoryRow, searchField));
        }
        // Styles the chips once before any click, which highlights the empty-valued "all" chip.
        refreshCategoryChips(categoryRow);

        // Magaza listesi
        resultsBox = new VBox(9);
        statusLabel = new Label("");
        statusLabel.setStyle("-fx-text-fill: " + MUTED_TEXT_COLOR + "; -fx-font-size: 12px; -fx-padding: 24 0;");
        statusLabel.setWrapText(true);
        loadMoreButton = new Button("Daha fazla göster");
        loadMoreButton.setStyle(SECONDARY_BUTTON_STYLE);
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        // Hidden and unmanaged until a page reports hasMore, so it takes no space in the list
        // before then.
        loadMoreButton.setVisible(false);
        loadMoreButton.setManaged(false);
        // false means append: the current offset and generation are kept and the next page is
        // fetched.
        loadMoreButton.setOnAction(event -> fetchMods(searchField.getText(), false));

        // Status text, cards and the load-more button scroll together inside one VBox.
        resultsScroll = scrollWrap(new VBox(9, statusLabel, resultsBox, loadMoreButton));
        // Yeni aramada liste en ustte tutulur; kullanici kaydirinca bu birakilir
        resultsScroll.vvalueProperty().addListener((obs, oldValue, newValue) -> {
            // A new list can nudge the scroll position while it lays out; while the flag holds,
            // any non-zero value is forced back to 0.
            if (keepScrollTop && newValue.doubleValue() != 0.0) {
                resultsScroll.setVvalue(0);
            }
        });
        // Any wheel scroll or mouse press by the user ends the forced scroll-to-top at once.
        resultsScroll.setOnScroll((ScrollEvent event) -> keepScrollTop = false);
        resultsScroll.setOnMousePressed((MouseEvent event) -> keepScrollTop = false);

        // Kurulu liste
        installedListBox = new VBox(9);
        installedScroll = scrollWrap(installedListBox);

        VBox storeBody = new VBox(10, searchRow, categoryRow, resultsScroll);
        VBox.setVgrow(resultsScroll, Priority.ALWAYS);
        VBox installedBody = new VBox(10, installedScroll);
        VBox.setVgrow(installedScroll, Priority.ALWAYS);

        // Both tab bodies sit in one StackPane; setStoreTabActive shows one and unmanages the
        // other.
        StackPane panes = new StackPane(storeBody, installedBody);
        VBox.setVgrow(panes, Priority.ALWAYS);

        summaryLabel = new Label("");
        summaryLabel.setStyle("-fx-text-fill: " + DIM_TEXT_COLOR + "; -fx-font-size: 11.5px;");
        Button doneButton = new Button("Kapat");
        doneButton.setStyle(PRIMARY_BUTTON_STYLE);
        doneButton.setPrefWidth(120);
        doneButton.setOnAction(event -> storeStage.close());
        HBox footer = new HBox(12, summaryLabel, spacer(), doneButton);
        footer.setAlignment(Pos.CENTER_LEFT);

        VBox body = new VBox(12, headerRow, tagline, tabBar, panes, footer);
        body.setPadding(new Insets(22));
        body.setStyle("-fx-background-color: rgba(13,16,22,0.99); -fx-background-radius: 16; "
                + "-fx-border-radius: 16; -fx-border-color: rgba(170,185,197,0.22); -fx-border-width: 1;");

        // These fields must be set before setStoreTabActive runs at the end of show(), since it
        // dereferences them.
        storePane = storeBody;
        installedPane = installedBody;

        Scene scene = new Scene(body, 780, 660);
        // A null fill leaves the scene background unpainted outside the rounded body.
        scene.setFill(null);
        scene.getStylesheets().add(CSS_DATA_URL);
        storeStage.setScene(scene);

        // Holds the pointer's scene position from the press; dragging sets the stage to the screen
        // position minus this, so the window follows the pointer without jumping.
        double[] dragOffset = new double[2];
        headerRow.setOnMousePressed(event -> {
            dragOffset[0] = event.getSceneX();
            dragOffset[1] = event.getSceneY();
        });
        headerRow.setOnMouseDragged(event -> {
            storeStage.setX(event.getScreenX() - dragOffset[0]);
            storeStage.setY(event.getScreenY() - dragOffset[1]);
        });
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                storeStage.close();
            }
        });

        // Order matters: panes and tab styles are set, the installed list and footer are filled,
        // the first empty-text search starts, and only then is the stage shown and the search
        // field focused.
        setStoreTabActive(true);
        refreshInstalled();
        searchMods("");
        storeStage.show();
        searchField.requestFocus();
    }

    /**
     * Toggles both visible and managed, so the hidden pane takes no layout space and gets no
     * input.
     */
    private void setStoreTabActive(boolean store) {
        storePane.setVisible(store);
        storePane.setManaged(store);
        installedPane.setVisible(!store);
        installedPane.setManaged(!store);
        storeTabButton.setStyle(store ? activeTabStyle() : inactiveTabStyle());
        installedTabButton.setStyle(store ? inactiveTabStyle() : activeTabStyle());
        // Opening the installed tab rebuilds its list from InstalledMods, so installs done in the
        // store tab show up.
        if (!store) {
            refreshInstalled();
        }
    }

    private static String activeTabStyle() {
        return "-fx-background-color: rgba(170,185,197,0.18); -fx-text-fill: " + TEXT_COLOR + "; "
                + "-fx-font-size: 12.5px; -fx-font-weight: bold; -fx-background-radius: 9; "
                + "-fx-padding: 7 18; -fx-cursor: hand; -fx-border-color: rgba(170,185,197,0.30); "
                + "-fx-border-radius: 9; -fx-border-width: 1;";
    }

    private static String inactiveTabStyle() {
        return "-fx-background-color: transparent; -fx-text-fill: " + MUTED_TEXT_COLOR + "; "
                + "-fx-font-size: 12.5px; -fx-background-radius: 9; -fx-padding: 7 18; -fx-cursor: hand;";
    }

    /**
     * Clicking a chip stores its filter value, restyles the whole row and restarts the search with
     * the current text.
     */
    private Node categoryChip(String value, String label, HBox row, TextField searchField) {
        Label chip = new Label(label);
        chip.getProperties().put("kategori", value);
        chip.setOnMouseClicked(event -> {
            selectedCategory = value;
            refreshCategoryChips(row);
            searchMods(searchField.getText());
        });
        return chip;
    }

    private void refreshCategoryChips(HBox row) {
        for (Node node : row.getChildren()) {
            // String.valueOf turns a missing property into "null", so a node without one is never
            // shown as active.
            String value = String.valueOf(node.getProperties().get("kategori"));
            boolean active = value.equals(selectedCategory);
            node.setStyle("-fx-background-color: " + (active ? "rgba(170,185,197,0.20)" : "rgba(255,255,255,0.04)")
                    + "; -fx-text-fill: " + (active ? TEXT_COLOR : MUTED_TEXT_COLOR)
                    + "; -fx-font-size: 11.5px; -fx-background-radius: 20; -fx-padding: 5 13;"
                    + " -fx-cursor: hand; -fx-border-color: rgba(170,185,197," + (active ? "0.30" : "0.14")
                    + "); -fx-border-radius: 20; -fx-border-width: 1;");
        }
    }

    /**
     * Starts a fresh search: paging goes back to 0, the generation moves on so replies still in
     * flight are ignored, old cards are cleared and the list is pinned to the top.
     */
    private void searchMods(String search) {
        offset = 0;
        searchGeneration++;
        keepScrollTop = true;
        resultsBox.getChildren().clear();
        // The null check covers a call made before show() has built the scroll pane.
        if (resultsScroll != null) {
            resultsScroll.setVvalue(0);
        }
        fetchMods(search, true);
    }

    /**
     * reset true means a first page for a new search; false means the next page of the current
     * one.
     */
    private void fetchMods(String search, boolean reset) {
        // A second "load more" while a fetch runs is dropped; a reset is never blocked here.
        if (loading && !reset) {
            return;
        }
        loading = true;
        // The generation and offset are copied now so the worker and its callbacks use the values
        // from the moment of the request.
        int generation = searchGeneration;
        int requestOffset = offset;
        setStatus(reset ? "Aranıyor…" : "");
        // Disabled until the reply arrives, so one click yields one page.
        loadMoreButton.setDisable(true);

        Thread thread = new Thread(() -> {
            try {
                loadRecommended();
                // Asks for 20 results from requestOffset with the category and sort fields as read
                // on the worker thread.
                ModStoreClient.StoreResponse response = api.search(search, requestOffset, 20, selectedCategory, sortOrder);
                Platform.runLater(() -> {
                    // A reply from an older search returns without touching the list; loading is
                    // left to the newer request.
                    if (generation != searchGeneration) {
                        return;
                    }
                    loading = false;
                    loadMoreButton.setDisable(false);
                    // An empty first page shows a message built from the search text; an empty
                    // later page only ends the paging.
                    if (response.mods().isEmpty() && requestOffset == 0) {
                        setStatus(search.isBlank()
                                ? "Sonuç yok."
                                : "\"" + search + "\" için sonuç bulunamadı. Farklı bir kelime dene.");
                        setShown(loadMoreButton, false);
                        return;
                    }
                    setStatus("");
                    for (ModStoreClient.StoreMod mod : response.mods()) {
                        resultsBox.getChildren().add(storeCard(mod));
                    }
                    // The server's nextOffset drives paging, e.g. a first page from 0 might return
                    // 20, and the next click then asks from 20.
                    offset = response.nextOffset();
                    setShown(loadMoreButton, response.hasMore());
                    // After a first page the scroll is reset once more after layout, and the pin
                    // stays for 1200 ms so late layout passes cannot move it; for later pages the
                    // pin is dropped at once.
                    if (requestOffset == 0) {
                        Platform.runLater(() -> resultsScroll.setVvalue(0));
                        PauseTransition keepTop = new PauseTransition(Duration.millis(1200));
                        keepTop.setOnFinished(event -> keepScrollTop = false);
                        keepTop.play();
                    } else {
                        keepScrollTop = false;
                    }
                });
            } catch (Exception exception) {
                Platform.runLater(() -> {
                    if (generation != searchGeneration) {
                        return;
                    }
                    loading = false;
                    loadMoreButton.setDisable(false);
                    // A failed first page shows an error; a failed later page only re-enables the
                    // button so the user can try again.
                    if (requestOffset == 0) {
                        setStatus("Mağazaya ulaşılamadı. İnternet bağlantını kontrol edip tekrar dene.");
                        setShown(loadMoreButton, false);
                    }
                });
            }
        }, "mod-arama");
        // A daemon thread does not keep the JVM alive if the app exits mid-search.
        thread.setDaemon(true);
        thread.start();
    }

    private void setStatus(String text) {
        statusLabel.setText(text);
        // Blank text hides and unmanages the label so it leaves no gap above the results.
        setShown(statusLabel, !text.isBlank());
    }

    /**
     * Builds one result card: icon, title with an optional badge, description, download count with
     * up to three categories, and an install column.
     */
    private Node storeCard(ModStoreClient.StoreMod mod) {
        // Installed state is read once when the card is built; it changes later only through this
        // card's own install handler.
        boolean installed = InstalledMods.contains(InstalledMods.list(), mod.id());

        Label titleLabel = new Label(mod.title());
        titleLabel.setStyle("-fx-text-fill: " + TEXT_COLOR + "; -fx-font-weight: bold; -fx-font-size: 13.5px;");

        HBox titleLine = new HBox(7, titleLabel);
        titleLine.setAlignment(Pos.CENTER_LEFT);
        // The badge test compares the lower-cased slug against the stored id set.
        if (recommendedIds.contains(mod.slug().toLowerCase(Locale.ROOT))) {
            titleLine.getChildren().add(badge("Önerilen"));
        }

        Label descLabel = new Label(mod.description());
        descLabel.setWrapText(true);
        // Caps the description at 34 px in height, so long text is cut off and cards keep a
        // similar size.
        descLabel.setMaxHeight(34);
        descLabel.setStyle("-fx-text-fill: " + MUTED_TEXT_COLOR + "; -fx-font-size: 11.5px;");

        // For example 12500 downloads with categories [a, b, c, d] gives "12,5B indirme  ·  a, b,
        // c".
        String metaText = formatCount(mod.downloads()) + " indirme"
                + (mod.categories().isEmpty() ? "" : "  ·  " + String.join(", ", firstItems(mod.categories(), 3)));
        Label metaLabel = new Label(metaText);
        metaLabel.setStyle("-fx-text-fill: " + DIM_TEXT_COLOR + "; -fx-font-size: 10.5px;");

        VBox info = new VBox(4, titleLine, descLabel, metaLabel);
        HBox.setHgrow(info, Priority.ALWAYS);

        Button installButton = new Button(installed ? "Kurulu" : "Kur");
        installButton.setStyle(installed ? INSTALLED_BADGE_STYLE : PRIMARY_BUTTON_STYLE);
        installButton.setPrefWidth(104);
        installButton.setMinWidth(104);
        // An installed mod's button is disabled, so it cannot be installed twice from this card.
        installButton.setDisable(installed);

        ProgressBar progress = new ProgressBar(0);
        progress.setPrefWidth(104);
        progress.setPrefHeight(5);
        setShown(progress, false);

        Label cardStatus = new Label("");
        cardStatus.setStyle("-fx-text-fill: " + DIM_TEXT_COLOR + "; -fx-font-size: 10px;");
        cardStatus.setWrapText(true);
        cardStatus.setMaxWidth(104);

        VBox actions = new VBox(5, installButton, progress, cardStatus);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setMinWidth(104);

        // The button, progress bar and status label are passed in so the worker can update this
        // card alone.
        installButton.setOnAction(event -> installMod(mod, installButton, progress, cardStatus));

        HBox card = new HBox(13, modIcon(mod.id(), mod.title(), 46), info, actions);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(12, 14, 12, 14));
        card.setStyle(CARD_STYLE);
        card.setOnMouseEntered(event -> card.setStyle(CARD_HOVER_STYLE));
        card.setOnMouseExited(event -> card.setStyle(CARD_STYLE));
        return card;
    }

    /**
     * Checks the limit on the FX thread, then installs on a worker thread and updates only the
     * given card's widgets.
     */
    private void installMod(ModStoreClient.StoreMod mod, Button button, ProgressBar progress, Label cardStatus) {
        int activeCount = ModInstaller.enabledCount(InstalledMods.list());
        // The count of enabled installed mods is checked against modLimit; with the default of 40,
        // a 41st is refused with a message and nothing is downloaded.
        if (activeCount >= modLimit) {
            cardStatus.setText("En fazla " + modLimit + " mod kurabilirsin.");
            return;
        }
        button.setDisable(true);
        button.setText("…");
        setShown(progress, true);
        // A progress of -1 puts the bar in indeterminate mode until the listener reports real
        // progress.
        progress.setProgress(-1);
        cardStatus.setText("indiriliyor");

        Thread thread = new Thread(() -> {
            // The null argument is passed through to ModInstaller.install unchanged; the listener
            // gets this window plus the card's label and bar to report on.
            ModInstaller.InstallOutcome outcome = ModInstaller.install(api, paths, mod.id(), null,
                    new ModStoreWindowListener(this, cardStatus, progress));
            Platform.runLater(() -> {
                setShown(progress, false);
                if (outcome.success()) {
                    button.setText("Kurulu");
                    button.setStyle(INSTALLED_BADGE_STYLE);
                    // One less than the size of the returned dependency list is shown, e.g. a list
                    // of 3 gives "2 bağımlılıkla" and a list of 1 shows nothing.
                    int dependencyCount = outcome.dependencies().size() - 1;
                    cardStatus.setText(dependencyCount > 0 ? dependencyCount + " bağımlılıkla" : "");
                    // Rebuilding the installed list also refreshes the footer counts and the tab
                    // label.
                    refreshInstalled();
                } else {
                    // On failure the button is restored so the user can retry, and the outcome
                    // message is shown under it.
                    button.setDisable(false);
                    button.setText("Kur");
                    button.setStyle(PRIMARY_BUTTON_STYLE);
                    cardStatus.setText(outcome.message());
                }
            });
        }, "mod-kur");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- Kurulu mod listesi ----

    private void refreshInstalled() {
        List<InstalledMods.InstalledMod> mods = InstalledMods.list();
        installedListBox.getChildren().clear();
        if (mods.isEmpty()) {
            Label empty = new Label("Henüz mod kurmadın.\n"
                    + "Mağaza sekmesinden istediğin modu tek tıkla ekleyebilirsin.");
            empty.setStyle("-fx-text-fill: " + MUTED_TEXT_COLOR + "; -fx-font-size: 12px; -fx-padding: 28 0;");
            installedListBox.getChildren().add(empty);
        } else {
            // Ana modlar once, bagimliliklar sonra
            List<InstalledMods.InstalledMod> sorted = new ArrayList<>(mods);
            // List.sort is stable, so within the main-mod and dependency groups the order from
            // InstalledMods is kept.
            sorted.sort((a, b) -> Boolean.compare(a.isDependency(), b.isDependency()));
            for (InstalledMods.InstalledMod mod : sorted) {
                installedListBox.getChildren().add(installedModCard(mod));
            }
        }
        updateSummary();
    }

    private Node installedModCard(InstalledMods.InstalledMod mod) {
        // Falls back to the file name when the title is blank; modIcon below uses the same
        // fallback.
        Label titleLabel = new Label(mod.title().isBlank() ? mod.name() : mod.title());
        titleLabel.setStyle("-fx-text-fill: " + TEXT_COLOR + "; -fx-font-weight: bold; -fx-font-size: 13px;");

        HBox titleLine = new HBox(7, titleLabel);
        titleLine.setAlignment(Pos.CENTER_LEFT);
        if (mod.isDependency()) {
            titleLine.getChildren().add(badge("bağımlılık"));
        }
        // A mod is locked when either its name or its id, lower-cased, is in requiredIds, which is
        // empty until loadRecommended has stored data.
        boolean locked = requiredIds.contains(mod.name().toLowerCase(Locale.ROOT))
                || requiredIds.contains(mod.id().toLowerCase(Locale.ROOT));
        if (locked) {
            titleLine.getChildren().add(badge("zorunlu"));
        }

        // Size is shown only when it is positive, e.g. version 1.2 and 1572864 bytes gives "v1.2
        // ·  1,5 MB".
        String details = "v" + mod.version() + (mod.sizeBytes() > 0 ? "  ·  " + formatSize(mod.sizeBytes()) : "");
        Label detailsLabel = new Label(details);
        detailsLabel.setStyle("-fx-text-fill: " + DIM_TEXT_COLOR + "; -fx-font-size: 10.5px;");

        VBox info = new VBox(3, titleLine, detailsLabel);
        HBox.setHgrow(info, Priority.ALWAYS);

        CheckBox enabledBox = new CheckBox();
        enabledBox.setSelected(mod.isEnabled());
        // Zorunlu modlar kapatilamaz, tikleri sabittir
        enabledBox.setDisable(locked);
        enabledBox.setTooltip(new Tooltip(locked
                ? "Bu mod MelreTro için zorunludur"
                : "Kapalı modlar oyuna yüklenmez"));
        // Each toggle writes a copy of the card's original record with the new flag and refreshes
        // the footer; the card itself is not rebuilt.
        enabledBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
            InstalledMods.update(mod.withEnabled(newValue));
            updateSummary();
        });

        Button removeButton = new Button("Kaldır");
        removeButton.setStyle(SECONDARY_BUTTON_STYLE);
        removeButton.setPrefWidth(84);
        removeButton.setDisable(locked);
        // Uninstalls through ModInstaller and then rebuilds the whole list, which drops this card.
        removeButton.setOnAction(event -> {
            ModInstaller.uninstall(paths, mod.id());
            refreshInstalled();
        });

        HBox card = new HBox(12, modIcon(mod.id(), mod.title().isBlank() ? mod.name() : mod.title(), 34), info, enabledBox, removeButton);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(11, 14, 11, 14));
        card.setStyle(CARD_STYLE);
        return card;
    }

    /**
     * Summarises the installed mods in the footer: total count, enabled count, size of the enabled
     * ones and the limit.
     */
    private void updateSummary() {
        // Returns early when called before show() has built the footer, e.g. from
        // loadRecommended's posted update.
        if (summaryLabel == null) {
            return;
        }
        List<InstalledMods.InstalledMod> mods = InstalledMods.list();
        long enabled = mods.stream().filter(InstalledMods.InstalledMod::isEnabled).count();
        // Only enabled mods count toward the size; e.g. two enabled 5 MB mods and one disabled
        // give "3 mod kurulu · 2 açık · 10,0 MB   (en fazla 40)".
        long totalBytes = mods.stream().filter(InstalledMods.InstalledMod::isEnabled)
                .mapToLong(InstalledMods.InstalledMod::sizeBytes).sum();
        summaryLabel.setText(mods.size() + " mod kurulu · " + enabled + " açık"
                + (totalBytes > 0 ? " · " + formatSize(totalBytes) : "") + "   (en fazla " + modLimit + ")");
        if (installedTabButton != null) {
            // The tab label gets the count in brackets, e.g. "Kurulu (3)", and just "Kurulu" with
            // no mods.
            installedTabButton.setText("Kurulu" + (mods.isEmpty() ? "" : " (" + mods.size() + ")"));
        }
    }

    // ---- Yardimcilar ----

    /** Modun ikonunu sunucudan yükler; yüklenemezse baş harfli renkli bir yer tutucu gösterir. */
    private Node modIcon(String id, String title, int size) {
        StackPane holder = new StackPane();
        holder.setMinSize(size, size);
        holder.setPrefSize(size, size);
        holder.setMaxSize(size, size);
        // The id seeds the placeholder colour when present, otherwise the title, so a mod keeps
        // the same colour across cards.
        String seed = id != null && !id.isBlank() ? id : title;
        holder.setStyle("-fx-background-color: hsb(" + colorHueOf(seed) + ", 32%, 42%); "
                + "-fx-background-radius: 11; -fx-border-color: rgba(255,255,255,0.10); "
                + "-fx-border-radius: 11; -fx-border-width: 1;");

        // The first character of the title, upper-cased, or "?" for a null or blank title; the
        // font is size/2.3 rounded, so 20 px at 46 and 15 px at 34.
        Label initial = new Label(title != null && !title.isBlank()
                ? title.substring(0, 1).toUpperCase(Locale.ROOT) : "?");
        initial.setStyle("-fx-text-fill: rgba(255,255,255,0.92); -fx-font-weight: bold; "
                + "-fx-font-size: " + Math.round(size / 2.3) + "px;");
        holder.getChildren().add(initial);

        // With no id only the coloured placeholder is returned and no request is made.
        if (id != null && !id.isBlank()) {
            String url = baseUrl + "/api/mods/icon/" + id + ".png?v=2";
            // The last argument loads the image in the background, so building a card does not
            // wait on the network.
            Image image = new Image(url, size, size, true, true, true);
            ImageView view = new ImageView(image);
            view.setFitWidth(size);
            view.setFitHeight(size);
            view.setPreserveRatio(true);
            Rectangle clip = new Rectangle(size, size);
            clip.setArcWidth(11);
            clip.setArcHeight(11);
            view.setClip(clip);
            // The image view sits above the placeholder but stays hidden until loading reaches 1.0
            // without error.
            view.setVisible(false);
            image.progressProperty().addListener((obs, oldValue, newValue) -> {
                if (newValue.doubleValue() >= 1.0 && !image.isError()) {
                    view.setVisible(true);
                }
            });
            // On a load error the view is removed, leaving the letter placeholder in place.
            image.errorProperty().addListener((obs, oldValue, error) -> {
                if (error) {
                    holder.getChildren().remove(view);
                }
            });
            holder.getChildren().add(view);
        }
        return holder;
    }

    /**
     * Classic 31-multiplier string hash seeded with 7; overflow can make it negative, but floorMod
     * keeps the hue in 0 to 359, e.g. "a" gives 7*31+97 = 314, and null or empty gives 7.
     */
    private static int colorHueOf(String seed) {
        int hash = 7;
        for (int i = 0; i < (seed == null ? 0 : seed.length()); i++) {
            hash = hash * 31 + seed.charAt(i);
        }
        return Math.floorMod(hash, 360);
    }

    private Label badge(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-background-color: rgba(170,185,197,0.14); -fx-text-fill: #a9bccb; "
                + "-fx-font-size: 9.5px; -fx-background-radius: 6; -fx-padding: 2 7;");
        return label;
    }

    private ScrollPane scrollWrap(Node node) {
        ScrollPane scroll = new ScrollPane(node);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-border-color: transparent;");
        // No horizontal bar; fitToWidth makes the content track the viewport width instead.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        return scroll;
    }

    /**
     * A region that takes all spare width in an HBox, pushing later children to the right edge.
     */
    private static Region spacer() {
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);
        return region;
    }

    /**
     * Hides a node and removes it from layout together, so it leaves no empty gap.
     */
    private static void setShown(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Returns the list itself when short enough, otherwise a subList view of its first count
     * items, e.g. 5 items with count 3 gives the first 3.
     */
    private static List<String> firstItems(List<String> list, int count) {
        return list.size() <= count ? list : list.subList(0, count);
    }

    /**
     * Titles over 26 characters become their first 25 plus an ellipsis; a null title gives the
     * text "null" through String.valueOf.
     */
    static String truncateTitle(String title) {
        return title != null && title.length() > 26 ? title.substring(0, 25) + "…" : String.valueOf(title);
    }

    /**
     * Millions get "M" and thousands "B", each with one decimal in the Turkish locale, e.g.
     * 2500000 gives "2,5M"; counts under 1000 print as plain integers.
     */
    private static String formatCount(long count) {
        if (count >= 1_000_000) {
            return String.format(Locale.forLanguageTag("tr"), "%.1fM", count / 1_000_000.0);
        }
        if (count >= 1_000) {
            return String.format(Locale.forLanguageTag("tr"), "%.1fB", count / 1_000.0);
        }
        return String.valueOf(count);
    }

    /**
     * Divides by 1024 squared and prints one decimal in the Turkish locale, e.g. 1572864 bytes
     * gives "1,5 MB".
     */
    private static String formatSize(long bytes) {
        return String.format(Locale.forLanguageTag("tr"), "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
