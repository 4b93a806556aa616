package io.torvarex.mobile

/** Tracks a requested start: capture counts as running only once the service is active, and a start that does not
 *  land within graceMs drops back to idle and is marked failed. */
class StartWatch(private val graceMs: Long = 8000) {
    private var askedAt: Long = 0
    var failed = false
        private set

    fun asked(now: Long) { askedAt = now; failed = false }
    fun stopped() { askedAt = 0; failed = false }

    fun phase(serviceActive: Boolean, now: Long): Phase = when {
        serviceActive -> { askedAt = 0; failed = false; Phase.CAPTURING }
        // Expiry clears askedAt, so later calls return IDLE. failed stays set until the next
        // asked, stopped or active service.
        askedAt > 0 -> if (now - askedAt > graceMs) { askedAt = 0; failed = true; Phase.IDLE } else Phase.STARTING
        else -> Phase.IDLE
    }
}
