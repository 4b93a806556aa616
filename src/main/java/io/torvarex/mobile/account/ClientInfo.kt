package io.torvarex.mobile.account

/**
 * Facts about the client device. [client] tags the device as this mobile
 * companion.
 */
data class ClientInfo(
    val hostname: String,
    val os: String,
    val version: String,
    val client: String = "mobile",
)
