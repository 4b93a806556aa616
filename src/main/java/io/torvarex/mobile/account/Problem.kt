package io.torvarex.mobile.account

/** Why an account call failed; [text] is a sentence that can be shown as it is. */
sealed class Problem(val text: String) {
    data class Unreachable(val host: String) : Problem("Can't reach $host.")
    class Refused(val status: Int, text: String, val reason: Refusal) : Problem(text)
    class Broken(val status: Int, text: String) : Problem(text)
    data object WrongPassword : Problem("The username or email and password don't match.")
    data object UseGoogle : Problem("This account signs in with Google.")
    data object SignedOut : Problem("This phone's key no longer works.")
    data object Expired : Problem("The sign-in link expired.")
    data object Declined : Problem("The sign-in was declined.")
}
