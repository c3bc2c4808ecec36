/*
 * Callback pair through which work reports status text and fractional progress.
 */
package unnamed;

public interface ProgressListener {
    void onStatus(String message);
    void onProgress(double fraction);
}
