package io.torvarex.mobile

import org.json.JSONException
import org.json.JSONObject

/** Capture counters, parsed from the engine's JSON. */
data class Stats(
    val flows: Long,
    val tlsFlows: Long,
    val caRejected: Long,
    val flowErrors: Long,
    val events: Long,
    val ingestSent: Long,
    val ingestRejected: Long,
    val ingestFailed: Long,
    val quicDropped: Long,
    val lastEvent: String,
    val lastError: String
) {
    /** Events happened but none were sent, and some were rejected or failed. */
    val notSent: Boolean get() = events > 0 && ingestSent == 0L && (ingestRejected > 0 || ingestFailed > 0)

    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): Stats {
            // Only malformed JSON throws JSONException. The individual fields never do.
            val o = JSONObject(json)
            // Absent or non-numeric counters read as 0 and absent strings as empty, so a missing
            // key cannot be told apart from a real zero.
            return Stats(
                flows = o.optLong("flows"),
                tlsFlows = o.optLong("tls_flows"),
                caRejected = o.optLong("ca_rejected"),
                flowErrors = o.optLong("flow_errors"),
                events = o.optLong("events"),
                ingestSent = o.optLong("ingest_sent"),
                ingestRejected = o.optLong("ingest_rejected"),
                ingestFailed = o.optLong("ingest_failed"),
                quicDropped = o.optLong("quic_dropped"),
                lastEvent = o.optString("last_event"),
                lastError = o.optString("last_error")
            )
        }
    }
}
