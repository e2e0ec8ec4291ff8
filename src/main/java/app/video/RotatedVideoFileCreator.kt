/*
 * Builds a timestamped rotated_video file path in the app cache, deleting any existing file with
 * that name.
 */
package app.video

import android.content.Context
import java.io.File

class RotatedVideoFileCreator(
    private val context: Context,
) {
    suspend fun create(): File =
        File(
            context.cacheDir,
            "rotated_video_${System.currentTimeMillis()}.mp4",
        ).apply {
            if (exists()) delete()
        }
}
