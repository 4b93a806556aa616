package io.torvarex.mobile.account

import io.torvarex.mobile.Pairing

/** A workspace pairing: where to send captures and the workspace they land in. */
data class Paired(
    val pairing: Pairing,
    val workspaceId: String,
    val workspaceName: String,
    val sessionName: String,
    val created: Boolean,
)
