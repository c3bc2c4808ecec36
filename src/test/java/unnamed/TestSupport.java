package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.function.Executable;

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

    /** Eylemin standart çıktıya yazdıklarını döndürür (ve yine de gösterir). */
    static String captureOut(Executable action) throws Throwable {
        PrintStream original = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        try {
            action.execute();
        } finally {
            System.setOut(original);
        }
        String text = output.toString(StandardCharsets.UTF_8);
        original.print(text);
        return text;
    }

    private TestSupport() {}
}
