/*
 * Turns capture counters into one user-facing message by checking rules in a fixed order and
 * returning the first match. Sending comes first, then server rejection, then network failure,
 * then certificate refusals, then QUIC drops, then fallbacks. The flags renewable, patching,
 * flutterInScope and patchedInScope only change which message or button is chosen.
 */
package io.torvarex.mobile

/**
 * Reads the capture counters and returns the one thing worth telling the user,
 * or null when capture is not running or there are no counters.
 */
fun diagnose(
    running: Boolean,
    s: Stats?,
    patchedInScope: Boolean = false,
    flutterInScope: Boolean = false,
    patching: Boolean,
    renewable: Boolean,
    host: String = "The server",
): Diag? {
    // A stopped capture gives null even when counters are present.
    if (!running) return null
    val st = s ?: return null

    // Any sent request counts as healthy, even if other requests were rejected or failed, because
    // this check runs first.
    if (st.events > 0 && st.ingestSent > 0) {
        return Diag(
            Level.OK, "Capturing and sending requests.",
            "Open the session in the dashboard to see them land.",
            DiagAction.OPEN_DASHBOARD,
        )
    }

    // Rejection outranks network failure: when both counts are above zero, this branch wins.
    if (st.events > 0 && st.ingestRejected > 0) {
        // Both branches share a title; renewable only switches the button from SCAN_NEW_CODE to
        // PAIR_AGAIN.
        if (renewable) {
            return Diag(
                Level.WARN, "The server rejected the requests.",
                "The session token no longer works, usually because a pairing QR was made for this phone's " +
                    "session in the dashboard. Pairing again gets the phone a new token.",
                DiagAction.PAIR_AGAIN,
            )
        }
        return Diag(
            Level.WARN, "The server rejected the requests.",
            "The session token no longer works, usually because a new pairing QR was made for this session " +
                "in the dashboard. Scan the new one.",
            DiagAction.SCAN_NEW_CODE,
        )
    }

    // Reached only when nothing was sent or rejected; with the default host the body reads "The
    // server isn't answering."
    if (st.events > 0 && st.ingestFailed > 0) {
        return Diag(
            Level.WARN, "Captured requests, but the server can't be reached.",
            "$host isn't answering. Check the phone's connection.",
        )
    }

    // Certificate checks ignore the events count, and the Flutter rule comes before the
    // patched-app rule.
    if (st.caRejected > 0 && flutterInScope) {
        if (patching) {
            return Diag(
                Level.WARN, "A Flutter app is refusing the certificate.",
                "Flutter ships its own TLS stack, which only a patch can reach. Patch this app again from " +
                    "the Patch tab with the current build.",
            )
        }
        return Diag(
            Level.WARN, "A Flutter app is refusing the certificate.",
            "Flutter ships its own TLS stack and ignores Android's certificate settings, so its own API " +
                "can't be read on this build.",
        )
    }

    // A patched app that pins in code keeps rejecting the certificate for those hosts.
    if (st.caRejected > 0 && patchedInScope && patching) {
        // All three conditions must hold; without patching, the case falls through to the general
        // message below.
        return Diag(
            Level.WARN, "This app is patched and still refusing.",
            "It pins its own API in code, which patching does not remove, so those requests cannot be " +
                "decrypted. Other hosts in the app will still capture normally.",
        )
    }

    if (st.caRejected > 0) {
        return Diag(
            Level.WARN, "Apps are refusing the certificate.",
            "They don't trust this phone's certificate. " +
                if (patching) "Patch the app from the Patch tab, or use one that trusts user certificates. " +
                    "Chrome ignores them entirely."
                else "Only apps that trust user certificates can be read on this build, and Chrome is not one " +
                    "of them. Firefox can be set up to: see Certificate.",
        )
    }

    // Built once for the three QUIC branches: 1 drop gives "1 QUIC flow", 3 give "3 QUIC flows".
    val quic = "${st.quicDropped} QUIC ${if (st.quicDropped == 1L) "flow" else "flows"}"

    // Dropped QUIC is only a warning while nothing has been captured yet.
    if (st.quicDropped > 0 && st.events == 0L) {
        // Once any request is captured, the same drops are reported at INFO level further down.
        return Diag(
            Level.WARN, "Blocking HTTP/3 so traffic falls back to TCP.",
            "$quic dropped. Apps behind an HTTP/3 CDN can stall up to a minute before retrying over TCP. " +
                "Give it a moment, then repeat the action.",
        )
    }
    // Only reached with no QUIC drops, so it means plain traffic that produced no requests.
    if (st.flows > 0 && st.events == 0L) {
        return Diag(
            Level.INFO, "Seeing traffic, no requests yet.",
            "Use an app that trusts the certificate, or wait for a request.",
        )
    }
    // Events must be above zero here, since drops with zero events returned earlier.
    if (st.quicDropped > 0) {
        return Diag(
            Level.INFO, "Capturing. Some HTTP/3 was dropped.",
            "$quic blocked so the app would retry over TCP, where it can be decrypted.",
        )
    }
    // Fallback when no earlier rule matched, for example when every counter is zero.
    return Diag(
        Level.INFO, "No traffic captured yet.",
        "Make sure the app you're testing is in scope, then use it.",
    )
}
