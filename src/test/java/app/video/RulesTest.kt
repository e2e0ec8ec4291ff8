/*
 * Checks the refusals of the video input validators, the metadata read done by ReadVideoDimensions
 * and the path chosen for merged output, all under Robolectric. Each refusal is matched by its
 * exact message through assertRefused, which runs the suspending check to completion. Shadow
 * metadata and shadow exceptions are set per data source, and a subclassed retriever counts its
 * releases.
 */
package app.video

import android.media.MediaMetadataRetriever
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val input = File("src/test/resources/input.mp4").absolutePath
    private val missing = "/no/such/video.mp4"

    /**
     * Requires an IllegalArgumentException carrying exactly this message; a check that throws
     * another type, or does not throw, fails the test.
     */
    private fun assertRefused(message: String, check: suspend () -> Unit) {
        val refusal = assertThrows(IllegalArgumentException::class.java) { runBlocking { check() } }
        assertEquals(message, refusal.message)
    }

    @Test
    fun validatorsRefuseBadInput() {
        val noFile = "Input video file does not exist"
        assertRefused("Start time must be non-negative") { TrimRangeValidator(-1, 666, input).validate() }
        // A range from 500 to 500 is refused, so the end must be strictly later than the start.
        assertRefused("End time must be greater than start time") { TrimRangeValidator(500, 500, input).validate() }
        assertRefused(noFile) { TrimRangeValidator(0, 666, missing).validate() }
        assertRefused("Speed multiplier must be positive") { ValidateSpeedInput(input, 0f).validate() }
        assertRefused("Target height must be positive") { ValidateHeightInput(input, 0).validate() }
        // A slash separator and a decimal part are both refused with the same format message.
        for (ratio in listOf("16/9", "16.5:9")) {
            assertRefused("Aspect ratio must be in format 'width:height' (e.g., '16:9')") {
                ValidateAspectRatioInput(input, ratio).validate()
            }
        }
        assertRefused("Direction must not empty") { validateRotateInput(input, "") }
        assertRefused("Rotation must be a multiple of 90 degrees") { RotationValidator(input, 45f).validate() }
        // A negative multiple of 90 is accepted: this call has to return without throwing.
        runBlocking { RotationValidator(input, -180f).validate() }
        assertRefused(noFile) { checkVideoInput(missing) }
        assertRefused(noFile) { InputVideoValidator(missing).validate() }
    }

    /**
     * Overriding release counts the calls instead of freeing anything, so the test can see how
     * often the reader releases it.
     */
    private class CountingRetriever : MediaMetadataRetriever() {
        var releases = 0

        override fun release() {
            releases++
        }
    }

    @Test
    fun readVideoDimensionsReadsTheMetadataAndAlwaysReleases() {
        // Only the width is registered for this path, and the expected pair shows the unset height
        // reading back as 0f.
        ShadowMediaMetadataRetriever.addMetadata(input, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160")
        val retriever = CountingRetriever()
        assertEquals(160f to 0f, ReadVideoDimensions(retriever, input).read())
        assertEquals(1, retriever.releases)

        // The shadow throws for this source, so the read fails partway; the retriever must still
        // be released exactly once.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), IllegalArgumentException())
        val failing = CountingRetriever()
        assertThrows(IllegalArgumentException::class.java) { ReadVideoDimensions(failing, missing).read() }
        assertEquals(1, failing.releases)
    }

    @Test
    fun mergeOutputIsANewTimestampedPathInTheCache() {
        val context = RuntimeEnvironment.getApplication()
        // create is a suspending call, so it is run to completion here.
        val output = runBlocking { MergeOutputFileCreator(context).create() }
        assertEquals(context.cacheDir, output.parentFile)
        assertTrue(output.name.matches(Regex("merged_video_\\d+\\.mp4")))
        // The file is only named, not created.
        assertFalse(output.exists())
    }
}
