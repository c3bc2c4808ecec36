/*
 * Computes a file's message digest as lowercase hex by streaming its bytes through MessageDigest;
 * sha1Hex fixes the algorithm to SHA-1.
 */
package unnamed;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Bir dosyanın SHA-1 özeti */
public final class FileSha1 {
    public static String sha1Hex(Path file) {
        return digestHex(file, "SHA-1");
    }

    /** Dosyanın verilen algoritmayla (SHA-1, SHA-512…) özeti, küçük harf hex. */
    static String digestHex(Path file, String algorithm) {
        // Reads the file in 8192-byte chunks so it is never held in memory whole; any failure,
        // including an unknown algorithm name, becomes a RuntimeException naming both the
        // algorithm and the file.
        try (InputStream is = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            throw new RuntimeException(algorithm + " hesaplanamadı: " + file, e);
        }
    }

    private FileSha1() {}
}
