/*
 * Returns a timestamped .mp4 file in the cache directory for flipped output, first deleting any
 * file with that name.
 */
package app.video

import android.content.Context
import java.io.File

fun createFlipFile(context: Context): File {
    return File(context.cacheDir, "flip_video_${System.currentTimeMillis()}.mp4").apply {
        if (exists()) delete()
    }
}
