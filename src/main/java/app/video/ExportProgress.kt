package app.video

/**
 * The progress of the running export, a fraction from 0.0 to 1.0, fed by every task's poller.
 */
class ExportProgress private constructor() {
    @Volatile
    var progress = 0.0
        private set

    /** Receives each update; set by the caller. */
    @Volatile
    var listener: ((Double) -> Unit)? = null

    /**
     * Stores before notifying, so a listener reading progress sees the value it was given; it runs
     * on the updating thread.
     */
    fun updateProgress(progress: Double) {
        this.progress = progress
        listener?.invoke(progress)
    }

    fun reportProgress(progress: Double) = updateProgress(progress)

    companion object {
        private val instance = ExportProgress()

        fun getInstance() = instance
    }
}
