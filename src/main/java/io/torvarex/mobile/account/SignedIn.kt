package io.torvarex.mobile.account

/** A minted account key and the user it belongs to. */
data class SignedIn(val key: String, val user: AccountUser)
