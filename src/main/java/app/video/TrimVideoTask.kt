package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.media3.common.MediaItem
import java.io.File

/**
 * Executes the trim operation asynchronously.
 *
 * Decomposed into [TrimProgressPoller] and [TrimCleanup].
 */
class TrimVideoTask(
  private val inputPath: String,
  private val startMs: Long,
  private val endMs: Long,
  private val context: Context,
  private val outputFile: File,
) {

  /**
   * Suspends until the export listener resumes the continuation with the output path or an
   * exception, or until the coroutine is canceled.
   */
  suspend fun run(): String =
    suspendCancellableCoroutine { continuation ->

      val inputUri = Uri.fromFile(File(inputPath))

      val clippingConfig = MediaItem.ClippingConfiguration
        .Builder()
        .setStartPositionMs(startMs)
        .setEndPositionMs(endMs)
        .build()

      val mediaItem =
        MediaItem.Builder()
          .setUri(inputUri)
          .setClippingConfiguration(clippingConfig)
          .build()

      val transformer =
        Transformer
          .Builder(context)
          .addListener(TrimExportListener(continuation, outputFile))
          .build()

      // Progress polling and the cancellation hook are set up only after the export has started,
      // so both act on a running transformer.
      transformer.start(mediaItem, outputFile.absolutePath)

      val progressHolder = ProgressHolder()
      val handler = Handler(Looper.getMainLooper())

      handler.post(
        app.video.TrimProgressPoller(transformer, progressHolder, handler),
      )

      continuation.invokeOnCancellation(app.video.TrimCleanup(transformer, outputFile))
    }

  private class TrimProgressPoller(
    private val transformer: Transformer,
    private val progress: ProgressHolder,
    private val handler: Handler,
  ) : Runnable {
    override fun run() {
      val state = transformer.getProgress(progress)
      // A negative progress value means no percentage is available yet, so nothing is reported.
      // For example, 45 is reported as 0.45.
      if (progress.progress >= 0) {
        ExportProgress.getInstance().updateProgress(progress.progress.toDouble() / 100)
      }
      // Keep polling until the transformer reports state 0.
      if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
        handler.postDelayed(this, 200)
      }
    }
  }

  private class TrimCleanup(
    private val transformer: Transformer,
    private val outputFile: File,
  ) {
    /**
     * The cancellation cause is ignored. The transformer is stopped before the partial output file
     * is deleted.
     */
    fun cleanupOnFailure(cancellation: Throwable?) {
      transformer.cancel()
      outputFile.delete()
    }
  }
}
