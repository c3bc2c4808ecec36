/*
 * Runs Main with --screenshot against the local mod backend, then reads back the PNG it wrote and
 * checks the store window's size.
 */
package net.melretro.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unnamed.TestSupport;

/** {@code Main --screenshot}: mağaza penceresinin PNG'si (bir ekran ister: CI'da xvfb-run). */
class MainScreenshotTest {

    @Test
    void screenshotWritesThePngOfTheStoreWindow(@TempDir Path dir) throws Exception {
        Path png = dir.resolve("magaza.png");
        Main.main(new String[] {"--screenshot", TestSupport.backendUrl(), png.toString()});
        BufferedImage image = ImageIO.read(png.toFile());
        // 780 by 660 pixels is the store window size this test expects, so any change to that
        // window's size must change both numbers here.
        assertEquals(780, image.getWidth());
        assertEquals(660, image.getHeight());
    }
}
