package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.effect.ScaleAndRotateTransformation
import U0.x
import k2.A_2
import k2.C_2
import k2.M_2
import k2.N_2
import k2.c0_2
import k2.j_2
import k2.p0_2
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Flips video by mirroring an axis with a negative scale rather than rotating it by an angle.
 */
object RotateVideo {

    class RotateVideoListener(
        private val continuation: CancellableContinuation<String>,
        private val outputFile: File
    ) : p0_2.e_2 {
        override fun a(composition: j_2, exportResult: N_2) {
            if (continuation.isActive) continuation.resume(outputFile.absolutePath)
        }

        override fun c(composition: j_2, exportResult: N_2, exportException: M_2) {
            // Only the first outcome reaches the caller; later calls find the continuation
            // inactive.
            if (continuation.isActive) continuation.resumeWithException(
                ProcessingException("Failed to rotate video: ${exportException.message}", exportException)
            )
            outputFile.delete()
        }
    }

    suspend fun rotate(
        inputPath: String,
        direction: String,
        context: Context,
        outputFile: File,
    ): String = suspendCancellableCoroutine { continuation ->
        val mediaItem = x.c_2()
            .h(Uri.fromFile(File(inputPath)))
            .a()


        // Matching ignores case; an unknown direction uses scale 1,1 and re-encodes the video
        // unchanged.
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

        // The first list in the effects holder is left empty and the flip goes in the second.
        val editedMediaItem = A_2.b_2(mediaItem)
            .c(
                C_2(
                emptyList(),
                listOf(scaleEffect)
            )
            )
            .a()

        val transformer = p0_2.c_2(context)
            .b(RotateVideoListener(continuation, outputFile))
            .c()

        transformer.S(editedMediaItem, outputFile.absolutePath)

        val holder = c0_2()
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                val state = transformer.D(holder)
                // A holder value of 40 reports progress 0.4; a negative value means unknown and is
                // skipped.
                if (holder.a >= 0) ExportProgress.getInstance().reportProgress(holder.a / 100.0)
                // Keep polling until the export is no longer running (state 0)
                if (state != 0) handler.postDelayed(this, 200)
            }
        }
        // The poll repeats every 200 ms until the transformer reports state 0.
        handler.post(runnable)

        // Unlike crop and extract, cancelling here keeps the output file once the export has
        // finished.
        continuation.invokeOnCancellation {
            // Only cancel and clean up while the export is still running
            if (transformer.D(holder) != 0) {
                transformer.B()
                outputFile.delete()
            }

        }
    }
}
