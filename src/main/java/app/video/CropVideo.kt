/*
 * Scales a local video with Media3 Transformer and suspends until the export ends, returning the
 * output file's absolute path. crop wraps the input in a MediaItem with one scale effect and
 * starts the Transformer. It then polls progress on the main looper every 200 ms and forwards it
 * to ExportProgress. CropVideoListener resumes the coroutine with the path on success, or with a
 * ProcessingException on error. A failed or cancelled export deletes the output file.
 */
package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.common.MediaItem
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Composition
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object CropVideo {

    /**
     * Holds the waiting continuation and the output file so that export callbacks can finish the
     * suspended call.
     */
    class CropVideoListener(
        private val continuation: CancellableContinuation<String>,
        private val outputFile: File
    ) : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
            // The isActive check stops a continuation that was already cancelled or resumed from
            // being resumed again.
            if (continuation.isActive) continuation.resume(outputFile.absolutePath)
        }

        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
            if (continuation.isActive) continuation.resumeWithException(
                ProcessingException("Failed to crop video: ${exportException.message}", exportException)
            )
            // Runs even when the coroutine is no longer active, so a failed export never leaves a
            // partial file behind.
            outputFile.delete()
        }
    }

    suspend fun crop(
        inputPath: String,
        width: Float,
        height: Float,
        context: Context,
        outputFile: File,
    ): String = suspendCancellableCoroutine { continuation ->
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(File(inputPath)))
            .build()

        // width and height are passed to setScale as scale factors, not pixel sizes, so 0.5f and
        // 0.5f halve each dimension; the empty first list means audio gets no processors.
        val editedMediaItem = EditedMediaItem.Builder(mediaItem)
            .setEffects(Effects(
                emptyList(),
                listOf(
                    ScaleAndRotateTransformation.Builder()
                        .setScale(width, height)
                        .build()
                )
            ))
            .build()

        val transformer = Transformer.Builder(context)
            .addListener(CropVideoListener(continuation, outputFile))
            .build()
        
        transformer.start(editedMediaItem, outputFile.absolutePath)

        val holder = ProgressHolder()
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                val state = transformer.getProgress(holder)
                // Progress is a percentage, so 45 is reported as 0.45, and negative values are
                // skipped.
                if (holder.progress >= 0) ExportProgress.getInstance().reportProgress(holder.progress / 100.0)
                // Keep polling until the export is no longer running (state 0)
                if (state != Transformer.PROGRESS_STATE_NOT_STARTED) handler.postDelayed(this, 200)
            }
        }
        handler.post(runnable)

        // Cancelling the coroutine stops the export and removes the partly written output.
        continuation.invokeOnCancellation {
            transformer.cancel()
            outputFile.delete()
        }
    }
}
