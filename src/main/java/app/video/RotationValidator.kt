/*
 * Rejects a missing input file or a rotation that is not a multiple of 90 degrees, throwing
 * IllegalArgumentException.
 */
package app.video

import java.io.File

class RotationValidator(
    private val inputPath: String,
    private val rotationDegrees: Float,
) {
    suspend fun validate() {
        require(File(inputPath).exists()) { "Input video file does not exist" }
        // For example, 270f % 90 is 0 and -90f gives -0.0, which equals 0f, so both pass, while
        // 45f fails.
        require(rotationDegrees % 90 == 0f) { "Rotation must be a multiple of 90 degrees" }
    }
}
