package io.torvarex.mobile.account

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Posts a JSON body; any status comes back as an answer, and an unreachable server throws [IOException]. */
interface Transport {
    @Throws(IOException::class)
    fun post(url: String, body: String): Reply

    data class Reply(val status: Int, val body: String)
}

/** [Transport] over HttpURLConnection. */
class HttpTransport : Transport {
    override fun post(url: String, body: String): Transport.Reply {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
            val status = conn.responseCode
            // Error statuses carry their body on the error stream.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            return Transport.Reply(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            conn.disconnect()
        }
    }
}
