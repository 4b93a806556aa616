package io.torvarex.mobile.account

/** What an account call came back with: its value, or the problem that stopped it. */
sealed interface Outcome<out T> {
    data class Ok<T>(val value: T) : Outcome<T>
    data class Failed(val problem: Problem) : Outcome<Nothing>
}
