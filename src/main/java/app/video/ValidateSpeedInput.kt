package app.video

import java.io.File

/**
 * Validates input parameters for speed adjustment.
 *
 * @param inputPath Absolute path to the input video file.
 * @param speed     Speed multiplier (must be positive; 1.0 = normal speed).
 */
class ValidateSpeedInput(
  private val inputPath: String,
  private val speed: Float,
) {

  /**
   * @throws IllegalArgumentException if the input file doesn't exist or speed is not positive.
   */
  fun validate() {
    // The file must exist before a transform starts. A speed of zero or below is rejected because
    // it cannot act as a multiplier.
    require(File(inputPath).exists()) { "Input video file does not exist" }
    require(speed > 0) { "Speed multiplier must be positive" }
  }
}
