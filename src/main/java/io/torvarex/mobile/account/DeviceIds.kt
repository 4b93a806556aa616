package io.torvarex.mobile.account

import java.util.UUID

/**
 * A stable, client-generated `device_id` for this install. Minted once
 * ([fresh]) and persisted (see [AccountStore.deviceId]).
 */
object DeviceIds {

    /** A random (version 4) UUID string. */
    fun fresh(): String = UUID.randomUUID().toString()

    /**
     * True only for a token matching [SHAPE] that carries no path traversal (`..`).
     */
    fun isValid(id: String): Boolean = SHAPE.matches(id) && !id.contains("..")

    // 8 to 128 characters of letters, digits, '.', '_' or '-'.
    private val SHAPE = Regex("^[A-Za-z0-9._-]{8,128}$")
}
