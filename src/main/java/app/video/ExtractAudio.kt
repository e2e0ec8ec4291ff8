/*
 * Writes the audio track of a local video to an AAC file with Media3 Transformer and suspends
 * until the export ends. extract drops the video track and starts the Transformer. It then polls
 * progress on the main looper every 200 ms and forwards it to ExportProgress. ExtractAudioListener
 * resumes the coroutine with the output path on success, or with a ProcessingException on error.
 * Errors and cancellation delete the output file.
 */
package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.EditedMediaItem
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

object ExtractAudio {

    class ExtractAudioListener(
        private val continuation: CancellableContinuation<String>,
        private val outputFile: File
    ) : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
            // Resumes only while the continuation is active, so a cancelled call is not resumed a
            // second time.
            if (continuation.isActive) continuation.resume(outputFile.absolutePath)
        }

        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
            if (continuation.isActive) continuation.resumeWithException(
                ProcessingException("Failed to extract audio: ${exportException.message}", exportException)
            )
            // Deletes the output whether or not the caller is still waiting, so no partial audio
            // file remains.
            outputFile.delete()
        }
    }

    suspend fun extract(
        inputPath: String,
        context: Context,
        outputFile: File,
    ): String = suspendCancellableCoroutine { continuation ->
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(File(inputPath)))
            .build()

        val editedMediaItem = EditedMediaItem.Builder(mediaItem)
            .setRemoveVideo(true) // Remove video track
            .build()

        // Forcing AUDIO_AAC keeps the output codec in line with the .aac name produced by
        // createAudioFile.
        val transformer = Transformer.Builder(context)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .addListener(ExtractAudioListener(continuation, outputFile))
            .build()

        transformer.start(editedMediaItem, outputFile.absolutePath)

        val holder = ProgressHolder()
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                val state = transformer.getProgress(holder)
                // holder.progress is a percentage, so 80 is reported as 0.8, and negative values
                // are not reported.
                if (holder.progress >= 0) ExportProgress.getInstance().reportProgress(holder.progress / 100.0)
                // Keep polling until the export is no longer running (state 0)
                if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
                    handler.postDelayed(this, 200)
                }
            }
        }
        handler.post(runnable)

        // A cancelled coroutine stops the running export and removes whatever was written so far.
        continuation.invokeOnCancellation {
            transformer.cancel()
            outputFile.delete()
        }
    }
}
