package net.melretro.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ModBackend;

/** {@code Main --screenshot}: mağaza penceresinin PNG'si (bir ekran ister: CI'da xvfb-run). */
class MainScreenshotTest {

    @Test
    void screenshotWritesThePngOfTheStoreWindow(@TempDir Path dir) throws Exception {
        HttpServer backend = ModBackend.start(0);
        Path png = dir.resolve("magaza.png");
        try {
            Main.main(new String[] {"--screenshot", "http://127.0.0.1:" + backend.getAddress().getPort(), png.toString()});
        } finally {
            backend.stop(0);
        }
        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(780, image.getWidth());
        assertEquals(660, image.getHeight());
    }
}
