package app.video

import k2.p0_2
import java.io.File

/**
 * Handles cancellation of an ongoing video export operation.
 *
 * Invoked when a coroutine is canceled mid-export. Stops the [p0_2]
 * and deletes the partial output file from disk.
 */
class ExportCancelHandler(
  private val player: p0_2,
  private val outputFile: File,
) {
  /**
   * The cause argument is ignored. The transformer is stopped before the partial output file is
   * deleted.
   */
  fun cancelAndDeleteExport(cancellation: Throwable?) {
    player.B()
    outputFile.delete()
  }
}
