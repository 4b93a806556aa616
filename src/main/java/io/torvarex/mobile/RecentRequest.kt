package io.torvarex.mobile

import org.json.JSONArray

/** One captured request, as the engine lists it; [status] is null when no response arrived. */
data class RecentRequest(
    val key: String,
    val method: String,
    val host: String,
    val path: String,
    val status: Int?,
    val bodyFields: List<String>,
    val authed: Boolean,
    val atMs: Long,
    val sent: Boolean,
) {
    /** The path without its query. */
    val pathOnly: String get() = path.substringBefore('?')

    companion object {
        /** Reads the engine's JSON array of recent requests. */
        fun parse(json: String): List<RecentRequest> {
            val arr = JSONArray(json)
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val fields = o.optJSONArray("body_fields")
                RecentRequest(
                    key = o.optString("key"),
                    method = o.optString("method"),
                    host = o.optString("host"),
                    path = o.optString("path"),
                    status = if (o.isNull("status")) null else o.optInt("status"),
                    bodyFields = fields?.let { f -> (0 until f.length()).map { f.optString(it) } }.orEmpty(),
                    authed = o.optBoolean("authed"),
                    atMs = o.optLong("at_ms"),
                    sent = o.optBoolean("sent"),
                )
            }
        }
    }
}
