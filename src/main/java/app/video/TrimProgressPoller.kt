/*
 * Runnable that reports transformer progress to ExportProgress and re-posts itself on the given
 * handler for as long as an export is running.
 */
package app.video

import android.os.Handler
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

// Polls export progress every 200 ms until the transformer is idle again.
class TrimProgressPoller(
    private val transformer: Transformer,
    private val progressHolder: ProgressHolder,
    private val handler: Handler,
) : Runnable {
    override fun run() {
        val state = transformer.getProgress(progressHolder)
        if (progressHolder.progress >= 0) {
            // Negative values are skipped; a percentage of 80 becomes 0.8.
            ExportProgress.getInstance().updateProgress(progressHolder.progress / 100.0)
        }
        if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
            handler.postDelayed(this, 200)
        }
    }
}
