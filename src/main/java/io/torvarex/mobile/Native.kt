package io.torvarex.mobile

// JNI bindings to the cfx_mobile library; loading it also starts its logging.
object Native {
    /**
     * Runs on first access to Native, so the library is loaded and logging started before any
     * external call.
     */
    init { System.loadLibrary("cfx_mobile"); initLogging() }

    external fun initLogging()

    external fun generateCaPem(): String

    external fun startCapture(
        tunFd: Int,
        apiUrl: String,
        workflowId: String,
        token: String,
        allowFullCapture: Boolean,
    ): Boolean

    external fun stopCapture()

    external fun captureStats(): String

    external fun recentRequests(): String

    external fun setStorageDir(dir: String)
}
