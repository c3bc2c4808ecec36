/*
 * Fetches text or whole files over HTTP through one shared client, trying each request up to three
 * times. A file download streams into a ".part" sibling, checks its status and optional SHA-1
 * there, and only then moves it over the target, so the target is never replaced by a failed or
 * mismatched body. If a target already exists with the expected hash, no request is made. Both
 * public methods pass their request as a lambda to withRetries, which pauses between attempts and
 * wraps the last failure.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * HTTP indirme yardımcıları. {@code java.net.http} kullanır; akış diske yazılır
 * ve isteğe bağlı SHA-1 doğrulaması yapılır.
 */
public final class Downloader {

    /**
     * Every request shares this client. It follows redirects under the NORMAL policy and allows 30
     * seconds to connect; each request also sets its own overall timeout.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    private Downloader() {
    }

    /** URL'den metin getirir (birkaç denemeyle). */
    public static String fetchText(String url) throws InterruptedException {
        return withRetries(url, 3, () -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .GET()
                    .timeout(Duration.ofSeconds(60))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299 throws a RuntimeException, which withRetries counts as a
            // failed attempt, so such a response is requested again.
            if (response.statusCode() / 100 != 2) {
                throw new RuntimeException("HTTP " + response.statusCode() + " — " + url);
            }
            return response.body();
        });
    }

    /**
     * URL'den bir dosyayı indirir, istenirse SHA-1 doğrular.
     * Hedef dosya zaten varsa ve hash uyuyorsa indirme atlanır.
     */
    public static void downloadFile(String url, Path target, String expectedSha1)
            throws IOException, InterruptedException {
        // The skip check only runs when a hash is given. Without one the file is downloaded again
        // every time.
        if (expectedSha1 != null && Files.exists(target)) {
            if (expectedSha1.equalsIgnoreCase(FileSha1.sha1Hex(target))) {
                return; // zaten güncel
            }
        }
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // For example, "client.jar" gets the partial name "client.jar.part" in the same directory.
        Path partial = target.resolveSibling(target.getFileName() + ".part");

        withRetries(url, 3, () -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .GET()
                    .timeout(Duration.ofMinutes(5))
                    .build();
            HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(partial));
            if (response.statusCode() / 100 != 2) {
                // The partial body is removed before the attempt fails, so it is never moved into
                // place.
                Files.deleteIfExists(partial);
                throw new RuntimeException("HTTP " + response.statusCode() + " — " + url);
            }
            if (expectedSha1 != null) {
                String actual = FileSha1.sha1Hex(partial);
                if (!expectedSha1.equalsIgnoreCase(actual)) {
                    Files.deleteIfExists(partial);
                    throw new RuntimeException("SHA-1 uyuşmadı (" + url + "): beklenen="
                            + expectedSha1 + " gelen=" + actual);
                }
            }
            // This line is reached only after the status and hash checks pass. REPLACE_EXISTING
            // overwrites an outdated target that failed the check at the top.
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            return null;
        });
    }

    /**
     * Returns the first successful result. An InterruptedException ends the loop at once. Any
     * other exception is remembered and retried after sleeping 500 ms times the attempt number:
     * with 3 attempts that is 500 ms, then 1000 ms, with no sleep after the last. After the last
     * failure it throws a RuntimeException whose cause is that failure.
     */
    private static <T> T withRetries(String url, int attempts, Attempt<T> action)
            throws InterruptedException {
        Exception last = null;
        for (int i = 1; i <= attempts; i++) {
            try {
                return action.run();
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                last = e;
                if (i < attempts) {
                    try {
                        Thread.sleep(500L * i);
                    } catch (InterruptedException ie) {
                        // Catching the interrupt clears the thread's flag, so it is set again
                        // before rethrowing.
                        Thread.currentThread().interrupt();
                        throw ie;
                    }
                }
            }
        }
        throw new RuntimeException("İndirme başarısız (" + attempts + " deneme): " + url, last);
    }

    /**
     * Like Callable, but narrowed to IOException and InterruptedException so the lambdas can call
     * client.send and file operations directly.
     */
    interface Attempt<T> {
        T run() throws IOException, InterruptedException;
    }
}
