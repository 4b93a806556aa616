package io.torvarex.mobile.account

import io.torvarex.mobile.Pairing
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.net.URLEncoder

/**
 * Account calls against the server's `/api/v1/cli/` routes: sign-in, the device handshake,
 * key checks, workspaces, pairing and sign-out.
 */
class AccountApi(origin: String, private val transport: Transport) {

    /** The account's origin, without a trailing slash. */
    val origin: String = origin.trimEnd('/')

    /**
     * A URI that cannot be parsed or has no host falls back to the whole origin, so the
     * Unreachable message always has something to name.
     */
    private val host: String = runCatching { URI(this.origin).host }.getOrNull() ?: this.origin

    /** Password sign-in; mints a key under [keyName]. */
    fun login(identifier: String, password: String, keyName: String): Outcome<SignedIn> {
        val body = JSONObject().put("identifier", identifier).put("password", password).put("key_name", keyName)
        return call("login", body) { a ->
            when {
                // A success that lacks api_key or user is reported as unreadable, not as a
                // sign-in.
                a.ok -> a.data?.let { d -> signedIn(d)?.let { Outcome.Ok(it) } } ?: a.unreadable()
                a.status == 401 -> Outcome.Failed(Problem.WrongPassword)
                // A 409 without use_google, and a 403 without pending, fall to the generic
                // refusal.
                a.status == 409 && a.data?.optBoolean("use_google") == true -> Outcome.Failed(Problem.UseGoogle)
                a.status == 403 && a.data?.optBoolean("pending") == true -> a.refusal(Refusal.IN_REVIEW)
                a.status == 429 -> a.refusal(Refusal.RATE_LIMITED)
                else -> a.refusal()
            }
        }
    }

    /** Open a device handshake and name the page where it is approved. */
    fun startDeviceLogin(client: ClientInfo): Outcome<DeviceLogin> {
        val body = JSONObject().put("client_info", JSONObject()
            .put("hostname", client.hostname).put("os", client.os)
            .put("version", client.version).put("client", client.client))
        return call("device/start", body) { a ->
            if (!a.ok) return@call a.refusal()
            val d = a.data ?: return@call a.unreadable()
            // An empty device code is treated like a missing one, because the approval URL and
            // polling both need it.
            val code = d.str("device_code")?.takeIf { it.isNotEmpty() } ?: return@call a.unreadable()
            Outcome.Ok(DeviceLogin(
                deviceCode = code,
                approvalUrl = approvalUrl(code),
                intervalSeconds = d.optInt("interval", 3),
                expiresInSeconds = d.optInt("expires_in", 600),
            ))
        }
    }

    /** Where the user approves the handshake; the code is URL-encoded into the query string. */
    fun approvalUrl(deviceCode: String): String =
        "$origin/device?code=${URLEncoder.encode(deviceCode, "UTF-8")}"

    /** Watch an open handshake, keyed by its `device_code`. */
    fun pollDeviceLogin(deviceCode: String): Outcome<Poll> {
        val body = JSONObject().put("device_code", deviceCode)
        return call("device/poll", body) { a ->
            when {
                // This comes before the !ok check, so an unknown device code gets UNKNOWN rather
                // than the generic OTHER reason.
                a.status == 404 -> a.refusal(Refusal.UNKNOWN)
                !a.ok -> a.refusal()
                else -> {
                    val d = a.data ?: return@call a.unreadable()
                    when (d.str("status")) {
                        "pending" -> Outcome.Ok(Poll.Waiting)
                        "denied" -> Outcome.Ok(Poll.Denied)
                        // An expired handshake is an answer, not a failure.
                        "expired" -> Outcome.Ok(Poll.Expired)
                        "approved" -> signedIn(d)?.let { Outcome.Ok(Poll.Approved(it)) } ?: a.unreadable()
                        else -> a.unreadable()
                    }
                }
            }
        }
    }

