package app.video

/** A failed or cancelled video operation; the cause is the library's own error, if any. */
class ProcessingException(message: String, cause: Throwable? = null) : Exception(message, cause)
