package app.video

import android.content.Context
import java.io.File

/** Creates the output file for the speed-adjusted video. */
class CreateSpeedOutputFile(private val context: Context) {

  /**
   * The timestamp in the name keeps repeated exports apart. A file with the same name is removed
   * first.
   */
  fun create(): File {
    val outputFile =
      File(context.cacheDir, "speed_adjusted_video_${System.currentTimeMillis()}.mp4")
    if (outputFile.exists()) {
      outputFile.delete()
    }
    return outputFile
  }
}
