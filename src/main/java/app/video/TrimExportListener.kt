/*
 * Transformer listener for trim exports that connects the export's outcome to a suspended
 * coroutine. Completion resumes the continuation with the output file's absolute path. A failure
 * resumes it with a ProcessingException wrapping the ExportException and deletes the output file.
 */
package app.video

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class TrimExportListener(
    private val continuation: CancellableContinuation<String>,
    private val outputFile: File,
) : Transformer.Listener {
    override fun onCompleted(
        composition: Composition,
        exportResult: ExportResult,
    ) {
        // Skipped if the continuation was already cancelled or resumed, so it is never resumed
        // twice.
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
                    "Failed to trim video: ${exportException.message}",
                    exportException,
                ),
            )
        }
        // Runs even when the continuation is inactive, so a failed export leaves no partial file.
        outputFile.delete()
    }
}
