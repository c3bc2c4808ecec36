/*
 * Relays installer status text and progress fractions to a label and progress bar, posting each
 * update through Platform.runLater so callers on any thread are safe for the UI.
 */
package unnamed;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/** Mağaza arayüzünden çağrılır; ilerlemeyi pencere etiketine/çubuğuna yansıtır. */
class ModStoreWindowListener implements ModInstaller.Listener {
    final Label label;
    final ProgressBar bar;

    ModStoreWindowListener(ModStoreWindow owner, Label label, ProgressBar bar) {
        this.label = label;
        this.bar = bar;
    }

    @Override
    public void onStatus(String text) {
        Platform.runLater(() -> label.setText(ModStoreWindow.truncateTitle(text)));
    }

    @Override
    public void onProgress(double fraction) {
        // The fraction is passed through unchanged; a negative value makes a JavaFX ProgressBar
        // show indeterminate progress.
        Platform.runLater(() -> bar.setProgress(fraction));
    }
}
