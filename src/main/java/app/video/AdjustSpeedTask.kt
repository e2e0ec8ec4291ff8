/*
 * Re-encodes a video file at a changed playback speed with the Media3 Transformer and exposes the
 * export as one suspending call. run builds a media item from the input path and applies the same
 * speed to a video speed effect and to a Sonic audio processor. It then starts the export into
 * outputFile and polls progress on the main looper. SpeedExportListener turns the Transformer
 * callbacks into a result or an exception. ExportCancelHandler stops the export and removes the
 * file when the caller's coroutine is canceled.
 */
package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Composition
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import androidx.media3.common.MediaItem
import java.io.File

/**
 * Executes the speed adjustment operation asynchronously.
 *
 * Decomposed into [ExportProgressPoller], [SpeedExportListener] and [ExportCancelHandler].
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

      val mediaItem: MediaItem =
        MediaItem
          .Builder()
          .setUri(inputUri)
          .build()

      // Video and audio get the same factor so the two tracks stay in step; at speed 2.0 a 10 s
      // clip exports at roughly 5 s.
      val speedEffect = SpeedChangeEffect(speed)
      val audioSpeed = SonicAudioProcessor()
      audioSpeed.setSpeed(speed)

      val audioEffectList = listOf(audioSpeed)
      val videoEffectList = listOf(speedEffect)

      val effects =
        Effects(audioEffectList, videoEffectList)

      val editedMediaItem =
        EditedMediaItem
          .Builder(mediaItem)
          .setEffects(effects)
          .build()

      val transformer =
        Transformer
          .Builder(context)
          .addListener(SpeedExportListener(continuation, outputFile))
          .build()

      transformer.start(editedMediaItem, outputFile.absolutePath)

      val progressHolder = ProgressHolder()
      val handler = Handler(Looper.getMainLooper())

      // Polling is posted only after start, so it reads the progress of this running export.
      handler.post(
        ExportProgressPoller(transformer, progressHolder, handler),
      )

      val cancelHandler = ExportCancelHandler(transformer, outputFile)
      continuation.invokeOnCancellation {
        cancelHandler.cancelAndDeleteExport(it)
      }
    }

  private class SpeedExportListener(
    private val continuation: CancellableContinuation<String>,
    private val outputFile: File,
  ) : Transformer.Listener {
    override fun onCompleted(
      composition: Composition,
      result: ExportResult,
    ) {
      // The isActive check keeps a late callback from resuming a continuation that was already
      // canceled or resumed.
      if (continuation.isActive) {
        continuation.resume(outputFile.absolutePath)
      }
    }

    override fun onError(
      composition: Composition,
      result: ExportResult,
      exception: ExportException,
    ) {
      if (continuation.isActive) {
        continuation.resumeWithException(
          ProcessingException("Failed to adjust video speed: ${exception.message}", exception),
        )
      }
      // The file is deleted even when the continuation is no longer active, so a failed export
      // leaves no partial output behind.
      outputFile.delete()
    }
  }
}
