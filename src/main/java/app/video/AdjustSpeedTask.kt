package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import b1.M0_2
import V0.i_2
import k2.A_2
import k2.C_2
import k2.M_2
import k2.N_2
import k2.c0_2
import k2.j_2
import k2.p0_2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import U0.x
import java.io.File

/**
 * Executes the speed adjustment operation asynchronously.
 *
 * Decomposed into [SpeedProgressPoller], [SpeedExportListener] and [SpeedCancelHandler].
 */
class AdjustSpeedTask(
  private val inputPath: String,
  private val speed: Float,
  private val context: Context,
  private val outputFile: File,
) {

  suspend fun run(): String =
    suspendCancellableCoroutine { continuation ->

      val inputUri: Uri = Uri.fromFile(File(inputPath))

      val mediaItem: x =
        x
          .c_2()
          .h(inputUri)
          .a()

      // The same speed value drives both the video effect and the audio effect, so the two tracks
      // stay the same length.
      val speedEffect = M0_2(speed)
      val audioSpeed = i_2()
      audioSpeed.n(speed)

      val audioEffectList = listOf(audioSpeed)
      val videoEffectList = listOf(speedEffect)

      // Audio effects come first and video effects second, matching the order of the two lists.
      val effects =
        C_2(audioEffectList, videoEffectList)

      val assetCreator: A_2.b_2 =
        A_2
          .b_2(mediaItem)
          .c(effects)

      val editedMediaItem =
        assetCreator
          .a()

      val transformer =
        p0_2
          .c_2(context)
          .b(SpeedExportListener(continuation, outputFile))
          .c()

      // The listener is attached before the export starts, so a fast completion or failure still
      // reaches the continuation.
      transformer.S(editedMediaItem, outputFile.absolutePath)

      val progressHolder = c0_2()
      val handler = Handler(Looper.getMainLooper())

      handler.post(
        SpeedProgressPoller(transformer, progressHolder, handler),
      )

      val cancelHandler = SpeedCancelHandler(transformer, outputFile)
      continuation.invokeOnCancellation {
        cancelHandler.cancelAndDeleteSpeed(it)
      }
    }

  private class SpeedProgressPoller(
    private val transformer: p0_2,
    private val progress: c0_2,
    private val handler: Handler,
  ) : Runnable {
    override fun run() {
      val state = transformer.D(progress)
      // Negative progress is skipped. A value of 80 is reported as 0.8.
      if (progress.a >= 0) {
        ExportProgress.getInstance().updateProgress(progress.a.toDouble() / 100)
      }
      // Keep polling until the transformer reports state 0.
      if (state != 0) {
        handler.postDelayed(this, 200)
      }
    }
  }

  private class SpeedCancelHandler(
    private val transformer: p0_2,
    private val outputFile: File,
  ) {
    /**
     * Runs when the coroutine is canceled. It stops the export, then removes the partial file.
     */
    fun cancelAndDeleteSpeed(cancellation: Throwable?) {
      transformer.B()
      outputFile.delete()
    }
  }

  private class SpeedExportListener(
    private val continuation: CancellableContinuation<String>,
    private val outputFile: File,
  ) : p0_2.e_2 {
    override fun a(
      composition: j_2,
      result: N_2,
    ) {
      // Resumes only while the continuation is still active, so a late callback after cancellation
      // is ignored.
      if (continuation.isActive) {
        continuation.resume(outputFile.absolutePath)
      }
    }

    override fun c(
      composition: j_2,
      result: N_2,
      exception: M_2,
    ) {
      // The failure is wrapped in a ProcessingException that keeps the original as its cause. The
      // partial file is deleted whether or not the continuation was still active.
      if (continuation.isActive) {
        continuation.resumeWithException(
          ProcessingException("Failed to adjust video speed: ${exception.message}", exception),
        )
      }
      outputFile.delete()
    }
  }
}
