/*
 * Compresses a video with the Transcoder library and exposes the transcode as one suspending call
 * that returns the output path. run builds a video strategy limited by height and an audio
 * strategy that keeps the input's channel count and sample rate. It then starts transcoding from
 * the input URI into outputPath. TranscodeListener forwards progress to the shared ExportProgress
 * instance and resumes the continuation on completion, failure or cancel. TranscodeCancelHandler
 * cancels the returned Future and deletes outputFile when the coroutine is canceled.
 */
package app.video

import android.content.Context
import android.net.Uri
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.source.UriDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.io.File
import java.util.concurrent.Future

/**
 * Executes the compression operation asynchronously.
 *
 * Decomposed into [TranscodeListener] and [TranscodeCancelHandler].
 */
class CompressVideoTask(
  private val height: Int,
  private val context: Context,
  private val inputUri: String,
  private val outputPath: String,
  private val outputFile: File,
) {

  /**
   * outputPath and outputFile are expected to name the same file: the result returned is
   * outputPath, while cleanup on failure and cancel deletes outputFile.
   */
  suspend fun run(): String =
    suspendCancellableCoroutine { continuation ->

      val videoStrategy = DefaultVideoStrategy.atMost(height).build()
      // Channel count and sample rate stay as in the input.
      val audioStrategy = DefaultAudioStrategy.builder()
        .channels(DefaultAudioStrategy.CHANNELS_AS_INPUT)
        .sampleRate(DefaultAudioStrategy.SAMPLE_RATE_AS_INPUT)
        .build()

      val dataSource = UriDataSource(context, Uri.parse(inputUri))

      val compressionTask =
        Transcoder
          .into(outputPath)
          .addDataSource(dataSource)
          .setVideoTrackStrategy(videoStrategy)
          .setAudioTrackStrategy(audioStrategy)
          .setListener(TranscodeListener(continuation, outputPath, outputFile))
          .transcode()

      val cancelHandler = TranscodeCancelHandler(compressionTask, outputFile)
      continuation.invokeOnCancellation {
        cancelHandler.cancelAndDeleteTranscode(it)
      }
    }

  private class TranscodeCancelHandler(
    private val compressionTask: Future<*>,
    private val outputFile: File,
  ) {
    fun cancelAndDeleteTranscode(cancellation: Throwable?) {
      compressionTask.cancel(true)
      outputFile.delete()
    }
  }

  private class TranscodeListener(
    private val continuation: CancellableContinuation<String>,
    private val outputPath: String,
    private val outputFile: File,
  ) : TranscoderListener {
    override fun onTranscodeCompleted(resultCode: Int) {
      if (continuation.isActive) {
        // Progress is set to 1.0 before the result is returned so that readers of ExportProgress
        // see a finished export.
        ExportProgress.getInstance().updateProgress(1.0)
        continuation.resume(outputPath)
      }
    }

    override fun onTranscodeProgress(progress: Double) {
      // Passed on unchanged as a fraction; the Media3 poller reaches the same scale by dividing
      // its percentage by 100, so 45 becomes 0.45.
      ExportProgress.getInstance().updateProgress(progress)
    }

    override fun onTranscodeFailed(throwable: Throwable) {
      if (continuation.isActive) {
        continuation.resumeWithException(
          ProcessingException("Failed to compress video: ${throwable.message}", throwable),
        )
      }
      outputFile.delete()
    }

    override fun onTranscodeCanceled() {
      // After coroutine cancellation the continuation is no longer active, so this path then only
      // deletes the file.
      if (continuation.isActive) {
        continuation.resumeWithException(
          ProcessingException("Video compression was canceled"),
        )
      }
      outputFile.delete()
    }
  }
}
