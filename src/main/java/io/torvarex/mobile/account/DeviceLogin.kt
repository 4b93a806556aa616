package io.torvarex.mobile.account

/** The result of starting a browser-based device login. */
data class DeviceLogin(
    /** Opaque handle the client polls with. */
    val deviceCode: String,
    /** Where the user completes sign-in. */
    val approvalUrl: String,
    val intervalSeconds: Int,
    val expiresInSeconds: Int,
)