    /** Who a stored key represents. */
    fun verifyKey(key: String): Outcome<AccountUser> {
        val body = JSONObject().put("api_key", key)
        return call("verify-key", body) { a ->
            when {
                a.ok -> a.data?.optJSONObject("user")?.let { user(it) }?.let { Outcome.Ok(it) } ?: a.unreadable()
                a.status == 401 -> Outcome.Failed(Problem.SignedOut)
                else -> a.refusal()
            }
        }
    }

    /** The workspaces the user belongs to. */
    fun workspaces(key: String): Outcome<List<Workspace>> {
        val body = JSONObject().put("api_key", key)
        return call("workspace/list", body) { a ->
            when {
                // Entries that are not objects or have no id are dropped quietly. An empty array
                // gives Ok with an empty list, and a missing array gives unreadable.
                a.ok -> a.data?.optJSONArray("workspaces")
                    ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { w -> workspace(w) } } }
                    ?.let { Outcome.Ok(it) } ?: a.unreadable()
                a.status == 401 -> Outcome.Failed(Problem.SignedOut)
                a.status == 403 -> a.accountRefusal() ?: a.refusal()
                else -> a.refusal()
            }
        }
    }

    /** Fetch or create the remote workflow for a workspace. */
    fun pair(key: String, workspaceId: String, deviceId: String, deviceName: String): Outcome<Paired> {
        val body = JSONObject()
            .put("api_key", key).put("workspace_id", workspaceId)
            .put("device_id", deviceId).put("device_name", deviceName)
        return call("mobile/pair", body) { a ->
            when {
                a.ok -> {
                    val d = a.data ?: return@call a.unreadable()
                    val wf = d.str("workflow_id")?.takeIf { it.isNotEmpty() } ?: return@call a.unreadable()
                    val tok = d.str("token")?.takeIf { it.isNotEmpty() } ?: return@call a.unreadable()
                    Outcome.Ok(Paired(
                        pairing = Pairing(apiUrl = origin, workflowId = wf, token = tok),
                        workspaceId = d.str("workspace_id") ?: workspaceId,
                        workspaceName = d.str("workspace_name").orEmpty(),
                        sessionName = d.str("session_name").orEmpty(),
                        created = d.optBoolean("created", a.status == 201),
                    ))
                }
                a.status == 401 -> Outcome.Failed(Problem.SignedOut)
                a.status == 403 && a.data?.optBoolean("archived") == true -> a.refusal(Refusal.WORKSPACE_ARCHIVED)
                // Only the presence of this key counts, not its value; the same goes for
                // "suspended" in accountRefusal.
                a.status == 403 && a.data?.has("workspace_suspended") == true -> a.refusal(Refusal.WORKSPACE_SUSPENDED)
                // Archived and workspace-suspended are checked first. After them, account state
                // wins over the message. Only then does the word "member" in the server's text
                // pick NOT_MEMBER.
                a.status == 403 -> a.accountRefusal() ?: a.refusal(if (a.says("member")) Refusal.NOT_MEMBER else Refusal.OTHER)
                else -> a.refusal()
            }
        }
    }

    /** Revoke the key; a 401 counts as done. */
    fun logout(key: String): Outcome<Unit> {
        val body = JSONObject().put("api_key", key)
        return call("logout", body) { a ->
            when {
                // If a 2xx answer has no JSON envelope, it is still not ok. It goes to refusal()
                // and comes back as Broken.
                a.ok || a.status == 401 -> Outcome.Ok(Unit)
                else -> a.refusal()
            }
        }
    }

    // ─── the call every method above uses ─────────────────────────────────

    /**
     * POST, answer, read. An [IOException] from the transport becomes [Problem.Unreachable];
     * a body that is not JSON is read as no envelope.
     */
    private fun <T> call(route: String, body: JSONObject, read: (Answer) -> Outcome<T>): Outcome<T> {
        val reply = try {
            transport.post("$origin/api/v1/cli/$route", body.toString())
        } catch (_: IOException) {
            // Only IOException is mapped here. Any other exception from the transport propagates
            // to the caller.
            return Outcome.Failed(Problem.Unreachable(host))
        }
        // A body that is not a JSON object, such as an HTML error page or an array, gives a null
        // envelope.
        return read(Answer(reply.status, runCatching { JSONObject(reply.body) }.getOrNull()))
    }

    /** One server answer: status, the JSON envelope if any, and its `data`, message and first error. */
    private class Answer(val status: Int, val envelope: JSONObject?) {
        /**
         * A 2xx whose body is not a JSON object is not ok. It falls through to refusal() or
         * unreadable() and is reported as Broken, never as success.
         */
        val ok = status in 200..299 && envelope != null
        val data: JSONObject? = envelope?.optJSONObject("data")

        /** The envelope's own message and first error, when not blank. */
        private val message = envelope?.str("message")?.takeIf { it.isNotBlank() }
        /**
         * The isNull check stops a JSON null at index 0 from being read as the text "null".
         */
        private val firstError = envelope?.optJSONArray("errors")
            ?.takeIf { it.length() > 0 && !it.isNull(0) }
            ?.optString(0)?.takeIf { it.isNotBlank() }

        fun <T> refusal(reason: Refusal = Refusal.OTHER): Outcome<T> {
            // Say the message is "Invalid request" and the first error is "name required". The
            // text becomes "Invalid request: name required". If the message already contains the
            // error, it is used alone.
            val text = message?.let { m ->
                if (firstError == null || m.contains(firstError)) m else "$m: $firstError"
            }
            // A 4xx is a refusal; anything else is a server failure.
            val problem = if (status in 400..499) {
                // Only 4xx becomes Refused. A 3xx, a 5xx or a non-JSON 2xx all land in Broken.
                Problem.Refused(status, text ?: "The server refused the request (HTTP $status).", reason)
            } else {
                Problem.Broken(status, text ?: "The server failed (HTTP $status). Try again in a moment.")
            }
            return Outcome.Failed(problem)
        }

        /**
         * The two account-state refusals a 403 may carry, recognized by the keys in `data`
         * rather than by the message.
         */
        fun <T> accountRefusal(): Outcome<T>? = when {
            data?.optBoolean("email_unverified") == true -> refusal(Refusal.EMAIL_UNVERIFIED)
            data?.has("suspended") == true -> refusal(Refusal.ACCOUNT_SUSPENDED)
            else -> null
        }

        /** Does the server's own words carry [word] (case-blind)? */
        fun says(word: String): Boolean = "${message.orEmpty()} ${firstError.orEmpty()}".contains(word, ignoreCase = true)

        fun <T> unreadable(): Outcome<T> =
            Outcome.Failed(Problem.Broken(status, "The server answered with something this app cannot read (HTTP $status)."))
    }

    // ─── parsing ──

    private fun signedIn(d: JSONObject): SignedIn? {
        val key = d.str("api_key")?.takeIf { it.isNotEmpty() } ?: return null
        val account = d.optJSONObject("user")?.let { user(it) } ?: return null
        return SignedIn(key, account)
    }

    /**
     * The return inside the arguments exits user() itself, so a missing id yields null for the
     * whole account.
     */
    private fun user(u: JSONObject): AccountUser? {
        return AccountUser(
            id = u.str("id") ?: return null,
            username = u.str("username").orEmpty(),
            email = u.str("email").orEmpty(),
            accountType = u.str("account_type").orEmpty(),
            emailVerified = u.optBoolean("email_verified", false),
        )
    }

    private fun workspace(w: JSONObject): Workspace? {
        return Workspace(
            id = w.str("id") ?: return null,
            name = w.str("name").orEmpty(),
            ownerKind = w.str("owner_kind").orEmpty(),
            role = w.str("role").orEmpty(),
            isActive = w.optBoolean("is_active", false),
            isDemo = w.optBoolean("is_demo", false),
        ).apply { billingSource = w.str("billing_source").orEmpty() }
    }
}

/**
 * A string field, or null when it is absent or JSON-`null` — the two are the same "not said" to
 * this client, and `JSONObject.optString` would render the second as the four letters "null".
 */
internal fun JSONObject.str(name: String): String? =
    if (has(name) && !isNull(name)) optString(name) else null
