package unnamed;

import java.util.Locale;

/** Çalışılan işletim sistemi ve mimari, Mojang sürüm dosyalarının adlarıyla ("windows", "osx", "linux"). */
public final class OperatingSystem {

    public enum Platform {
        WINDOWS, OSX, LINUX;

        /** Bir kütüphanenin "natives" haritasındaki anahtar: sürüm dosyalarındaki işletim sistemi adı. */
        public static String nativesKey() {
            return CURRENT.name().toLowerCase(Locale.ROOT);
        }

        /** "arm64", 32 bit için "x86", ya da JVM'in bildirdiği ad (64 bit x86 için "amd64"/"x86_64"). */
        public static String arch() {
            String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
            if (arch.equals("aarch64") || arch.equals("arm64")) return "arm64";
            return arch.matches("x86|i[3-6]86") ? "x86" : arch;
        }
    }

    public static final Platform CURRENT = detect();

    private static Platform detect() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return Platform.WINDOWS;
        return name.contains("mac") ? Platform.OSX : Platform.LINUX;
    }

    public static String osName() {
        return Platform.nativesKey();
    }

    public static String osArch() {
        return Platform.arch();
    }

    private OperatingSystem() {}
}
