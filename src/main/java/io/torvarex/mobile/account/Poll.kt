package io.torvarex.mobile.account

/** One answer while a browser sign-in is open. */
sealed interface Poll {
    data object Waiting : Poll
    data object Denied : Poll
    data object Expired : Poll
    data class Approved(val signedIn: SignedIn) : Poll
}
