package io.torvarex.mobile.account

/** A workspace the account belongs to. */
data class Workspace(
    val id: String,
    val name: String,
    val ownerKind: String,
    val role: String,
    val isActive: Boolean,
    val isDemo: Boolean,
) {
    var billingSource: String = ""
}
