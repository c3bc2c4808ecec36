package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.function.Executable;
import stubs.ModBackend;
import stubs.MojangServers;

/** Testlerin ortak yardımcıları. */
public final class TestSupport {

    /** İlerlemeyi yok sayan dinleyici. */
    public static final ModInstaller.Listener QUIET = new ModInstaller.Listener() {
        @Override
        public void onStatus(String message) {
        }

        @Override
        public void onProgress(double fraction) {
        }
    };

    private static HttpServer backend;
    private static HttpServer mojang;

    /** Bu test JVM'inin mod backend stand-in'inin adresi; ilk çağrıda başlar, JVM'le biter. */
    public static synchronized String backendUrl() throws IOException {
        // Port 0 lets the OS pick a free port; the server is created once and shared by every test
        // in the JVM.
        if (backend == null) backend = ModBackend.start(0);
        return "http://127.0.0.1:" + backend.getAddress().getPort();
    }

    /** Mojang stand-in'ini başlatır ve başlatıcının iki adres ayarını ona yöneltir; adresini döndürür. */
    public static synchronized String mojangUrl() throws IOException {
        if (mojang == null) mojang = MojangServers.start(0);
        String base = "http://127.0.0.1:" + mojang.getAddress().getPort();
        // Both properties are set on every call, so calling this again restores them.
        System.setProperty("melretro.manifestUrl", base + "/mc/game/version_manifest_v2.json");
        System.setProperty("melretro.assetsUrl", base + "/resources/");
        return base;
    }

    /** Eylemin standart çıktıya yazdıklarını döndürür (ve yine de gösterir). */
    static String captureOut(Executable action) throws Throwable {
        PrintStream original = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both ends keep non-ASCII text intact in the capture.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            action.execute();
        } finally {
            // Restored in finally, so an action that throws doesn't leave System.out captured.
            System.setOut(original);
        }
        String text = output.toString(StandardCharsets.UTF_8);
        // Echoed only after the action ends, so the test log shows the output late, but still
        // shows it.
        original.print(text);
        return text;
    }

    private TestSupport() {}
}
