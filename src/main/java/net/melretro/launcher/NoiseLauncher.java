/*
 * Builds the JavaFX window where the player enters a name, picks a heap size and opens the mod
 * store, and launches the game when Oyna is pressed. The Oyna handler runs startGame on a
 * background daemon thread. startGame verifies the mod set, installs the game version, builds a
 * java command line from the version JSON with its ${...} placeholders filled, and starts the game
 * as a separate process. Status and progress from that thread reach the window through a
 * ProgressListener that forwards each update to Platform.runLater. Oyna stays disabled from the
 * click until the thread ends, so the window can run only one launch at a time.
 */
package net.melretro.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import unnamed.GameInstaller;
import unnamed.InstalledVersion;
import unnamed.JavaLocator;
import unnamed.MelreTroPaths;
import unnamed.ModSetVerifier;
import unnamed.ModStoreClient;
import unnamed.ModStoreWindow;
import unnamed.OfflineProfile;
import unnamed.ProgressListener;
import unnamed.RamSettings;
import unnamed.RuleEvaluator;

/** Başlatıcının ana penceresi: oyuncu adı, RAM, mod mağazası ve oyunu başlatma. */
public final class NoiseLauncher extends Application {

    /** Mağazadaki modların oyun sürümü. */
    static final String GAME_VERSION = "1.21.4";
    /**
     * Matches ${word} with the key in group 1; for "${auth_player_name}", group(1) is
     * "auth_player_name" and group() is the whole token.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    /** Başlatılan oyun ve yüklenmeyen modların sebepleri. */
    record Started(Process game, List<String> rejected) {}

    @Override
    public void start(Stage stage) {
        List<String> params = getParameters().getRaw();
        // The first raw program argument is the backend base URL; without one, a local address on
        // port 3999 is used.
        String backend = params.isEmpty() ? "http://127.0.0.1:3999" : params.get(0);
        MelreTroPaths paths = new MelreTroPaths();

        TextField nameField = new TextField();
        nameField.setPromptText("Oyuncu adı");

        // The slider starts at RamSettings.resolveMb(), the same value startGame later puts into
        // -Xmx, so the label and the launch agree.
        Slider ramSlider = new Slider(RamSettings.MIN_MB, RamSettings.recommendedMb(), RamSettings.resolveMb());
        ramSlider.setMajorTickUnit(RamSettings.STEP_MB);
        ramSlider.setMinorTickCount(0);
        ramSlider.setSnapToTicks(true);
        ramSlider.setBlockIncrement(RamSettings.STEP_MB);
        HBox.setHgrow(ramSlider, Priority.ALWAYS);
        Label ramLabel = new Label(stepMb(ramSlider.getValue()) + " MB");
        // Dragging fires many fractional values that snap to the same step, so saving only when
        // the snapped megabytes change writes once per step.
        ramSlider.valueProperty().addListener((obs, oldValue, newValue) -> {
            int mb = stepMb(newValue.doubleValue());
            ramLabel.setText(mb + " MB");
            if (mb != stepMb(oldValue.doubleValue())) {
                RamSettings.saveMb(mb);
            }
        });

        Label statusLabel = new Label("");
        statusLabel.setWrapText(true);
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        // onStatus and onProgress are called from the launch thread and the installers, so each
        // update goes through runLater, because JavaFX controls must be changed on the FX thread.
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onStatus(String message) {
                Platform.runLater(() -> statusLabel.setText(message));
            }

            @Override
            public void onProgress(double fraction) {
                Platform.runLater(() -> progressBar.setProgress(fraction));
            }
        };

        Button modsButton = new Button("Modlar");
        modsButton.setOnAction(event -> new ModStoreWindow(backend, stage).show());
        Button playButton = new Button("Oyna");
        playButton.setDefaultButton(true);
        playButton.setOnAction(event -> {
            String name = nameField.getText().trim();
            // A name that is empty after trimming stops here with a message, and no thread is
            // started.
            if (name.isEmpty()) {
                statusLabel.setText("Önce oyuncu adını yaz.");
                return;
            }
            playButton.setDisable(true);
            // Verification, downloads and installs block on network and disk, so they run off the
            // FX thread to keep the window responsive.
            Thread thread = new Thread(() -> {
                try {
                    Started started = startGame(new ModStoreClient(backend), paths, new OfflineProfile(name),
                            listener, ProcessBuilder.Redirect.INHERIT);
                    // Mods that were not loaded do not stop the launch; their reasons are
                    // appended, joined with " | ".
                    listener.onStatus("Oyun başlatıldı." + (started.rejected().isEmpty() ? ""
                            : " Yüklenmeyen: " + String.join(" | ", started.rejected())));
                } catch (Exception e) {
                    listener.onStatus("Oyun başlatılamadı: " + e.getMessage());
                } finally {
                    // The button is re-enabled on failure as well; without finally, an exception
                    // would leave Oyna disabled.
                    Platform.runLater(() -> playButton.setDisable(false));
                }
            }, "oyun-baslat");
            // As a daemon thread, it does not keep the JVM alive after the window closes; the game
            // itself is a separate process.
            thread.setDaemon(true);
            thread.start();
        });

