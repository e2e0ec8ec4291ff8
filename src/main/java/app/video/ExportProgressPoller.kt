package app.video

import android.os.Handler
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

/**
 * A [Runnable] that polls the export progress of a video transformer and reports updates.
 *
 * The poller posts itself again every 200 ms until the transformer reports progress state 0.
 */
class ExportProgressPoller(
  private val transformer: Transformer,
  private val progressHolder: ProgressHolder,
  private val handler: Handler,
) : Runnable {

  override fun run() {
    // Fills the progress holder and returns a state. Polling continues every 200 ms until the
    // state is 0.
    val state = transformer.getProgress(progressHolder)
    if (progressHolder.progress >= 0) {
      // Negative progress values are skipped. Reported values are divided by 100, so 30 becomes
      // 0.3.
      ExportProgress.getInstance().updateProgress(progressHolder.progress.toDouble() / 100)
    }
    if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
      handler.postDelayed(this, 200L)
    }
  }
}
