package app.video

import java.io.File

/**
 * Validates the input file and target height.
 *
 * @param inputPath Absolute path to the input video file.
 * @param height    Target height in pixels (must be positive).
 */
class ValidateHeightInput(
  private val inputPath: String,
  private val height: Int,
) {

  /**
   * @throws IllegalArgumentException if the input file doesn't exist or height is not positive.
   */
  fun validate() {
    // Checks that the source exists and that the target height is at least 1 pixel before any
    // compression work begins.
    require(File(inputPath).exists()) { "Input video file does not exist" }
    require(height > 0) { "Target height must be positive" }
  }
}
