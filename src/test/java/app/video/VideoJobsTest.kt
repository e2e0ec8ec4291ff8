/*
 * Runs each video job end to end on the test input under Robolectric, checking the file it writes,
 * progress reports, how failures are wrapped, and cancellation. start runs a job undispatched on
 * the test thread, and finish advances the main looper in 50 ms steps until the job ends, because
 * pollers and media3 timers fire only as that clock moves. Jobs that need re-encoding must fail
 * with a ProcessingException wrapping an ExportException and leave no output. ExportProgress is a
 * shared singleton, so the tests that read it set or reset it first.
 */
package app.video

import android.net.Uri
import android.os.Looper
import androidx.media3.transformer.ExportException
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val input = File("src/test/resources/input.mp4").absolutePath

    /** Starts the job on the test thread, which is the main looper's, as a caller on the main thread would. */
    private fun <T> start(job: suspend () -> T): Deferred<T> =
        CoroutineScope(Dispatchers.Unconfined).async(start = CoroutineStart.UNDISPATCHED) { job() }

    /** Moves the main looper's clock until the job ends; the pollers and media3's timers run only then. */
    private fun <T> finish(job: Deferred<T>): T {
        // If the job is still running after the loop, the next assert fails with a message, where
        // await alone would block.
        idleUntil { job.isCompleted }
        assertTrue("the job did not end", job.isCompleted)
        return runBlocking { job.await() }
    }

    private fun idleUntil(done: () -> Boolean) {
        // At most 300 rounds, about 15 seconds of looper time; the real 10 ms sleep gives work on
        // other threads time to move between rounds.
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun assertWritten(output: File, path: String) {
        assertEquals(output.absolutePath, path)
        assertTrue(output.length() > 0)
    }

    /** Flip, crop and speed re-encode, and Robolectric has no codecs: each ends in its own failure path. */
    private fun assertFails(operation: String, output: File, job: suspend () -> String) {
        try {
            finish(start(job))
            fail("$operation did not fail")
        } catch (e: ProcessingException) {
            // The message starts with the operation's name, for example "Failed to crop video",
            // and the cause must be media3's ExportException.
            assertTrue(e.message, e.message!!.startsWith("Failed to $operation"))
            assertTrue(e.cause is ExportException)
        }
        // A failed job must leave no partial file at its output path.
        assertFalse(output.exists())
    }

    @Test
    fun trimFromTheStartToAKeyframe() {
        val output = CreateTrimOutputFile(context).create()
        val path = finish(start {
            TrimRangeValidator(0, 666, input).validate()
            TrimVideoTask(input, 0, 666, context, output).run()
        })
        assertWritten(output, path)
    }

    @Test
    fun removeAudioReportsProgress() {
        val updates = mutableListOf<Double>()
        // The listener belongs to the shared singleton, so this test's list would keep receiving
        // updates from later tests unless the listener is cleared.
        ExportProgress.getInstance().listener = { updates += it }
        val output = runBlocking { MutedVideoFileCreator(context).create() }
        val path = finish(start {
            InputVideoValidator(input).validate()
            RemoveAudioOperation(input, context, output).run()
        })
        assertWritten(output, path)
        assertTrue(updates.isNotEmpty() && updates.all { it in 0.0..1.0 })
        // The stored progress must equal the last value the listener received, with zero
        // tolerance.
        assertEquals(updates.last(), ExportProgress.getInstance().progress, 0.0)
        ExportProgress.getInstance().listener = null
    }

    @Test
    fun extractAudio() {
        checkVideoInput(input)
        val output = createAudioFile(context)
        assertWritten(output, finish(start { ExtractAudio.extract(input, context, output) }))
    }

    @Test
    fun rotateBy90() {
        val output = runBlocking { RotatedVideoFileCreator(context).create() }
        val path = finish(start {
            RotationValidator(input, 90f).validate()
            RotateOperation(input, 90f, context, output).run()
        })
        assertWritten(output, path)
    }

    @Test
    fun reencodingJobsFailWithoutCodecs() {
        validateRotateInput(input, "horizontal")
        val flipped = createFlipFile(context)
        assertFails("rotate video", flipped) { RotateVideo.rotate(input, "horizontal", context, flipped) }

        ValidateAspectRatioInput(input, "16:9").validate()
        val cropped = createCroppedFile(context)
        assertFails("crop video", cropped) { CropVideo.crop(input, 0.5f, 0.5f, context, cropped) }

        ValidateSpeedInput(input, 2f).validate()
        val faster = CreateSpeedOutputFile(context).create()
        assertFails("adjust video speed", faster) { AdjustSpeedTask(input, 2f, context, faster).run() }
    }

    @Test
    fun compressFinishesWithoutWritingAsRobolectricReportsNoTracks() {
        ValidateHeightInput(input, 60).validate()
        // Resetting to 0.0 first means the later check for 1.0 can pass only if this run set it.
        ExportProgress.getInstance().updateProgress(0.0)
        val output = File(context.cacheDir, "compressed.mp4")
        val task = CompressVideoTask(60, context, Uri.fromFile(File(input)).toString(), output.absolutePath, output)
        // Robolectric reports no tracks, so the task returns the output path without writing; only
        // the path and a final progress of 1.0 are checked.
        assertEquals(output.absolutePath, finish(start { task.run() }))
        assertEquals(1.0, ExportProgress.getInstance().progress, 0.0)
    }

    @Test
    fun cancellingStopsTheExportAndDeletesItsPartialOutput() {
        // Cancelled at once, the export never writes; cancelled while it writes, its partial file goes.
        for (cancelWhileWriting in listOf(false, true)) {
            // Each round gets a fresh output file.
            val output = CreateTrimOutputFile(context).create()
            val job = start { TrimVideoTask(input, 0, 666, context, output).run() }
            // In the second round, waiting until the output exists makes the cancel land while the
            // export is writing.
            if (cancelWhileWriting) idleUntil { output.exists() }
            job.cancel()
            // The file is expected never to appear, so this wait runs all its rounds, giving a
            // cancelled export every chance to write or to leave its partial file behind.
            idleUntil { output.exists() }
            assertTrue(job.isCancelled)
            assertFalse(output.exists())
        }
    }
}
