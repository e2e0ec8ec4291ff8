/*
 * Cancellation handler that stops the transformer and deletes the output file, ignoring the cause
 * it is given.
 */
package app.video

import androidx.media3.transformer.Transformer
import java.io.File

class TrimCleanup(
    private val transformer: Transformer,
    private val outputFile: File,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        transformer.cancel()
        outputFile.delete()
    }
}
