/*
 * Cuts a time range out of a video with the Media3 Transformer and exposes the export as one
 * suspending call. run clips the media item to startMs through endMs and starts the export into
 * outputFile. It then posts TrimProgressPoller on the main looper and hands TrimCleanup the
 * transformer and the file for coroutine cancellation.
 */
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

  suspend fun run(): String =
    suspendCancellableCoroutine { continuation ->

      val inputUri = Uri.fromFile(File(inputPath))

      // Positions are in milliseconds of the source; startMs 2000 and endMs 7000 keep about the 5
      // s between them.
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

      transformer.start(mediaItem, outputFile.absolutePath)

      val progressHolder = ProgressHolder()
      val handler = Handler(Looper.getMainLooper())

      handler.post(
        TrimProgressPoller(transformer, progressHolder, handler),
      )

      continuation.invokeOnCancellation(TrimCleanup(transformer, outputFile))
    }
}
