package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import k2.c0_2
import k2.p0_2
import kotlinx.coroutines.suspendCancellableCoroutine
import U0.x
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

      val clippingConfig = x.d_2
        .a_2()
        .j(startMs)
        .h(endMs)
        .f()

      val mediaItem =
        x.c_2()
          .h(inputUri)
          .b(clippingConfig)
          .a()

      val transformer =
        p0_2
          .c_2(context)
          .b(TrimExportListener(continuation, outputFile))
          .c()

      // Progress polling and the cancellation hook are set up only after the export has started,
      // so both act on a running transformer.
      transformer.Q(mediaItem, outputFile.absolutePath)

      val progressHolder = c0_2()
      val handler = Handler(Looper.getMainLooper())

      handler.post(
        TrimProgressPoller(transformer, progressHolder, handler),
      )

      val cleanup = TrimCleanup(transformer, outputFile)
      continuation.invokeOnCancellation {
        cleanup.cleanupOnFailure(it)
      }
    }

  private class TrimProgressPoller(
    private val transformer: p0_2,
    private val progress: c0_2,
    private val handler: Handler,
  ) : Runnable {
    override fun run() {
      val state = transformer.D(progress)
      // A negative progress value means no percentage is available yet, so nothing is reported.
      // For example, 45 is reported as 0.45.
      if (progress.a >= 0) {
        ExportProgress.getInstance().updateProgress(progress.a.toDouble() / 100)
      }
      // Keep polling until the transformer reports state 0.
      if (state != 0) {
        handler.postDelayed(this, 200)
      }
    }
  }

  private class TrimCleanup(
    private val transformer: p0_2,
    private val outputFile: File,
  ) {
    /**
     * The cancellation cause is ignored. The transformer is stopped before the partial output file
     * is deleted.
     */
    fun cleanupOnFailure(cancellation: Throwable?) {
      transformer.B()
      outputFile.delete()
    }
  }
}
