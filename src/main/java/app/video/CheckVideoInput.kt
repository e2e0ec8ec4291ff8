/*
 * Throws IllegalArgumentException before processing when no file exists at the input path.
 */
package app.video

import java.io.File

fun checkVideoInput(inputPath: String) {
    if (!File(inputPath).exists()) throw IllegalArgumentException("Input video file does not exist")
}
