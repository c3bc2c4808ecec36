package net.melretro.launcher;

import javafx.application.Application;

/**
 * Ayrı (JavaFX sınıfı olmayan) giriş noktası.
 */
public final class Main {

    public static void main(String[] args) {
        Application.launch(NoiseLauncher.class, args);
    }
}
