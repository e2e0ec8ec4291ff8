package app.video

import androidx.media3.transformer.Transformer
import java.io.File

/**
 * Handles cancellation of an ongoing video export operation.
 *
 * Invoked when a coroutine is canceled mid-export. Stops the [Transformer]
 * and deletes the partial output file from disk.
 */
class ExportCancelHandler(
  private val transformer: Transformer,
  private val outputFile: File,
) {
  /**
   * The cause argument is ignored. The transformer is stopped before the partial output file is
   * deleted.
   */
  fun cancelAndDeleteExport(cancellation: Throwable?) {
    transformer.cancel()
    outputFile.delete()
  }
}
