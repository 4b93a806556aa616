package io.torvarex.mobile

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory

/** One patch run: [step] while running, then either [done] or an [error]. */
data class PatchJob(
    val pkg: String,
    val label: String,
    val step: String,
    val running: Boolean,
    val done: Boolean,
    val error: String?,
)

/** SHA-256 of the certificate's DER, as upper-case hex. */
fun caFingerprint(pem: String): String {
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream())
    return MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02X".format(it.toInt() and 0xff) }
}

/**
 * Has the paired server rebuild an installed app so it trusts this phone's certificate.
 * Builds are kept in files/patched/<pkg>.apk; which certificate each one trusts is kept in
 * the "patch" preferences, by package.
 */
class Patch(private val ctx: Context, private val pairing: () -> Pairing?, private val caPem: suspend () -> String?) {
    val available: Boolean = BuildConfig.PATCHING
    val job = MutableStateFlow<PatchJob?>(null)
    private val prefs = ctx.getSharedPreferences("patch", Context.MODE_PRIVATE)

    private fun built(pkg: String) = File(ctx.filesDir, "patched/$pkg.apk")

    fun start(pkg: String, label: String, scope: CoroutineScope) {
        fun step(s: String) { job.value = PatchJob(pkg, label, s, running = true, done = false, error = null) }
        fun fail(e: String) { job.value = PatchJob(pkg, label, "", running = false, done = false, error = e) }
        step("Reading the app")
        scope.launch(Dispatchers.IO) {
            val p = pairing() ?: return@launch fail("Pair this phone first.")
            val pem = caPem() ?: return@launch fail("There is no certificate yet. Start a capture once, then patch.")
            val apk = runCatching { File(ctx.packageManager.getApplicationInfo(pkg, 0).sourceDir).readBytes() }.getOrNull()
                ?: return@launch fail("The app's files can't be read.")
            step("Building")
            val body = JSONObject()
                .put("package", pkg)
                .put("ca_pem", pem)
                .put("apk", Base64.encodeToString(apk, Base64.NO_WRAP))
                .toString()
            try {
                val conn = URL("${p.apiUrl}/api/v1/mobile/build").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer ${p.token}")
                conn.setRequestProperty("X-Workflow-Id", p.workflowId)
                conn.outputStream.use { it.write(body.toByteArray()) }
                val status = conn.responseCode
                if (status !in 200..299) {
                    // The envelope's message when there is one.
                    val text = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    val msg = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
                    return@launch fail(msg.ifEmpty { "The server refused the build (HTTP $status)." })
                }
                val out = built(pkg)
                out.parentFile?.mkdirs()
                conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
            } catch (_: IOException) {
                return@launch fail("Can't reach ${displayHost(p.apiUrl)}.")
            }
            prefs.edit().putString(pkg, caFingerprint(pem)).apply()
            job.value = PatchJob(pkg, label, "Done", running = false, done = true, error = null)
        }
    }

    /** Closes the finished or failed job; a running one stays. */
    fun dismiss() {
        if (job.value?.running != true) job.value = null
    }

    /** Writes the finished build to [out]; the text is for the user. */
    fun export(out: OutputStream): String {
        val j = job.value?.takeIf { it.done } ?: return "Nothing to export."
        built(j.pkg).inputStream().use { it.copyTo(out) }
        return "Exported ${j.label}."
    }

    /** Patched apps that trust the certificate with [fingerprint]. */
    fun patchedCount(fingerprint: String?): Int = prefs.all.values.count { it == fingerprint }

    fun isPatched(pkg: String): Boolean = prefs.contains(pkg)

    /** Patched apps among [pkgs] that trust another certificate than [fingerprint]. */
    fun olderCert(pkgs: Collection<String>, fingerprint: String?): List<String> =
        pkgs.filter { pkg -> prefs.getString(pkg, null)?.let { it != fingerprint } == true }
}
