/*
 * Rejects rotate requests whose input file does not exist or whose direction string is empty.
 */
package app.video

import java.io.File

fun validateRotateInput(inputPath: String, direction: String) {
    if (!File(inputPath).exists()) throw IllegalArgumentException("Input video file does not exist")
    if (direction.isEmpty()) throw IllegalArgumentException("Direction must not empty")
}
