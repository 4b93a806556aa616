// Stand-in for the Torvarex server (not available here): its account, pairing, ingest and build routes,
// served in this process on 127.0.0.1.
package io.torvarex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class ServerStandIn {
    private class User(
        val id: String, val username: String, val email: String, val password: String,
        val googleOnly: Boolean, val unverified: Boolean, val suspended: Boolean, val pending: Boolean,
    )

    private class Space(
        val id: String, val name: String, val ownerKind: String, val isDemo: Boolean,
        val archived: Boolean, val suspended: Boolean, val roles: MutableMap<String, String> = mutableMapOf(),
    )

    /** A device handshake; [key] is minted when someone approves it. */
    private class Handshake(val code: String, val until: Long, var status: String = "pending", var key: String? = null)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()           // by username
    private val spaces = LinkedHashMap<String, Space>()         // by id
    private val keys = HashMap<String, String>()                // api key → username
    private val fails = HashMap<String, Int>()                  // failed sign-ins by identifier
    private val handshakes = HashMap<String, Handshake>()       // by device code
    private val tokens = HashMap<String, String>()              // workflow id → its current token
    private val paired = HashMap<String, String>()              // "device/workspace" → workflow id
    private val events = mutableListOf<JSONObject>()

    /** Where the server answers, e.g. http://127.0.0.1:40123. */
    val origin = "http://127.0.0.1:${server.address.port}"

    /** How long a device handshake stays open, in seconds. */
    var deviceTtl = 600

    /** The events ingest accepted, oldest first. */
    val ingested: List<JSONObject> get() = synchronized(this) { events.toList() }

    fun start(): ServerStandIn = apply {
        server.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun addUser(
        username: String, email: String, password: String, googleOnly: Boolean = false,
        unverified: Boolean = false, suspended: Boolean = false, pending: Boolean = false,
    ) {
        users[username] = User("usr_${users.size + 1}", username, email, password, googleOnly, unverified, suspended, pending)
    }

    /** Make [username] a member of workspace [id] with [role]; the workspace is made on first mention. */
    @Synchronized
    fun addWorkspace(
        username: String, id: String, name: String, ownerKind: String = "personal", role: String = "owner",
        isDemo: Boolean = false, archived: Boolean = false, suspended: Boolean = false,
    ) {
        spaces.getOrPut(id) { Space(id, name, ownerKind, isDemo, archived, suspended) }.roles[username] = role
    }

    @Synchronized
    fun keyWorks(key: String): Boolean = key in keys

    /** The pairing code a dashboard session shows for [workflowId] (made on first ask), with its current token. */
    @Synchronized
    fun pairingCode(workflowId: String): String {
        val token = tokens.getOrPut(workflowId) { secret("tok_") }
        return "torvarex-pair:" + JSONObject().put("api", origin).put("workflow", workflowId).put("token", token)
    }

    /** Give the workflow a new token; the old one stops working. */
    @Synchronized
    fun revokeTokens(workflowId: String) {
        tokens[workflowId] = secret("tok_")
    }

    // ─── routing ──

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                path == "/device" && ex.requestMethod == "GET" -> devicePage(ex)
                path == "/device" && ex.requestMethod == "POST" -> deviceAnswer(ex, body)
                ex.requestMethod != "POST" -> fail(ex, 405, "Use POST.")
                path == "/api/v1/mobile/ingest" -> ingest(ex, body)
                path == "/api/v1/mobile/build" -> build(ex, body)
                path.startsWith("/api/v1/") -> {
                    val json = runCatching { JSONObject(body) }.getOrNull() ?: return fail(ex, 400, "The body is not JSON.")
                    route(ex, path.removePrefix("/api/v1/"), json)
                }
                else -> fail(ex, 404, "No such route.")
            }
        } catch (e: Exception) {
            fail(ex, 500, "Server error: $e")
        }
    }

    private fun route(ex: HttpExchange, route: String, b: JSONObject) {
        val missing = when (route) {
            "cli/login" -> listOf("identifier", "password")
            "cli/device/poll" -> listOf("device_code")
            "cli/verify-key", "cli/workspace/list", "cli/logout" -> listOf("api_key")
            "cli/mobile/pair" -> listOf("api_key", "workspace_id", "device_id", "device_name")
            else -> emptyList()
        }.filter { b.optString(it).isEmpty() }
        if (missing.isNotEmpty()) return fail(ex, 422, "Invalid request", errors = missing.map { "$it is required" })
        when (route) {
            "cli/login" -> login(ex, b)
            "cli/device/start" -> {
                val code = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString("").chunked(4).joinToString("-")
                handshakes[code] = Handshake(code, System.currentTimeMillis() + deviceTtl * 1000L)
                ok(ex, JSONObject().put("device_code", code).put("interval", 1).put("expires_in", deviceTtl))
            }
            "cli/device/poll" -> {
                val h = handshakes[b.getString("device_code")] ?: return fail(ex, 404, "Unknown device code.")
                if (h.status == "pending" && System.currentTimeMillis() > h.until) h.status = "expired"
                val d = JSONObject().put("status", h.status)
                val u = h.key?.let { keys[it] }?.let { users[it] }
                if (u != null) d.put("api_key", h.key).put("user", userJson(u))
                ok(ex, d)
            }
            "cli/verify-key" -> {
                val u = userOf(b) ?: return fail(ex, 401, "Invalid API key.")
                ok(ex, JSONObject().put("user", userJson(u)))
            }
            "cli/workspace/list" -> {
                val u = userOf(b) ?: return fail(ex, 401, "Invalid API key.")
                if (refuseAccount(ex, u)) return
                val list = JSONArray()
                spaces.values.filter { u.username in it.roles }.forEach { s ->
                    list.put(JSONObject().put("id", s.id).put("name", s.name).put("owner_kind", s.ownerKind)
                        .put("role", s.roles[u.username]).put("is_active", !s.archived && !s.suspended)
                        .put("is_demo", s.isDemo).put("billing_source", s.ownerKind))
                }
                ok(ex, JSONObject().put("workspaces", list))
            }
            "cli/mobile/pair" -> pair(ex, b)
            "cli/logout" -> {
                if (keys.remove(b.getString("api_key")) == null) return fail(ex, 401, "Invalid API key.")
                ok(ex, JSONObject().put("revoked", true))
            }
            else -> fail(ex, 404, "No such route.")
        }
    }

    // ─── account ──

    private fun login(ex: HttpExchange, b: JSONObject) {
        val id = b.getString("identifier").lowercase()
        if ((fails[id] ?: 0) >= 5) return fail(ex, 429, "Too many sign-in attempts. Try again later.")
        val u = users.values.firstOrNull { it.username.lowercase() == id || it.email.lowercase() == id }
        if (u != null && u.googleOnly) {
            return fail(ex, 409, "This account signs in with Google.", JSONObject().put("use_google", true))
        }
        if (u == null || u.password != b.getString("password")) {
            fails[id] = (fails[id] ?: 0) + 1
            return fail(ex, 401, "Wrong username or password.")
        }
        fails.remove(id)
        if (u.pending) return fail(ex, 403, "This account is waiting for review.", JSONObject().put("pending", true))
        ok(ex, JSONObject().put("api_key", mintKey(u)).put("user", userJson(u)))
    }

    private fun mintKey(u: User): String = secret("tvx_").also { keys[it] = u.username }

    private fun userOf(b: JSONObject): User? = keys[b.getString("api_key")]?.let { users[it] }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username).put("email", u.email)
        .put("account_type", "personal").put("email_verified", !u.unverified)

    /** Answers 403 for an unverified or suspended account; true when it did. */
    private fun refuseAccount(ex: HttpExchange, u: User): Boolean {
        when {
            u.unverified -> fail(ex, 403, "Verify your email address first.", JSONObject().put("email_unverified", true))
            u.suspended -> fail(ex, 403, "This account is suspended.", JSONObject().put("suspended", true))
            else -> return false
        }
        return true
    }

    /** The approval page for a device code: the code and an Approve and a Deny form. */
    private fun devicePage(ex: HttpExchange) {
        val code = query(ex.requestURI.rawQuery.orEmpty())["code"].orEmpty()
        val h = handshakes[code] ?: return page(ex, 404, "<p>Unknown or expired code.</p>")
        if (h.status != "pending") return page(ex, 200, "<p>This sign-in was already ${h.status}.</p>")
        val user = users.keys.firstOrNull().orEmpty()
        fun form(action: String, label: String) =
            "<form method=\"post\" action=\"/device\"><input type=\"hidden\" name=\"code\" value=\"$code\">" +
                "<input type=\"hidden\" name=\"user\" value=\"$user\"><input type=\"hidden\" name=\"action\" value=\"$action\">" +
                "<button type=\"submit\">$label</button></form>"
        page(ex, 200, "<h1>Sign in on a device</h1><p>Check that the device shows this code:</p><p><code>$code</code></p>" +
            form("approve", "Approve") + form("deny", "Deny"))
    }

    /** The approval forms' POST: binds the code to `user` (approve) or turns it down (deny). */
    private fun deviceAnswer(ex: HttpExchange, body: String) {
        val f = query(body)
        val h = handshakes[f["code"]] ?: return page(ex, 404, "<p>Unknown or expired code.</p>")
        val u = users[f["user"].orEmpty()] ?: return page(ex, 403, "<p>Sign in first.</p>")
        if (h.status == "pending") when (f["action"]) {
            "approve" -> { h.status = "approved"; h.key = mintKey(u) }
            "deny" -> h.status = "denied"
            else -> return page(ex, 400, "<p>Unknown action.</p>")
        }
        page(ex, 200, "<p>Sign-in ${h.status}. You can return to the app.</p>")
    }

    // ─── pairing, ingest, build ──

    private fun pair(ex: HttpExchange, b: JSONObject) {
        val u = userOf(b) ?: return fail(ex, 401, "Invalid API key.")
        if (refuseAccount(ex, u)) return
        val s = spaces[b.getString("workspace_id")]?.takeIf { u.username in it.roles }
            ?: return fail(ex, 403, "You are not a member of this workspace.")
        if (s.archived) return fail(ex, 403, "This workspace is archived.", JSONObject().put("archived", true))
        if (s.suspended) return fail(ex, 403, "This workspace is suspended.", JSONObject().put("workspace_suspended", true))
        val slot = b.getString("device_id") + "/" + s.id
        val created = slot !in paired
        val wf = paired.getOrPut(slot) { secret("wf_") }
        // Pairing again keeps the workflow but replaces its token.
        tokens[wf] = secret("tok_")
        ok(ex, JSONObject().put("workflow_id", wf).put("token", tokens[wf]).put("workspace_id", s.id)
            .put("workspace_name", s.name).put("session_name", b.getString("device_name") + " · " + s.name)
            .put("created", created), if (created) 201 else 200)
    }

    /** True when the request carries the workflow's current token. */
    private fun authorized(ex: HttpExchange): Boolean {
        val wf = ex.requestHeaders.getFirst("X-Workflow-Id") ?: return false
        return tokens[wf] != null && ex.requestHeaders.getFirst("Authorization") == "Bearer ${tokens[wf]}"
    }

    private fun ingest(ex: HttpExchange, body: String) {
        if (!authorized(ex)) return fail(ex, 401, "Invalid token.")
        val event = runCatching { JSONObject(body) }.getOrNull() ?: return fail(ex, 400, "The body is not JSON.")
        events += event
        ok(ex, JSONObject().put("accepted", true))
    }

    /**
     * A plain stand-in of the server's build (no real patching): the same APK with the CA added as
     * res/raw/torvarex_ca.pem.
     */
    private fun build(ex: HttpExchange, body: String) {
        if (!authorized(ex)) return fail(ex, 401, "Invalid token.")
        val b = runCatching { JSONObject(body) }.getOrNull() ?: return fail(ex, 400, "The body is not JSON.")
        val missing = listOf("package", "ca_pem", "apk").filter { b.optString(it).isEmpty() }
        if (missing.isNotEmpty()) return fail(ex, 422, "Invalid request", errors = missing.map { "$it is required" })
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            ZipInputStream(Base64.getMimeDecoder().decode(b.getString("apk")).inputStream()).use { src ->
                generateSequence { src.nextEntry }.filter { it.name != CA_ENTRY }.forEach { e ->
                    zip.putNextEntry(ZipEntry(e.name))
                    src.copyTo(zip)
                    zip.closeEntry()
                }
            }
            zip.putNextEntry(ZipEntry(CA_ENTRY))
            zip.write(b.getString("ca_pem").toByteArray())
            zip.closeEntry()
        }
        send(ex, 200, out.toByteArray(), "application/vnd.android.package-archive")
    }

    // ─── answers ──

    private fun ok(ex: HttpExchange, data: JSONObject, status: Int = 200) =
        send(ex, status, JSONObject().put("data", data).toString().toByteArray(), "application/json")

    private fun fail(ex: HttpExchange, status: Int, message: String, data: JSONObject? = null, errors: List<String> = emptyList()) {
        val o = JSONObject().put("message", message).put("errors", JSONArray(errors))
        if (data != null) o.put("data", data)
        send(ex, status, o.toString().toByteArray(), "application/json")
    }

    private fun page(ex: HttpExchange, status: Int, html: String) = send(ex, status,
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>Torvarex</title></head><body>$html</body></html>"
            .toByteArray(), "text/html; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun query(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun secret(prefix: String): String =
        prefix + ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val CA_ENTRY = "res/raw/torvarex_ca.pem"
    }
}
