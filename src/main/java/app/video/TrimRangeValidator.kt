/*
 * Checks a trim request before any export starts and throws IllegalArgumentException on the first
 * failed check.
 */
package app.video

import java.io.File

class TrimRangeValidator(
    private val startMs: Long,
    private val endMs: Long,
    private val inputPath: String,
) {
    suspend fun validate() {
        require(startMs >= 0) { "Start time must be non-negative" }
        // Equal times fail, so a range of 1000 to 1000 ms is rejected.
        require(endMs > startMs) { "End time must be greater than start time" }
        require(File(inputPath).exists()) { "Input video file does not exist" }
    }
}
