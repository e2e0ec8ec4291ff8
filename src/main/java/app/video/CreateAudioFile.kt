/*
 * Returns a cache-directory .aac file named with the current time, deleting any existing file with
 * that name.
 */
package app.video

import android.content.Context
import java.io.File

fun createAudioFile(context: Context) = File(context.cacheDir, "extracted_audio_${System.currentTimeMillis()}.aac").apply {
    if (exists()) delete()
}
