package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Java yürütülebilirini bulur: gömülü çalışma zamanına öncelik verir, sonra çalışmakta olan JVM'e düşer */
public final class JavaLocator {

    /** Çalışma zamanı kökü verilirse önce oradaki yürütülebilir (Windows'ta önce MelreTro.exe) denenir; yoksa çalışmakta olan JVM'inki, o da yoksa yalnız dosya adı döner */
    public static Path findJavaExecutable(Path runtimeRoot) {
        boolean windows = OperatingSystem.CURRENT == OperatingSystem.Platform.WINDOWS;
        String java = windows ? "javaw.exe" : "java";
        if (runtimeRoot != null) {
            Path bundledBin = runtimeRoot.resolve("bin");
            if (windows) {
                Path jdkLaunch = bundledBin.resolve("MelreTro.exe");
                if (Files.isExecutable(jdkLaunch)) return jdkLaunch;
            }
            Path bundled = bundledBin.resolve(java);
            if (Files.isExecutable(bundled)) return bundled;
        }
        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            Path trusted = Paths.get(javaHome, "bin", java);
            if (Files.isExecutable(trusted)) return trusted;
        }
        return Paths.get(java); // son çare olarak PATH'e güven
    }

    private JavaLocator() {}
}
