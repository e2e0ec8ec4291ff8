/*
 * Returns a cache-directory .mp4 file named with the current time for cropped output, deleting any
 * same-named file.
 */
package app.video

import android.content.Context
import java.io.File

fun createCroppedFile(context: Context) = File(context.cacheDir, "cropped_video_${System.currentTimeMillis()}.mp4").apply {
    if (exists()) delete()
}
