package app.video

import android.os.Handler
import k2.c0_2
import k2.p0_2

/**
 * A [Runnable] that polls the export progress of a video transformer and reports updates.
 *
 * The poller posts itself again every 200 ms until the transformer reports progress state 0.
 */
class ExportProgressPoller(
  private val player: p0_2,
  private val progress: c0_2,
  private val handler: Handler,
) : Runnable {

  override fun run() {
    // Fills the progress holder and returns a state. Polling continues every 200 ms until the
    // state is 0.
    val state = player.D(progress)
    if (progress.a >= 0) {
      // Negative progress values are skipped. Reported values are divided by 100, so 30 becomes
      // 0.3.
      ExportProgress.getInstance().updateProgress(progress.a.toDouble() / 100)
    }
    if (state != 0) {
      handler.postDelayed(this, 200L)
    }
  }
}
