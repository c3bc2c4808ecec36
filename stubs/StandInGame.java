// Stand-in: oyunun yerine geçen küçük program (Minecraft değil). Başlatıcının verdiği argümanları, belleği,
// JVM seçeneklerini, sınıf yolunu ve native klasörünün içeriğini yazdırıp 0 ile çıkar.
package stubs;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public final class StandInGame {
    public static void main(String[] args) {
        System.out.println("MelreTro stand-in oyunu (Minecraft değil)");
        System.out.println("argümanlar: " + String.join(" ", args));
        System.out.println("azami bellek: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        System.out.println("JVM: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) System.out.println("sınıf yolu: " + entry);
        String dir = System.getProperty("java.library.path");
        String[] natives = new File(dir).list();
        if (natives == null) System.out.println("native: klasör yok (" + dir + ")");
        else { Arrays.sort(natives); for (String name : natives) System.out.println("native: " + name); }
        System.exit(0);
    }
}
