/*
 * Strips the audio track from a local video by running a Media3 Transformer export into a
 * caller-supplied output file, exposed as a suspending call that returns the output's absolute
 * path. run() builds the media item and starts the export, then bridges the listener callbacks to
 * the coroutine: completion resumes with the path, and an error resumes with a ProcessingException
 * wrapping the ExportException. A main-looper Runnable polls progress while the export runs. Error
 * and cancellation both delete the output file, so it must not be shared with another pending
 * operation.
 */
package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class RemoveAudioOperation(
    private val inputPath: String,
    private val context: Context,
    private val outputFile: File,
) {
    /**
     * Suspends until the export ends; the result comes from one of the listener callbacks below,
     * not from the block itself.
     */
    suspend fun run(): String =
        suspendCancellableCoroutine { continuation ->
            val mediaItem =
                MediaItem
                    .Builder()
                    .setUri(Uri.fromFile(File(inputPath)))
                    .build()

            val editedMediaItem =
                EditedMediaItem
                    .Builder(mediaItem)
                    .setRemoveAudio(true)
                    .build()

            val transformer =
                Transformer
                    .Builder(context)
                    .addListener(
                        object : Transformer.Listener {
                            override fun onCompleted(
                                composition: Composition,
                                exportResult: ExportResult,
                            ) {
                                // Prevents resuming a continuation that was already cancelled or
                                // resumed, which would otherwise throw.
                                if (continuation.isActive) {
                                    continuation.resume(outputFile.absolutePath)
                                }
                            }

                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exportException: ExportException,
                            ) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(
                                        ProcessingException(
                                            "Failed to remove audio: ${exportException.message}",
                                            exportException,
                                        ),
                                    )
                                }
                                // Deleted even when the continuation is no longer active, so a
                                // failed export leaves no partial file in the cache.
                                outputFile.delete()
                            }
                        },
                    ).build()

            // The export runs asynchronously: this returns at once and the outcome arrives through
            // the listener.
            transformer.start(editedMediaItem, outputFile.absolutePath)

            val progressHolder = ProgressHolder()
            val handler = Handler(Looper.getMainLooper())
            // Poll export progress every 200 ms until the transformer is idle again.
            handler.post(
                object : Runnable {
                    override fun run() {
                        val state = transformer.getProgress(progressHolder)
                        if (progressHolder.progress >= 0) {
                            // ProgressHolder holds a whole percentage, so 37 is passed on as 0.37.
                            ExportProgress.getInstance().updateProgress(progressHolder.progress / 100.0)
                        }
                        // getProgress reports NOT_STARTED once no export is running (finished,
                        // failed or cancelled), which ends the rescheduling.
                        if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
                            handler.postDelayed(this, 200)
                        }
                    }
                },
            )

            // Cancelling the caller's coroutine stops the export and removes the incomplete
            // output.
            continuation.invokeOnCancellation {
                transformer.cancel()
                outputFile.delete()
            }
        }
}
