package io.torvarex.mobile.account

/** The signed-in user as kept on the phone. */
data class StoredUser(val username: String, val email: String)
