package app.video

import java.io.File

/**
 * Validates input parameters for aspect ratio change.
 *
 * @param inputPath   Absolute path to the input video file.
 * @param aspectRatio Target aspect ratio as a string in the format `"width:height"`
 *                    (e.g., `"16:9"`, `"3:4"`, `"1:1"`).
 */
class ValidateAspectRatioInput(
  private val inputPath: String,
  private val aspectRatio: String,
) {

  /**
   * @throws IllegalArgumentException if the input file doesn't exist or the aspect ratio
   *   format is invalid.
   */
  fun validate() {
    require(File(inputPath).exists()) { "Input video file does not exist" }
    // Accepts only two unsigned integer groups separated by a colon, such as "16:9". A value like
    // "16:0" still passes, and decimals or spaces are rejected.
    require(aspectRatio.matches("\\d+:\\d+".toRegex())) {
      "Aspect ratio must be in format 'width:height' (e.g., '16:9')"
    }
  }
}
