package io.torvarex.mobile.account

/** The workspace the signed-in account operates in. [kind]/[org] carry the
 *  owner context; empty when not known. */
data class ChosenWorkspace(
    val id: String,
    val name: String,
    val kind: String = "",
    val org: String = "",
)
