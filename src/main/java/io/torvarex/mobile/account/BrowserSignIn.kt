package io.torvarex.mobile.account

/**
 * Polls until the browser-based device login resolves. The transport and clock
 * are injected so the whole flow is testable without a server or real sleeps.
 *
 *  - The poll interval is clamped to 1..30 seconds.
 *  - A transient network problem during polling is swallowed, not surfaced;
 *    polling continues until the deadline.
 *  - The deadline ends the wait even if the server never reports expiry.
 */
suspend fun awaitApproval(
    login: DeviceLogin,
    poll: (deviceCode: String) -> Outcome<Poll>,
    sleep: suspend (Long) -> Unit,
    now: () -> Long,
): Outcome<SignedIn> {
    // For example, 0 gives 1000 ms and 60 gives 30000 ms.
    val interval = login.intervalSeconds.coerceIn(1, 30) * 1000L
    // A zero or negative expiry still allows one second.
    val deadline = now() + login.expiresInSeconds.coerceAtLeast(1) * 1000L

    while (true) {
        if (now() >= deadline) return Outcome.Failed(Problem.Expired)

        // Sleeps before the first poll, and the deadline is checked only before sleeping, so the
        // last poll may land up to one interval past it.
        sleep(interval)

        when (val outcome = poll(login.deviceCode)) {
            is Outcome.Failed ->
                // An unreachable server mid-poll is not fatal; keep waiting until the deadline.
                if (outcome.problem !is Problem.Unreachable) return outcome
            is Outcome.Ok -> when (val poll = outcome.value) {
                Poll.Waiting -> {}
                is Poll.Approved -> return Outcome.Ok(poll.signedIn)
                Poll.Denied -> return Outcome.Failed(Problem.Declined)
                Poll.Expired -> return Outcome.Failed(Problem.Expired)
            }
        }
    }
}
