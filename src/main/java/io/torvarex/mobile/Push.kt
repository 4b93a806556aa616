package io.torvarex.mobile

/** A view pushed over the tabs, with a back arrow. */
sealed interface Push {
    data object Certificate : Push
    data class App(val pkg: String) : Push
    data object Licences : Push
}
