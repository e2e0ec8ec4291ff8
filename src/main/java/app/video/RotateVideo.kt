/*
 * Mirrors a local video horizontally or vertically with Media3 Transformer and suspends until the
 * export ends, returning the output path. rotate maps the direction string to a
 * ScaleAndRotateTransformation with a negative scale on one axis and starts the Transformer. It
 * then polls progress on the main looper every 200 ms into ExportProgress. RotateVideoListener
 * resumes the coroutine with the path on success, or with a ProcessingException on error.
 * Cancellation cancels the export and deletes the output only while the export is still reported
 * as running.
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

object RotateVideo {

    class RotateVideoListener(
        private val continuation: CancellableContinuation<String>,
        private val outputFile: File
    ) : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
            if (continuation.isActive) continuation.resume(outputFile.absolutePath)
        }

        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
            // The isActive guard keeps an already cancelled or resumed continuation from being
            // resumed again.
            if (continuation.isActive) continuation.resumeWithException(
                ProcessingException("Failed to rotate video: ${exportException.message}", exportException)
            )
            // The failed output is deleted even if the coroutine was already cancelled.
            outputFile.delete()
        }
    }

    suspend fun rotate(
        inputPath: String,
        direction: String,
        context: Context,
        outputFile: File,
    ): String = suspendCancellableCoroutine { continuation ->
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(File(inputPath)))
            .build()


        // Matching ignores case, so "Horizontal" gives scale (-1, 1) and "VERTICAL" gives (1, -1);
        // any other value gives the identity scale (1, 1), so the export still runs and writes an
        // unmirrored copy.
        val scaleEffect = when (direction.lowercase()) {
            "horizontal" -> ScaleAndRotateTransformation.Builder()
                .setScale(-1f, 1f) // Flip horizontally
                .build()
            "vertical" -> ScaleAndRotateTransformation.Builder()
                .setScale(1f, -1f) // Flip vertically
                .build()
            else -> ScaleAndRotateTransformation.Builder()
                .setScale(1f, 1f)
                .build()
        }

        // The empty first list applies no audio processors, and the single video effect is the
        // chosen scale.
        val editedMediaItem = EditedMediaItem.Builder(mediaItem)
            .setEffects(
                Effects(
                emptyList(),
                listOf(scaleEffect)
            )
            )
            .build()

        val transformer = Transformer.Builder(context)
            .addListener(RotateVideoListener(continuation, outputFile))
            .build()

        transformer.start(editedMediaItem, outputFile.absolutePath)

        val holder = ProgressHolder()
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                val state = transformer.getProgress(holder)
                // A progress of 30 percent is reported as 0.3; negative values are skipped.
                if (holder.progress >= 0) ExportProgress.getInstance().reportProgress(holder.progress / 100.0)
                // Keep polling until the export is no longer running (state 0)
                if (state != Transformer.PROGRESS_STATE_NOT_STARTED) handler.postDelayed(this, 200)
            }
        }
        handler.post(runnable)

        // When the export is not reported as running, the output file is left in place and nothing
        // is cancelled.
        continuation.invokeOnCancellation {
            // Only cancel and clean up while the export is still running
            if (transformer.getProgress(holder) != Transformer.PROGRESS_STATE_NOT_STARTED) {
                transformer.cancel()
                outputFile.delete()
            }

        }
    }
}
