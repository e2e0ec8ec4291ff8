/*
 * Rotates a local video by a given number of degrees through a Media3 Transformer export into a
 * caller-supplied output file, exposed as a suspending call that returns the output's absolute
 * path. run() wraps a ScaleAndRotateTransformation in the item's effects and starts the export. It
 * then maps the listener callbacks onto the coroutine: completion yields the path, and an error
 * raises a ProcessingException wrapping the ExportException. A main-looper Runnable polls progress
 * every 200 ms while the export runs. Error and cancellation both delete the output file, so
 * callers should give each run its own file, such as one from RotatedVideoFileCreator.
 */
package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class RotateOperation(
    private val inputPath: String,
    private val rotationDegrees: Float,
    private val context: Context,
    private val outputFile: File,
) {
    /**
     * Suspends until a listener callback resumes it; the block itself returns nothing.
     */
    suspend fun run(): String =
        suspendCancellableCoroutine { continuation ->
            val mediaItem =
                MediaItem
                    .Builder()
                    .setUri(Uri.fromFile(File(inputPath)))
                    .build()

            // A single video effect that applies rotationDegrees during export; RotationValidator
            // checks that the value is a multiple of 90.
            val videoEffects =
                listOf(
                    ScaleAndRotateTransformation
                        .Builder()
                        .setRotationDegrees(rotationDegrees)
                        .build(),
                )

            // The first list is audio processors and the second video effects; only the video list
            // is filled, so audio is left unprocessed.
            val effects =
                Effects(
                    emptyList(),
                    videoEffects,
                )

            val editedMediaItem =
                EditedMediaItem
                    .Builder(mediaItem)
                    .setEffects(effects)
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
                                // Stops a cancelled or already-resumed continuation from being
                                // resumed again.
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
                                            "Failed to rotate video: ${exportException.message}",
                                            exportException,
                                        ),
                                    )
                                }
                                // Runs regardless of the continuation state, so a failed export
                                // never leaves a partial file behind.
                                outputFile.delete()
                            }
                        },
                    ).build()

            // Returns immediately; the listener above reports the outcome later.
            transformer.start(editedMediaItem, outputFile.absolutePath)

            val progressHolder = ProgressHolder()
            val handler = Handler(Looper.getMainLooper())
            // Poll export progress every 200 ms until the transformer is idle again.
            handler.post(
                object : Runnable {
                    override fun run() {
                        val state = transformer.getProgress(progressHolder)
                        if (progressHolder.progress >= 0) {
                            // The holder's value is a whole percentage, so 50 is reported as 0.5.
                            ExportProgress.getInstance().updateProgress(progressHolder.progress / 100.0)
                        }
                        // Once no export is running, getProgress returns NOT_STARTED and the loop
                        // stops rescheduling itself.
                        if (state != Transformer.PROGRESS_STATE_NOT_STARTED) {
                            handler.postDelayed(this, 200)
                        }
                    }
                },
            )

            // Caller cancellation stops the export and deletes the unfinished output.
            continuation.invokeOnCancellation {
                transformer.cancel()
                outputFile.delete()
            }
        }
}
