package io.torvarex.mobile

// Modal content shown over the screen; one value describes the open overlay.
sealed interface Overlay {
    /**
     * Data classes carry what their overlay shows. Objects need nothing beyond which one is open.
     */
    data class Preflight(val apps: List<String>) : Overlay
    data object Server : Overlay
    data object HowTo : Overlay
    data object Scope : Overlay

    data object Disclosure : Overlay
    data object FullConsent : Overlay
    data object ResetCert : Overlay
    data object RemoveOldCert : Overlay
    data object Unpair : Overlay

    /**
     * Holds the pairing that is waiting for confirmation.
     */
    data class PairConfirm(val pairing: Pairing) : Overlay

    data object SignOut : Overlay

    // A scanned QR that was not a workspace code.
    data object PairInvalid : Overlay

    data class Request(val key: String) : Overlay
    data class Licence(val name: String, val licence: String) : Overlay
}
