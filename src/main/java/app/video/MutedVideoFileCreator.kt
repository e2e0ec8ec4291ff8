/*
 * Builds a timestamped muted_video file path in the app cache, removing any file already there.
 */
package app.video

import android.content.Context
import java.io.File

class MutedVideoFileCreator(
    private val context: Context,
) {
    suspend fun create(): File =
        File(
            context.cacheDir,
            "muted_video_${System.currentTimeMillis()}.mp4",
        ).apply {
            if (exists()) delete()
        }
}
