/*
 * Launches a JavaFX app that opens ModStoreWindow against a backend URL (first argument, default
 * local port 3999) and, given a second argument, saves a PNG of that window after seven seconds
 * and exits.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Mağaza penceresini açar; çıktı yolu verildiyse 7 saniye bekler,
 * pencerenin içeriğini PNG'ye dökerek kapanır.
 */
public final class ScreenshotLauncher {

    public static void launch(String[] args) {
        Application.launch(ScreenshotApp.class, args);
    }

    private ScreenshotLauncher() {}

    public static final class ScreenshotApp extends Application {

        @Override
        public void start(Stage primaryStage) {
            List<String> params = getParameters().getRaw();
            String backend = params.isEmpty() ? "http://127.0.0.1:3999" : params.get(0);
            String output = params.size() > 1 ? params.get(1) : null;

            // The primary stage is shown but fully transparent and 1×1 pixels; it is passed to
            // ModStoreWindow and later skipped when searching for the store window.
            primaryStage.setOpacity(0);
            primaryStage.setWidth(1);
            primaryStage.setHeight(1);
            primaryStage.show();
            new ModStoreWindow(backend, primaryStage).show();

            if (output != null) {
                // Exit happens once the delay ends whether or not the snapshot succeeded; without
                // an output path the app keeps running.
                PauseTransition delay = new PauseTransition(Duration.seconds(7));
                delay.setOnFinished(e -> {
                    saveSnapshot(primaryStage, output);
                    Platform.exit();
                });
                delay.play();
            }
        }

        private void saveSnapshot(Stage owner, String path) {
            try {
                for (Window window : Window.getWindows()) {
                    // Takes the first window that is not the hidden primary stage and has a scene,
                    // then returns, so only one image is written.
                    if (window == owner || window.getScene() == null) continue;
                    WritableImage image = window.getScene().snapshot(null);
                    int width = (int) image.getWidth();
                    int height = (int) image.getHeight();
                    BufferedImage buffered = new BufferedImage(
                            width, height, BufferedImage.TYPE_INT_ARGB);
                    PixelReader reader = image.getPixelReader();
                    // Copies pixels one by one as ARGB from the JavaFX image into an AWT
                    // BufferedImage, since ImageIO writes AWT images.
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            buffered.setRGB(x, y, reader.getArgb(x, y));
                        }
                    }
                    ImageIO.write(buffered, "png", new File(path));
                    System.out.println("görüntü kaydedildi: " + path);
                    return;
                }
                // Reached only when no such window exists.
                System.err.println("mağaza penceresi bulunamadı");
            } catch (Exception e) {
                System.err.println("görüntü alınamadı: " + e.getMessage());
            }
        }
    }
}
