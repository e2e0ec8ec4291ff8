package app.video

import android.content.Context
import java.io.File

/** Creates the output file for the trimmed video. */
class CreateTrimOutputFile(private val context: Context) {

  /**
   * The millisecond timestamp makes the file name unique per call. Any leftover file with the same
   * name is deleted before reuse.
   */
  fun create(): File {
    val outputFile = File(context.cacheDir, "trimmed_video_${System.currentTimeMillis()}.mp4")
    if (outputFile.exists()) {
      outputFile.delete()
    }
    return outputFile
  }
}
