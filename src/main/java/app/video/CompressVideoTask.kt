package app.video

import android.content.Context
import android.net.Uri
import f7.a_2
import f7.b_2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import u7.d_2
import java.io.File
import java.util.concurrent.Future

/**
 * Executes the compression operation asynchronously.
 *
 * Decomposed into [TranscodeListener] and [TranscodeCancelHandler].
 */
class CompressVideoTask(
  private val height: Int,
  private val context: Context,
  private val inputUri: String,
  private val outputPath: String,
  private val outputFile: File,
) {

  suspend fun run(): String =
    suspendCancellableCoroutine { continuation ->

      val videoFormat = v7.c_2.b(height).b()
      // Both audio builder values are set to -1.
      val audioFormat = v7.a_2.b().b(-1).d(-1).a()

      val dataSource = d_2(context, Uri.parse(inputUri))

      val compressionTask =
        a_2
          .b(outputPath)
          .a(dataSource)
          .e(videoFormat)
          .c(audioFormat)
          .d(TranscodeListener(continuation, outputPath, outputFile))
          .f()

      // The returned task is a Future, so cancellation can interrupt it with cancel(true) and then
      // delete the partial output.
      val cancelHandler = TranscodeCancelHandler(compressionTask, outputFile)
      continuation.invokeOnCancellation {
        cancelHandler.cancelAndDeleteTranscode(it)
      }
    }

  private class TranscodeCancelHandler(
    private val compressionTask: Future<*>,
    private val outputFile: File,
  ) {
    fun cancelAndDeleteTranscode(cancellation: Throwable?) {
      compressionTask.cancel(true)
      outputFile.delete()
    }
  }

  private class TranscodeListener(
    private val continuation: CancellableContinuation<String>,
    private val outputPath: String,
    private val outputFile: File,
  ) : b_2 {
    /**
     * Reports 100 percent before resuming, so progress ends at 1.0 even if the last progress
     * callback was lower.
     */
    override fun a(resultCode: Int) {
      if (continuation.isActive) {
        ExportProgress.getInstance().updateProgress(1.0)
        continuation.resume(outputPath)
      }
    }

    override fun b(progress: Double) {
      // This progress is forwarded as is, without the division by 100 used by the transformer
      // pollers.
      ExportProgress.getInstance().updateProgress(progress)
    }

    /**
     * Failure and cancel callbacks always delete the output file, even when the continuation has
     * already finished.
     */
    override fun c(throwable: Throwable) {
      if (continuation.isActive) {
        continuation.resumeWithException(
          ProcessingException("Failed to compress video: ${throwable.message}", throwable),
        )
      }
      outputFile.delete()
    }

    /**
     * Turns a cancel callback into a ProcessingException, so the caller sees an error rather than
     * a normal result.
     */
    override fun d() {
      if (continuation.isActive) {
        continuation.resumeWithException(
          ProcessingException("Video compression was canceled"),
        )
      }
      outputFile.delete()
    }
  }
}
