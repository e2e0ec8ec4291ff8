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
 * Wraps one export in a suspend call that resumes with the output path or throws, and deletes the
 * output file on failure or cancellation.
 */
object CropVideo {

    class CropVideoListener(
        private val continuation: CancellableContinuation<String>,
        private val outputFile: File
    ) : p0_2.e_2 {
        override fun a(composition: j_2, exportResult: N_2) {
            // The isActive check stops a second resume if cancellation has already completed the
            // continuation.
            if (continuation.isActive) continuation.resume(outputFile.absolutePath)
        }

        override fun c(composition: j_2, exportResult: N_2, exportException: M_2) {
            if (continuation.isActive) continuation.resumeWithException(
                ProcessingException("Failed to crop video: ${exportException.message}", exportException)
            )
            // Deletion runs even when the continuation is no longer active, so a failed export
            // leaves no partial file.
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
        val mediaItem = x.c_2()
            .h(Uri.fromFile(File(inputPath)))
            .a()

        // The width and height are applied as scale factors, not pixel sizes, so 0.5f and 0.5f
        // shrinks each axis by half.
        val editedMediaItem = A_2.b_2(mediaItem)
            .c(C_2(
                emptyList(),
                listOf(
                    ScaleAndRotateTransformation.Builder()
                        .setScale(width, height)
                        .build()
                )
            ))
            .a()

        val transformer = p0_2.c_2(context)
            .b(CropVideoListener(continuation, outputFile))
            .c()
        
        // The export starts before the poll loop and the cancellation hook are set up.
        transformer.S(editedMediaItem, outputFile.absolutePath)

        val holder = c0_2()
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                val state = transformer.D(holder)
                // A negative holder value means progress is not yet known and is not reported; 50
                // reports 0.5.
                if (holder.a >= 0) ExportProgress.getInstance().reportProgress(holder.a / 100.0)
                // Keep polling until the export is no longer running (state 0)
                if (state != 0) handler.postDelayed(this, 200)
            }
        }
        // Polling runs on the main looper every 200 ms and stops once the state reads 0.
        handler.post(runnable)

        // On cancellation the export is stopped and the partial output removed.
        continuation.invokeOnCancellation {
            transformer.B()
            outputFile.delete()
        }
    }
}
