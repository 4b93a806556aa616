package io.torvarex.mobile

import org.json.JSONObject

/** Where captures go: the server's origin, the workflow they land in and its token. */
data class Pairing(val apiUrl: String, val workflowId: String, val token: String) {
    /** The pairing code a dashboard session shows as a QR: [PREFIX] and a JSON object. */
    fun code(): String = PREFIX + JSONObject().put("api", apiUrl).put("workflow", workflowId).put("token", token)

    companion object {
        private const val PREFIX = "torvarex-pair:"

        /** The pairing in a scanned code, or null when the text is not one. */
        fun parse(text: String): Pairing? {
            if (!text.startsWith(PREFIX)) return null
            val o = runCatching { JSONObject(text.removePrefix(PREFIX)) }.getOrNull() ?: return null
            val api = o.optString("api").trimEnd('/')
            val wf = o.optString("workflow")
            val token = o.optString("token")
            if (!api.startsWith("https://") && !api.startsWith("http://") || wf.isEmpty() || token.isEmpty()) return null
            return Pairing(api, wf, token)
        }
    }
}