        VBox root = new VBox(10, new Label("Oyuncu adı"), nameField, new Label("Bellek (RAM)"),
                new HBox(10, ramSlider, ramLabel), new HBox(10, modsButton, playButton), progressBar, statusLabel);
        root.setPadding(new Insets(20));
        stage.setTitle("MelreTro");
        stage.setScene(new Scene(root, 420, 320));
        stage.show();
    }

    private static int stepMb(double value) {
        // Rounds to the nearest multiple of STEP_MB; if STEP_MB were 512, then 3000 / 512 = 5.86
        // rounds to 6, giving 3072.
        return (int) Math.round(value / RamSettings.STEP_MB) * RamSettings.STEP_MB;
    }

    /**
     * Mod setini doğrular, oyun sürümünü kurar ve oyunu başlatır: Java, -Xmx, sürüm dosyasının jvm ve game
     * argümanları (kurallarıyla, {@code ${...}} değerleri doldurularak), sınıf yolunda onaylı mod jar'ları.
     */
    static Started startGame(ModStoreClient client, MelreTroPaths paths, OfflineProfile profile,
                             ProgressListener listener, ProcessBuilder.Redirect output)
            throws IOException, InterruptedException {
        // Only a required-mod error aborts, and it does so before any game files are installed;
        // other rejections travel on in Started.
        ModSetVerifier.Result mods = ModSetVerifier.verify(client, paths, listener);
        if (mods.hasRequiredError()) {
            throw new IllegalStateException(String.join(" | ", mods.rejected()));
        }
        InstalledVersion version = new GameInstaller(paths, listener).install(GAME_VERSION);
        // Mod jars are appended to a copy, so the version's own classpath list is not changed.
        List<Path> classpath = new ArrayList<>(version.classpath);
        classpath.addAll(mods.jars());
        // Keys match the placeholder names in the version JSON. Map.of rejects null values, so
        // every profile and version field used here must be non-null.
        Map<String, String> values = Map.of(
                "auth_player_name", profile.username,
                "auth_uuid", profile.compactUuid(),
                "auth_access_token", profile.accessToken,
                "version_name", version.versionId,
                "game_directory", version.gameDir.toString(),
                "assets_root", version.assetsDir.toString(),
                "assets_index_name", version.assetIndexId,
                "natives_directory", version.nativesDir.toString(),
                "classpath", classpath.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)));

        List<String> command = new ArrayList<>();
        command.add(JavaLocator.findJavaExecutable(paths.getRoot().resolve("runtime")).toString());
        // The heap option comes before the version's JVM arguments. The order java, JVM options,
        // main class, game arguments is required, because anything after the main class goes to
        // the game rather than to the JVM.
        command.add("-Xmx" + RamSettings.resolveMb() + "M");
        // The version JSON must contain an arguments object with jvm and game entries; a missing
        // one fails with an exception here.
        JsonObject arguments = version.versionJson.getAsJsonObject("arguments");
        addArguments(command, arguments.get("jvm"), values);
        command.add(version.mainClass);
        addArguments(command, arguments.get("game"), values);

        listener.onStatus("Oyun başlatılıyor…");
        // stderr is merged into stdout and both go to output; the Oyna handler passes INHERIT, so
        // game output appears in the launcher's console. The working directory is the game
        // directory.
        Process game = new ProcessBuilder(command).directory(version.gameDir.toFile())
                .redirectErrorStream(true).redirectOutput(output).start();
        // Returns as soon as the process starts, without waiting for it.
        return new Started(game, mods.rejected());
    }

    /** Bir argüman, argüman dizisi ya da kurallı {@code {rules, value}} girdisi. */
    private static void addArguments(List<String> command, JsonElement argument, Map<String, String> values) {
        if (argument.isJsonPrimitive()) {
            // Unknown keys keep the whole ${...} text unchanged; quoteReplacement keeps $ and
            // backslashes in values, such as Windows paths, literal instead of being read as group
            // references.
            command.add(PLACEHOLDER.matcher(argument.getAsString()).replaceAll(
                    match -> Matcher.quoteReplacement(values.getOrDefault(match.group(1), match.group()))));
        } else if (argument.isJsonArray()) {
            // Recursion flattens nested arrays, including a rule entry whose value is itself an
            // array.
            argument.getAsJsonArray().forEach(element -> addArguments(command, element, values));
        } else if (RuleEvaluator.isAllowed(argument.getAsJsonObject().getAsJsonArray("rules"), Map.of())) {
            addArguments(command, argument.getAsJsonObject().get("value"), values);
        }
    }
}
