package net.melretro.launcher;

import java.util.Arrays;

import javafx.application.Application;
import unnamed.ModSecurityTest;
import unnamed.ScreenshotLauncher;
import unnamed.SmokeTest;

/**
 * Ayrı (JavaFX sınıfı olmayan) giriş noktası.
 * İlk argüman bir araç seçebilir: --screenshot, --smoke-test, --mod-test; kalanlar araca geçer.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (args.length > 0 ? args[0] : "") {
            case "--screenshot" -> ScreenshotLauncher.launch(rest);
            case "--smoke-test" -> SmokeTest.runSmokeTest(rest);
            case "--mod-test" -> ModSecurityTest.runTests(rest);
            default -> Application.launch(NoiseLauncher.class, args);
        }
    }
}
