package app.video

import android.media.MediaMetadataRetriever

/**
 * Reads the original pixel dimensions from a video file using [MediaMetadataRetriever].
 *
 * Cleans up the retriever resources in a `finally` block.
 */
class ReadVideoDimensions(
  private val retriever: MediaMetadataRetriever,
  private val inputPath: String,
) {

  /**
   * Returns width to height in pixels. A missing metadata value becomes 0f, so callers must handle
   * a zero dimension.
   */
  fun read(): Pair<Float, Float> {
    try {
      retriever.setDataSource(inputPath)

      val originalWidth =
        retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
        )?.toFloat() ?: 0f

      val originalHeight =
        retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
        )?.toFloat() ?: 0f

      return originalWidth to originalHeight
    } finally {
      // The retriever is released even when setDataSource throws, so it cannot be reused after
      // this call.
      retriever.release()
    }
  }
}
