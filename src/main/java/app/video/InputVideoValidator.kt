/*
 * Checks that the input video path exists, throwing IllegalArgumentException otherwise.
 */
package app.video

import java.io.File

class InputVideoValidator(
    private val inputPath: String,
) {
    suspend fun validate() {
        require(File(inputPath).exists()) { "Input video file does not exist" }
    }
}
