package app.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import U0.x
import k2.A_2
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
 * Same flow as cropping, but it drops the video track and encodes the audio as AAC.
 */
object ExtractAudio {

    class ExtractAudioListener(
        private val continuation: CancellableContinuation<String>,
        private val outputFile: File
    ) : p0_2.e_2 {
        /**
         * Guarded so a completed or cancelled continuation is not resumed twice.
         */
        override fun a(composition: j_2, exportResult: N_2) {
            if (continuation.isActive) continuation.resume(outputFile.absolutePath)
        }

        override fun c(composition: j_2, exportResult: N_2, exportException: M_2) {
            if (continuation.isActive) continuation.resumeWithException(
                ProcessingException("Failed to extract audio: ${exportException.message}", exportException)
            )
            // The partial file is removed whether or not the exception could be delivered.
            outputFile.delete()
        }
    }

    suspend fun extract(
        inputPath: String,
        context: Context,
        outputFile: File,
    ): String = suspendCancellableCoroutine { continuation ->
        val mediaItem = x.c_2()
            .h(Uri.fromFile(File(inputPath)))
            .a()

        val editedMediaItem = A_2.b_2(mediaItem)
            .g(true) // Remove video track
            .a()

        // The audio MIME type is set explicitly so the output track is AAC, to match the .aac
        // name.
        val transformer = p0_2.c_2(context)
            .e("audio/mp4a-latm")
            .b(ExtractAudioListener(continuation, outputFile))
            .c()

        transformer.S(editedMediaItem, outputFile.absolutePath)

        val holder = c0_2()
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                val state = transformer.D(holder)
                // Progress from 0 to 100 is reported as a fraction from 0.0 to 1.0; negative
                // values are skipped.
                if (holder.a >= 0) ExportProgress.getInstance().reportProgress(holder.a / 100.0)
                // Keep polling until the export is no longer running (state 0)
                if (state != 0) {
                    handler.postDelayed(this, 200)
                }
            }
        }
        // The first poll runs at once and then repeats every 200 ms on the main thread.
        handler.post(runnable)

        // Cancelling stops the transformer and deletes whatever was written so far.
        continuation.invokeOnCancellation {
            transformer.B()
            outputFile.delete()
        }
    }
}
