package io.torvarex.mobile.account

/** The signed-in user. */
data class AccountUser(
    val id: String,
    val username: String,
    val email: String,
    val accountType: String,
    val emailVerified: Boolean,
)
